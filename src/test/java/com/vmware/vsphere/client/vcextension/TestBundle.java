/*
 * Wires the bundle through the example host for tests, on an in-memory VC server with its own GUID
 * and root folder. The test data lives in an in-memory data service that the bundle context is
 * started with. Tests add extensions and VMs to it, then build extension URIs, identity
 * constraints and queries. They also look up beans from the running Spring context. Each instance
 * must be closed to shut down that context.
 */
package com.vmware.vsphere.client.vcextension;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager.ExtensionDataUsage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;

import example.host.BundleHost;
import example.host.InMemoryDataService;
import example.host.InMemoryVcServer;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * The bundle as the example host wires it, on a server of its own (a new GUID each time, since
 * the extension cache is shared).
 */
public class TestBundle implements AutoCloseable {
   /**
    * Static, so the counter is shared by all instances and every bundle in the JVM gets a distinct
    * GUID.
    */
   private static final AtomicInteger COUNT = new AtomicInteger();

   public final String guid = "guid-" + COUNT.incrementAndGet();
   public final InMemoryVcServer server;
   public final InMemoryDataService data = new InMemoryDataService();
   public final ManagedObjectReference rootFolder;
   public final ConfigurableApplicationContext context;

   public TestBundle(PluginPackageInfo... pluginPackages) {
      this("https://vc.test:443/sdk", pluginPackages);
   }

   public TestBundle(String serviceUrl, PluginPackageInfo... pluginPackages) {
      server = new InMemoryVcServer(guid, serviceUrl, "vim-key", "de_DE", "\"cookie\"");
      // The root folder comes from the in-memory server's service content, so it belongs to this
      // bundle's server.
      rootFolder = server.getServiceInstanceContent().rootFolder;
      // Registers the root folder in the data service as a Folder whose isRootFolder is true and
      // whose vCenterName includes the GUID, for example "VC guid-3".
      data.addObject(rootFolder, "Folder", "isRootFolder", Boolean.TRUE, "vCenterName", "VC " + guid);
      // The context is started only after the root folder is in the data service, so the bundle
      // sees it from the start.
      context = BundleHost.start(data, pluginPackages);
   }

   /** A shown extension, registered on the server with a data usage of size 100 and 7 keys. */
   public Extension addExtension(String key, String label) {
      Extension extension = new Extension();
      extension.key = key;
      extension.description = new Extension.Description();
      extension.description.label = label;
      extension.description.summary = label + " summary";
      extension.company = label + " Inc.";
      // The version depends only on the key's length; for example, key "abc" gives "1.3".
      extension.version = "1." + key.length();
      extension.shownInSolutionManager = true;
      ExtensionDataUsage usage = new ExtensionDataUsage();
      usage.size = 100;
      usage.numKeys = 7;
      server.addExtension(extension, usage);
      return extension;
   }

   /** A VM under the root folder, with its name and the other properties given. */
   public ManagedObjectReference addVm(String value, Object... namesAndValues) {
      // The VM reference carries this bundle's GUID as its server, so it is tied to this bundle's
      // server.
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", value, guid);
      data.addObject(vm, "VirtualMachine", namesAndValues);
      // The dcFolderedVm relation from the root folder is what places the VM under it in the data
      // service.
      data.relate(rootFolder, "dcFolderedVm", vm);
      return vm;
   }

   public URI uri(String key) {
      // For example, key "k" on bundle guid-3 gives urn:vri:VcExtension:k:guid-3.
      return ExtensionUriSpec.toDataServiceUri(key, guid);
   }

   public ObjectIdentityConstraint identity(Object target, String targetType) {
      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.target = target;
      constraint.targetType = targetType;
      return constraint;
   }

   public QuerySpec querySpec(Constraint constraint, String... properties) {
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, properties);
      // QueryUtil builds the spec from the constraint and property names; the fixed name "q" is
      // set on top of it.
      query.name = "q";
      return query;
   }

   public ResultSet query(Constraint constraint, String... properties) throws Exception {
      // The query runs on the in-memory data service the bundle was started with.
      return data.getData(querySpec(constraint, properties));
   }

   public <T> T bean(Class<T> type) {
      return context.getBean(type);
   }

   @Override
   public void close() {
      // Only the Spring context is closed; the in-memory server and data service are simply
      // dropped.
      context.close();
   }
}
