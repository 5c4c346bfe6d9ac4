/* Example host: does the client framework's part with the stand-ins, then prints what the bundle computes. */
package example.host;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager.ExtensionDataUsage;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.vcextension.VcExtensionSummaryData;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.impl.VcSolutionPropertyProvider;

import java.net.URI;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Everything here runs in memory: one server, a data service holding a root folder and two VMs
 * related to it, and the bundle loaded by BundleHost.
 */
public class ExampleHost {
   private static final String SERVER_GUID = "vc-guid-1";

   public static void main(String[] args) throws Exception {
      InMemoryVcServer server = new InMemoryVcServer(SERVER_GUID, "https://vc1.lab.local:443/sdk",
            "session-key-1", "en_US", "\"cookie-1\"");
      ManagedObjectReference rootFolder = server.getServiceInstanceContent().rootFolder;
      ManagedObjectReference backupVm = new ManagedObjectReference("VirtualMachine", "vm-10", SERVER_GUID);
      ManagedObjectReference databaseVm = new ManagedObjectReference("VirtualMachine", "vm-20", SERVER_GUID);

      Extension backup = extension("com.acme.backup", "Acme Backup", "Acme Inc.", "2.1");
      backup.extendedProductInfo = new Extension.ExtendedProductInfo();
      backup.extendedProductInfo.self = backupVm;
      ExtensionDataUsage backupUsage = new ExtensionDataUsage();
      backupUsage.size = 4096;
      backupUsage.numKeys = 12;
      server.addExtension(backup, backupUsage);
      // The monitor extension gets no data usage, so queryExtensionDataUsage leaves it out of its
      // result. Only the backup extension names a VM through extendedProductInfo.self.
      server.addExtension(extension("com.acme.monitor", "Acme Monitor", "Acme Inc.", "1.0"), null);

      InMemoryDataService dataService = new InMemoryDataService();
      dataService.addObject(rootFolder, "Folder", "isRootFolder", Boolean.TRUE,
            "vCenterName", "vc1.lab.local");
      dataService.addObject(backupVm, "VirtualMachine", "name", "backup-appliance");
      ManagedByInfo managedBy = new ManagedByInfo();
      managedBy.extensionKey = "com.acme.monitor";
      managedBy.type = "monitoredDatabase";
      // This VM is tied to the monitor extension only through config.managedBy, which the data
      // service reads field by field, so "config.managedBy.extensionKey" gives "com.acme.monitor".
      dataService.addObject(databaseVm, "VirtualMachine", "name", "orders-db",
            "config.managedBy", managedBy);
      dataService.relate(rootFolder, "dcFolderedVm", backupVm);
      dataService.relate(rootFolder, "dcFolderedVm", databaseVm);

      // No plugin packages are passed, so the extension service this host registers reports none
      // installed.
      try (ConfigurableApplicationContext bundle = BundleHost.start(dataService)) {
         System.out.println("Extensions:");
         Constraint rootFolders = QueryUtil.createPropertyConstraint("Folder", "isRootFolder",
               Comparator.EQUALS, "true");
         print(dataService.getData(QueryUtil.buildQuerySpec(
               QueryUtil.createRelationalConstraint("extends", rootFolders, false, "VcExtension"),
               new String[] { "name", "vendor", "version", "vCenterName" })));

         URI backupUri = ExtensionUriSpec.toDataServiceUri("com.acme.backup", SERVER_GUID);
         VcExtensionSummaryData summary = bundle.getBean(VcSolutionPropertyProvider.class)
               .getVcExtensionSummary(backupUri);
         System.out.println("Summary of " + backupUri + ":");
         System.out.println("  " + summary.solutionName + " " + summary.version + " by "
               + summary.vendorName + " on " + summary.vCenterServer.name + ", "
               + summary.databaseByteUsage + " bytes in " + summary.databaseKeyCount + " keys");

         for (String key : new String[] { "com.acme.backup", "com.acme.monitor" }) {
            System.out.println("VMs related to " + key + ":");
            ObjectIdentityConstraint extension = new ObjectIdentityConstraint();
            extension.target = ExtensionUriSpec.toDataServiceUri(key, SERVER_GUID);
            extension.targetType = "VcExtension";
            print(dataService.getData(QueryUtil.buildQuerySpec(
                  QueryUtil.createRelationalConstraint("extensionVirtualMachine", extension, true,
                        "VirtualMachine"),
                  new String[] { "name", "vcExtensionRelatedObjectType" })));
         }
      }
   }

   private static Extension extension(String key, String label, String company, String version) {
      Extension extension = new Extension();
      extension.key = key;
      extension.description = new Extension.Description();
      extension.description.label = label;
      extension.company = company;
      extension.version = version;
      extension.shownInSolutionManager = true;
      return extension;
   }

   private static void print(ResultSet result) {
      for (ResultItem item : result.items) {
         StringBuilder line = new StringBuilder("  " + item.resourceObject);
         for (PropertyValue property : item.properties) {
            line.append(", ").append(property.propertyName).append('=').append(property.value);
         }
         System.out.println(line);
      }
   }
}
