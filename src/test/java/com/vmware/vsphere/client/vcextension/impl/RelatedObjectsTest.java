/*
 * Checks the relations that lead from an extension, named by its VcExtension URI, to virtual
 * machines, vApps and events. extensionServer is expected to give the VM named in the extension's
 * extendedProductInfo.self, extensionVirtualMachine that server VM together with VMs the extension
 * manages and its esxAgent VMs, and extensionVirtualApp the managed vApps under the root folder.
 * When requested, vcExtensionRelatedObjectType labels each item as "Server VM" or "Managed by the
 * extension". Helpers build constraints through QueryUtil, type composites after their first child
 * and make count queries by setting maxResultCount to 0. Each test starts from a fresh TestBundle
 * holding extension com.a.
 */
package com.vmware.vsphere.client.vcextension.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vsphere.client.vcextension.TestBundle;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RelatedObjectsTest {
   /**
    * TYPE is the derived property holding the relation type of a related object.
    */
   private static final String VM = "VirtualMachine", TYPE = "vcExtensionRelatedObjectType";
   /**
    * The two values of TYPE that these tests expect.
    */
   private static final String SERVER = "Server VM", MANAGED = "Managed by the extension";
   private TestBundle b;
   private Extension ext;
   private URI uri;
   /**
    * Filled in by serverVm and relatedData, and left null by tests that call neither.
    */
   private ManagedObjectReference srv, managed, agent;

   @Before
   public void setUp() {
      b = new TestBundle();
      ext = b.addExtension("com.a", "A");
      uri = b.uri("com.a");
   }

   @After
   public void tearDown() {
      b.close();
   }

   @Test
   public void serverVmOnlyForTheInverseExtensionServerRelationOfAnExtensionWithAVm() throws Exception {
      serverVm();
      b.addExtension("com.novm", "N");
      // com.novm has no extendedProductInfo and com.host names a HostSystem as its self, so
      // neither is expected to have a server VM.
      b.addExtension("com.host", "H").extendedProductInfo = self(new ManagedObjectReference("HostSystem", "host-1", b.guid));
      ResultSet plain = b.query(rel("extensionServer", true, VM, uri), "name");
      assertEquals(List.of(srv), list(plain));
      // TYPE was not requested in this query, so the item must not carry it.
      assertNull(ResultUtil.findProperty(plain.items[0], TYPE));
      assertEquals(SERVER, prop(b.query(rel("extensionServer", true, VM, uri), TYPE), srv));
      // A count query is expected to report one match while returning no items.
      ResultSet count = b.data.getData(count(rel("extensionServer", true, VM, uri)));
      assertEquals(1, count.totalMatchedObjectCount);
      assertEquals(0, count.items.length);
      // Each of these must match nothing: the non-inverse relation, an extension without a VM, one
      // whose self is a host, an unregistered key, and a VM reference given where an extension is
      // expected.
      for (Constraint none : new Constraint[] { rel("extensionServer", false, VM, uri),
            rel("extensionServer", true, VM, b.uri("com.novm")), rel("extensionServer", true, VM, b.uri("com.host")),
            rel("extensionServer", true, VM, b.uri("com.missing")), rel("extensionServer", true, VM, srv) }) {
         assertEquals(0, b.query(none, TYPE).items.length);
      }
   }

   @Test
   public void serverVmCompositeFiltersByRelationTypeOrOtherProperties() throws Exception {
      serverVm();
      // Combined with the relation, a TYPE filter keeps the server VM only for SERVER, and a name
      // filter keeps it only for its own name "srv".
      assertEquals(List.of(srv), list(b.query(and(rel("extensionServer", true, VM, uri), pc(VM, TYPE, SERVER)), "name")));
      assertEquals(List.of(), list(b.query(and(rel("extensionServer", true, VM, uri), pc(VM, TYPE, MANAGED)), "name")));
      assertEquals(List.of(srv), list(b.query(and(rel("extensionServer", true, VM, uri), pc(VM, "name", "srv")))));
      assertEquals(List.of(), list(b.query(and(rel("extensionServer", true, VM, uri), pc(VM, "name", "x")))));
      // The esxAgent relation is expected to give nothing here even when filtered by the server
      // type.
      assertEquals(List.of(), list(b.query(and(rel("esxAgent", true, VM, uri), pc(VM, TYPE, SERVER)))));
      assertEquals(1, b.data.getData(count(and(rel("extensionServer", true, VM, uri), pc(VM, TYPE, SERVER)))).totalMatchedObjectCount);
   }

   @Test
   public void relatedVmsAndVAppsAreTheManagedOnesUnderTheRootFolderTheServerVmAndTheAgents() throws Exception {
      relatedData();
      // vapp is managed by com.a and under the root folder; away is managed by com.a but never
      // related to the root folder; otherApp is under the root folder but managed by com.b.
      ManagedObjectReference vapp = new ManagedObjectReference("VirtualApp", "vapp-1", b.guid);
      ManagedObjectReference away = new ManagedObjectReference("VirtualApp", "vapp-2", b.guid);
      ManagedObjectReference otherApp = new ManagedObjectReference("VirtualApp", "vapp-3", b.guid);
      b.data.addObject(vapp, "VirtualApp", "vAppConfig.managedBy", managedBy("com.a"));
      b.data.addObject(away, "VirtualApp", "vAppConfig.managedBy", managedBy("com.a"));
      b.data.addObject(otherApp, "VirtualApp", "vAppConfig.managedBy", managedBy("com.b"));
      b.data.relate(b.rootFolder, "allVApps", vapp);
      b.data.relate(b.rootFolder, "allVApps", otherApp);

      ResultSet vms = b.query(rel("extensionVirtualMachine", true, VM, uri), "name", TYPE);
      // Of the VMs built in relatedData, vm-o and vm-oa belong to com.b and vm-away is not added
      // through addVm, so only srv, managed and agent remain.
      assertEquals(3, vms.items.length);
      assertEquals(Set.of(srv, managed, agent), Set.copyOf(list(vms)));
      assertEquals(SERVER, prop(vms, srv));
      assertEquals(MANAGED, prop(vms, managed));
      // Without TYPE in the request, prop finds no TYPE property on managed and returns null.
      assertNull(prop(b.query(rel("extensionVirtualMachine", true, VM, uri), "name"), managed));
      ResultSet count = b.data.getData(count(rel("extensionVirtualMachine", true, VM, uri)));
      assertEquals(3, count.totalMatchedObjectCount);
      assertEquals(0, count.items.length);

      ResultSet apps = b.query(rel("extensionVirtualApp", true, "VirtualApp", uri), TYPE);
      // Only vapp passes both the root folder and the com.a manager checks.
      assertEquals(List.of(vapp), list(apps));
      assertEquals(MANAGED, prop(apps, vapp));
      // Each must match nothing: the non-inverse relation, the vApp relation asked for VMs, and a
      // VM given as the related object.
      for (Constraint none : new Constraint[] { rel("extensionVirtualMachine", false, VM, uri),
            rel("extensionVirtualApp", true, VM, uri), rel("extensionVirtualMachine", true, VM, managed) }) {
         assertEquals(0, b.query(none, TYPE).items.length);
      }
   }

   @Test
   public void relatedVmsCompositeFiltersWidenTheRelationTypeToManagedBy() throws Exception {
      relatedData();
      Constraint r = rel("extensionVirtualMachine", true, VM, uri);
      // With the relation, a name filter picks out the agent VM alone.
      assertEquals(List.of(agent), list(b.query(and(r, pc(VM, "name", "agent")), TYPE)));
      assertEquals(List.of(srv), list(b.query(and(r, pc(VM, TYPE, SERVER)), TYPE)));
      // Filtering by MANAGED must keep managed and drop srv; whether agent matches is not
      // asserted.
      List<Object> byType = list(b.query(and(r, pc(VM, TYPE, MANAGED)), TYPE));
      assertTrue(byType.contains(managed) && !byType.contains(srv));
      // An OR of a TYPE filter and a name filter is expected to keep managed and agent but not
      // srv.
      List<Object> either = list(b.query(and(r, or(pc(VM, TYPE, MANAGED), pc(VM, "name", "agent"))), TYPE));
      assertTrue(either.contains(managed) && either.contains(agent) && !either.contains(srv));
      // Combining com.a's relation with com.b's relation is expected to match nothing.
      assertEquals(List.of(), list(b.query(and(r, rel("extensionVirtualMachine", true, VM, b.uri("com.b"))))));
      assertEquals(List.of(), list(b.query(and(rel("extensionVirtualMachine", true, VM, srv), pc(VM, "name", "agent")))));
   }

   @Test
   public void orderByRelationTypeIsSortedThenPagedOnce() throws Exception {
      relatedData();
      // Ordered by TYPE and then name, the full result is agent, managed, srv; offset 0 with
      // maxResultCount -1 returns all three.
      assertEquals(List.of(agent, managed, srv), list(b.data.getData(ordered(0, -1))));
      // Offset 1 with one result gives managed while the total stays 3, so sorting covers all
      // items before the page is cut.
      ResultSet page = b.data.getData(ordered(1, 1));
      assertEquals(3, page.totalMatchedObjectCount);
      assertEquals(List.of(managed), list(page));
      // Offset 2 with room for 5 leaves only srv.
      assertEquals(List.of(srv), list(b.data.getData(ordered(2, 5))));
   }

   @Test
   public void aFailingChildQueryGivesAnErrorResult() throws Exception {
      relatedData();
      Exception boom = new Exception("boom");
      // The registered adapter fails every VirtualMachine query whose name ends in "-childQuery",
      // and the relation query must hand back that same exception in its error field.
      b.data.register(new FailingChildQueries(boom));
      assertSame(boom, b.query(rel("extensionVirtualMachine", true, VM, uri), TYPE).error);
   }

   @Test
   public void eventsOfTheExtensionAreTheRootFolderEventsWithItsKeyInTheUserList() throws Exception {
      // com.b is registered and com.c is not; ev-vm is an event of com.a on a VM instead of the
      // root folder.
      b.addExtension("com.b", "B");
      event("ev-a", b.rootFolder, "com.a", "t1");
      event("ev-a2", b.rootFolder, "com.a", "t2");
      event("ev-b", b.rootFolder, "com.b", "t1");
      event("ev-c", b.rootFolder, "com.c", "t1");
      event("ev-vm", new ManagedObjectReference(VM, "vm-1", b.guid), "com.a", "t1");
      PropertyConstraint entity = pc("VcExtensionEvent", "info.entity", uri);
      // Only events on the root folder whose user list holds com.a are expected, so ev-b, ev-c and
      // ev-vm drop out.
      assertEquals(Set.of("ev-a", "ev-a2"), Set.copyOf(list(b.query(and(entity), "info.eventTypeId"))));
      assertEquals(List.of("ev-a2"), list(b.query(and(entity, pc("VcExtensionEvent", "info.eventTypeId", "t2")))));
      // The query must leave the entity constraint's value and target type unchanged.
      assertEquals(uri, entity.comparableValue);
      assertEquals("VcExtensionEvent", entity.targetType);
   }

   @Test
   public void unsupportedEventQueriesGiveAnEmptyResult() throws Exception {
      event("ev-a", b.rootFolder, "com.a", "t1");
      PropertyConstraint entity = pc("VcExtensionEvent", "info.entity", uri);
      // An AND with no nested constraints, typed by hand because composite gives it a null target
      // type.
      CompositeConstraint empty = and();
      empty.targetType = "VcExtensionEvent";
      // Each of these is expected to give an empty result: the empty AND, an OR nested in the AND,
      // an eventTypeId filter typed "Event", the entity as a plain string, the root folder's
      // reference as a URI, and a hand-built URI that differs from b.uri's.
      for (Constraint none : new Constraint[] { empty, and(entity, or(pc("VcExtensionEvent", "info.eventTypeId", "t1"))),
            and(entity, pc("Event", "info.eventTypeId", "t1")), and(pc("VcExtensionEvent", "info.entity", uri.toString())),
            and(pc("VcExtensionEvent", "info.entity", URI.create(b.rootFolder.toString()))),
            and(pc("VcExtensionEvent", "info.entity", URI.create("urn:vri:Other:com.a:" + b.guid))) }) {
         assertEquals(List.of(), list(b.query(none)));
      }
   }

   /**
    * The server VM is named "srv" and set as com.a's extendedProductInfo.self.
    */
   private void serverVm() {
      srv = b.addVm("vm-srv", "name", "srv");
      ext.extendedProductInfo = self(srv);
   }

   /**
    * Builds com.b, the server VM, a VM managed by com.a and an agent of com.a, plus VMs of com.b
    * and a com.a-managed VM that addVm does not add.
    */
   private void relatedData() {
      b.addExtension("com.b", "B");
      serverVm();
      managed = b.addVm("vm-m", "name", "managed", "config.managedBy", managedBy("com.a"));
      agent = b.addVm("vm-agent", "name", "agent");
      b.data.relate(uri, "esxAgent", agent);
      b.addVm("vm-o", "name", "other", "config.managedBy", managedBy("com.b"));
      b.data.relate(b.uri("com.b"), "esxAgent", b.addVm("vm-oa", "name", "other-agent"));
      b.data.addObject(new ManagedObjectReference(VM, "vm-away", b.guid), VM, "config.managedBy", managedBy("com.a"));
   }

   private void event(String id, Object entity, String user, String typeId) {
      // Events are stored with type "Event", while the queries above ask for "VcExtensionEvent".
      b.data.addObject(id, "Event", "info.entity", entity, "info.userList", new String[] { user },
            "info.eventTypeId", typeId);
   }

   private QuerySpec ordered(int offset, int max) {
      // Requests name and TYPE, so both are available for the ordering below.
      QuerySpec q = b.querySpec(rel("extensionVirtualMachine", true, VM, uri), "name", TYPE);
      OrderingPropertySpec spec = new OrderingPropertySpec();
      spec.propertyNames = new String[] { TYPE, "name" };
      q.resultSpec.order = new OrderingCriteria();
      q.resultSpec.order.orderingProperties = new OrderingPropertySpec[] { spec };
      q.resultSpec.offset = offset;
      q.resultSpec.maxResultCount = max;
      return q;
   }

   private QuerySpec count(Constraint c) {
      QuerySpec q = b.querySpec(c, TYPE);
      // A maxResultCount of 0 asks only for the match count; the tests expect no items back.
      q.resultSpec.maxResultCount = 0;
      return q;
   }

   private Constraint rel(String relation, boolean inverse, String targetType, Object related) {
      // The related object, whether an extension URI or a VM reference, is wrapped as an identity
      // constraint of type VcExtension.
      return QueryUtil.createRelationalConstraint(relation, b.identity(related, "VcExtension"), inverse, targetType);
   }

   private static PropertyConstraint pc(String targetType, String name, Object value) {
      return QueryUtil.createPropertyConstraint(targetType, name, Comparator.EQUALS, value);
   }

   private static CompositeConstraint and(Constraint... nested) {
      return composite(Conjoiner.AND, nested);
   }

   private static CompositeConstraint or(Constraint... nested) {
      return composite(Conjoiner.OR, nested);
   }

   /** Typed as its first nested constraint, as a client types it. */
   private static CompositeConstraint composite(Conjoiner conjoiner, Constraint... nested) {
      CompositeConstraint composite = QueryUtil.createCompositeConstraint(nested, conjoiner);
      // An empty composite gets a null target type.
      composite.targetType = nested.length > 0 ? nested[0].targetType : null;
      return composite;
   }

   private static Extension.ExtendedProductInfo self(ManagedObjectReference vm) {
      Extension.ExtendedProductInfo info = new Extension.ExtendedProductInfo();
      info.self = vm;
      return info;
   }

   private static ManagedByInfo managedBy(String key) {
      ManagedByInfo info = new ManagedByInfo();
      info.extensionKey = key;
      return info;
   }

   private static List<Object> list(ResultSet result) {
      // Fails the test on any error before listing the resource objects in result order.
      assertNull(result.error);
      List<Object> objects = new ArrayList<>();
      for (ResultItem item : result.items) {
         objects.add(item.resourceObject);
      }
      return objects;
   }

   private static Object prop(ResultSet result, Object object) {
      for (ResultItem item : result.items) {
         if (item.resourceObject.equals(object)) {
            // Returns null when the item lacks TYPE, and fails below when the object has no item
            // at all.
            return ResultUtil.findProperty(item, TYPE) == null ? null : ResultUtil.findProperty(item, TYPE).value;
         }
      }
      throw new AssertionError(object + " missing");
   }

   /**
    * Registers for VirtualMachine, so it serves the VM child queries of the provider.
    */
   @type(VM)
   private static class FailingChildQueries implements DataProviderAdapter {
      private final Exception _error;

      FailingChildQueries(Exception error) {
         _error = error;
      }

      @Override
      public ResultSet getData(QuerySpec query) {
         // Only queries named with the "-childQuery" suffix get the error result; all others get
         // an empty result.
         return query.name.endsWith("-childQuery") ? ResultUtil.newErrorResultSet(_error) : ResultUtil.newEmptyResultSet();
      }
   }
}
