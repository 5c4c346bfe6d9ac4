/*
 * Checks the listing of vCenter extensions through the "extends" relation from root folders, the
 * client instance or one folder, along with count queries, composite filters, ordering, lookup by
 * URI and a failing folder query. setUp adds a second in-memory server, registers its root folder
 * in the data service and gives each server two extensions shown in Solution Manager and one
 * hidden. check then requires exactly the given extensions, once each, with name, vendor, version,
 * vCenter name and vCenter reference taken from the extension and its home server.
 */
package com.vmware.vsphere.client.vcextension.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.vim.GlobalObjectUtil;
import com.vmware.vsphere.client.vcextension.TestBundle;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;

import example.host.InMemoryVcServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VcExtensionSearchProviderTest {
   /**
    * The requested properties, in the order that the expected values in check follow.
    */
   private static final String[] P = { "name", "vendor", "version", "vCenterName", "vCenterRef" };
   /**
    * Maps each extension to the server it was added to, so check can find its root folder and
    * server guid.
    */
   private final Map<Extension, InMemoryVcServer> _home = new HashMap<>();
   private TestBundle b;
   private InMemoryVcServer s2;
   private ManagedObjectReference f2;
   private Extension bravo, delta, alpha, charlie;
   private Constraint roots;

   @Before
   public void setUp() {
      b = new TestBundle();
      s2 = new InMemoryVcServer(b.guid + "-2", "https://vc2:443/sdk", "k", "en", "c");
      f2 = s2.getServiceInstanceContent().rootFolder;
      // The second root folder gets isRootFolder and a vCenterName of "VC " plus its guid, the
      // form check expects for every server.
      b.data.addObject(f2, "Folder", "isRootFolder", Boolean.TRUE, "vCenterName", "VC " + b.guid + "-2");
      bravo = ext(b.server, "k.b", "Bravo", true);
      delta = ext(b.server, "k.dd", "Delta", true);
      // Hotel and Xray are not shown in Solution Manager and must never appear in a listing.
      ext(b.server, "k.h", "Hotel", false);
      alpha = ext(s2, "k.a", "Alpha", true);
      charlie = ext(s2, "k.cc", "Charlie", true);
      ext(s2, "k.x", "Xray", false);
      // The root folder flag is compared as the string "true".
      roots = prop("Folder", "isRootFolder", "true");
   }

   @After
   public void tearDown() {
      b.close();
   }

   @Test
   public void listsShownExtensionsOfAllRootFoldersTheClientOrOneFolder() throws Exception {
      check(b.query(rel(roots), P), alpha, bravo, charlie, delta);
      // The client instance, given with a null type, is expected to list the same four extensions
      // as the root folder filter.
      check(b.query(rel(b.identity(GlobalObjectUtil.getVSphereClientInstance(), null)), P),
            alpha, bravo, charlie, delta);
      // A single folder lists only the shown extensions of that folder's server.
      check(b.query(rel(b.identity(f2, "Folder")), P), alpha, charlie);
      check(b.query(rel(b.identity(b.rootFolder, "Folder")), P), bravo, delta);
   }

   @Test
   public void countQueriesGiveTheFilteredCountAndNoItems() throws Exception {
      assertCount(4, rel(roots));
      assertCount(4, rel(b.identity(GlobalObjectUtil.getVSphereClientInstance(), null)));
      assertCount(2, rel(b.identity(f2, "Folder")));
      // Counts must follow the filters too: one for the name Alpha and two for each server's
      // vCenterName.
      assertCount(1, and(rel(roots), prop("VcExtension", "name", "Alpha")));
      assertCount(2, and(rel(roots), prop("Folder", "vCenterName", "VC " + b.guid)));
      assertCount(2, and(rel(b.identity(f2, "Folder")), prop("Folder", "vCenterName", "VC " + b.guid + "-2")));
   }

   @Test
   public void andCompositeFiltersByFolderAndExtensionProperties() throws Exception {
      check(b.query(and(rel(roots), prop("VcExtension", "name", "Alpha")), P), alpha);
      check(b.query(and(rel(roots), prop("Folder", "vCenterName", "VC " + b.guid)), P), bravo, delta);
      check(b.query(and(rel(roots), prop("Folder", "vCenterName", "VC " + b.guid),
            or(prop("VcExtension", "name", "Alpha"), prop("VcExtension", "name", "Bravo"))), P), bravo);
      // A property constraint with a null target type is still expected to filter by the extension
      // name.
      check(b.query(and(rel(b.identity(f2, "Folder")), prop(null, "name", "Charlie")), P), charlie);
      // filters only see requested properties
      check(b.query(and(rel(roots), prop("VcExtension", "name", "Alpha")), "vendor"));
   }

   @Test
   public void unsupportedConstraintsGiveEmpty() throws Exception {
      ManagedObjectReference vm = b.addVm("vm-1", "name", "vm");
      // Each is expected to give no items: a false root flag, a VM type, another property, a null
      // related constraint, a VM identity, a folder given as a string, a "contains" relation, two
      // relations in one AND, an AND with no relation, and an AND with an identity constraint.
      for (Constraint c : new Constraint[] { rel(prop("Folder", "isRootFolder", "false")),
            rel(prop("VirtualMachine", "isRootFolder", "true")), rel(prop("Folder", "name", "true")),
            rel(null), rel(b.identity(vm, "VirtualMachine")), rel(b.identity(f2.toString(), "Folder")),
            QueryUtil.createRelationalConstraint("contains", roots, false, "VcExtension"),
            and(rel(roots), rel(b.identity(f2, "Folder"))),
            and(prop("VcExtension", "name", "Alpha")),
            and(rel(roots), b.identity(b.uri("k.b"), "VcExtension")) }) {
         check(b.query(c, P));
      }
   }

   @Test
   public void orCompositeUnitesTheSubResults() throws Exception {
      check(b.query(or(rel(b.identity(b.rootFolder, "Folder")), rel(b.identity(f2, "Folder"))), P),
            alpha, bravo, charlie, delta);
      // The property-only branch adds nothing, so the OR keeps only the second folder's
      // extensions.
      check(b.query(or(rel(b.identity(f2, "Folder")), prop("VcExtension", "name", "Bravo")), P),
            alpha, charlie);
   }

   @Test
   public void ordersTheItemsOfAllServersTogether() throws Exception {
      // Items come from both servers, and sorting by name must interleave them, giving Alpha,
      // Bravo, Charlie, Delta.
      QuerySpec q = b.querySpec(rel(roots), P);
      q.resultSpec.order = new OrderingCriteria();
      q.resultSpec.order.orderingProperties = new OrderingPropertySpec[] { new OrderingPropertySpec() };
      q.resultSpec.order.orderingProperties[0].propertyNames = new String[] { "name" };
      List<Object> names = new ArrayList<>();
      for (ResultItem i : b.data.getData(q).items) {
         names.add(ResultUtil.findProperty(i, "name").value);
      }
      assertEquals(List.of("Alpha", "Bravo", "Charlie", "Delta"), names);
   }

   @Test
   public void resolvesOneExtensionByUri() throws Exception {
      // The URI is built from the extension key and the second server's guid.
      URI uri = ExtensionUriSpec.toDataServiceUri("k.a", f2.getServerGuid());
      ResultSet r = b.query(b.identity(uri, "VcExtension"), "name", "vendor", "version");
      assertEquals(1, r.items.length);
      assertEquals(uri, r.items[0].resourceObject);
      // Only the three requested properties come back, each naming the URI as its resource object.
      assertEquals(3, r.items[0].properties.length);
      Object[] want = { "Alpha", "Alpha Inc.", "1.3" };
      for (int k = 0; k < 3; k++) {
         PropertyValue v = ResultUtil.findProperty(r.items[0], P[k]);
         assertEquals(want[k], v.value);
         assertEquals(uri, v.resourceObject);
      }
      // Each is expected to resolve to nothing: an unregistered key, an unknown server guid, two
      // hand-built URIs that differ from toDataServiceUri's output, and the URI given as a string.
      for (Object target : new Object[] { b.uri("k.zz"), ExtensionUriSpec.toDataServiceUri("k.a", "nowhere"),
            URI.create("urn:vri:Folder:k.b:" + b.guid), b.uri("k.b").toString(),
            URI.create("urn:vri:VcExtension:k.b") }) {
         check(b.query(b.identity(target, "VcExtension"), "name"));
      }
   }

   @Test
   public void failingFolderQueryGivesAnErrorForAllServersButItemsForOne() throws Exception {
      b.data.register(new Down());
      // Listing all root folders needs a Folder query, so the failure becomes an error on the
      // whole result.
      assertNotNull(b.query(rel(roots), P).error);
      ResultSet r = b.query(rel(b.identity(f2, "Folder")), P);
      assertNull(r.error);
      // A single folder still lists its two extensions, but with only three of the five properties
      // and no vCenterName.
      assertEquals(2, r.items.length);
      for (ResultItem i : r.items) {
         assertEquals(3, i.properties.length);
         assertNull(ResultUtil.findProperty(i, "vCenterName"));
      }
   }

   @type("Folder")
   private static class Down implements DataProviderAdapter {
      @Override
      public ResultSet getData(QuerySpec query) {
         throw new IllegalStateException("down");
      }
   }

   private Extension ext(InMemoryVcServer server, String key, String label, boolean shown) {
      Extension e = new Extension();
      e.key = key;
      e.description = new Extension.Description();
      e.description.label = label;
      e.company = label + " Inc.";
      // For example, key "k.a" has length 3 and gives version "1.3".
      e.version = "1." + key.length();
      e.shownInSolutionManager = shown;
      server.addExtension(e, null);
      _home.put(e, server);
      return e;
   }

   private static Constraint rel(Constraint related) {
      return QueryUtil.createRelationalConstraint("extends", related, false, "VcExtension");
   }

   private static Constraint prop(String type, String name, Object value) {
      return QueryUtil.createPropertyConstraint(type, name, Comparator.EQUALS, value);
   }

   private static Constraint and(Constraint... c) {
      return QueryUtil.createCompositeConstraint(c, Conjoiner.AND);
   }

   private static Constraint or(Constraint... c) {
      return QueryUtil.createCompositeConstraint(c, Conjoiner.OR);
   }

   private void assertCount(int count, Constraint c) throws Exception {
      QuerySpec q = b.querySpec(c, P);
      q.resultSpec.maxResultCount = 0;
      ResultSet r = b.data.getData(q);
      assertEquals(count, r.totalMatchedObjectCount);
      assertEquals(0, r.items.length);
   }

   /** Exactly these extensions, once each, with all of P. */
   private void check(ResultSet r, Extension... exts) {
      assertNull(r.error);
      Map<Object, ResultItem> items = new HashMap<>();
      for (ResultItem i : r.items) {
         // put returns a previous item only for a repeated resource object, which fails the test.
         assertNull(items.put(i.resourceObject, i));
      }
      assertEquals(exts.length, items.size());
      // The reported total must match the number of distinct items.
      assertEquals(exts.length, r.totalMatchedObjectCount);
      for (Extension e : exts) {
         ManagedObjectReference f = _home.get(e).getServiceInstanceContent().rootFolder;
         URI uri = ExtensionUriSpec.toDataServiceUri(e.key, f.getServerGuid());
         ResultItem i = items.get(uri);
         assertNotNull(uri.toString(), i);
         assertEquals(P.length, i.properties.length);
         // The vCenter name is "VC " plus the server guid and the vCenter reference is that
         // server's root folder.
         Object[] want = { e.description.label, e.company, e.version, "VC " + f.getServerGuid(), f };
         for (int k = 0; k < P.length; k++) {
            PropertyValue v = ResultUtil.findProperty(i, P[k]);
            assertEquals(want[k], v.value);
            assertEquals(uri, v.resourceObject);
         }
      }
   }
}
