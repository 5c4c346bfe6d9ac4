/*
 * Checks that ManagedByPropertyProvider turns an object's managedBy value, which holds an
 * extension key and a type, into remote icon specs for the 16 and 32 pixel icon properties. setUp
 * serves three PNG files from an IconServer and registers two extensions whose managed entity
 * infos point at them. Each test builds object references whose source property holds a
 * ManagedByInfo, asks the provider for icon properties, and compares each RemoteImageSpec id with
 * an expected "url|size|size" string. The last test checks the same path through the data service.
 * tearDown closes both the icon server and the bundle after every test.
 */
package com.vmware.vsphere.client.vcextension.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vsphere.client.vcextension.IconServer;
import com.vmware.vsphere.client.vcextension.TestBundle;
import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

import example.host.InMemoryVcServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ManagedByPropertyProviderTest {
   /**
    * The two property names the provider is asked for; the tests expect I16 to prefer an entity's
    * small icon and I32 to use its large icon.
    */
   private static final String I16 = "managedByIcon16", I32 = "managedByIcon32";
   private IconServer _icons;
   private TestBundle _bundle;
   /**
    * Keyed by object reference, each entry maps one source property name to its ManagedByInfo; it
    * is passed to the provider as derived property data, and its size also numbers the moids made
    * in object().
    */
   private final Map<Object, Map<String, Object>> _sources = new HashMap<>();

   @Before
   public void setUp() throws Exception {
      _icons = new IconServer();
      _icons.png("/big.png", 64, 64);
      _icons.png("/small.png", 20, 20);
      _icons.png("/other.png", 8, 8);
      _bundle = new TestBundle("https://localhost:443/sdk");
      // ext.a has entity infos for the types vm and app; ext.b has only an app info, whose small
      // icon path "/missing.png" is never served, so its 16 pixel icon is expected to fall back to
      // "/big.png".
      _bundle.addExtension("ext.a", "A").managedEntityInfo = new ManagedEntityInfo[] {
            mei("vm", "/small.png", "/big.png"), mei("app", "/other.png", "/other.png") };
      _bundle.addExtension("ext.b", "B").managedEntityInfo =
            new ManagedEntityInfo[] { mei("app", "/missing.png", "/big.png") };
   }

   @After
   public void tearDown() {
      _icons.close();
      _bundle.close();
   }

   private ManagedEntityInfo mei(String type, String small, String big) {
      ManagedEntityInfo info = new ManagedEntityInfo();
      info.type = type;
      // A null small icon stays null so that the tests cover the fallback to iconUrl; the "*" host
      // is expected to be replaced by the host of the object's server, such as localhost for this
      // bundle.
      info.smallIconUrl = small == null ? null : _icons.url("*", small);
      info.iconUrl = _icons.url("*", big);
      return info;
   }

   private static ManagedByInfo by(String key, String type) {
      ManagedByInfo info = new ManagedByInfo();
      info.extensionKey = key;
      info.type = type;
      return info;
   }

   private Object object(String type, String guid, String source, ManagedByInfo by) {
      // The moid is "mo-" plus the current map size, so successive calls give "mo-0", "mo-1" and
      // so on, and each reference stays distinct.
      ManagedObjectReference ref = new ManagedObjectReference(type, "mo-" + _sources.size(), guid);
      _sources.put(ref, Collections.singletonMap(source, by));
      return ref;
   }

   private Object vm(ManagedByInfo by) {
      return object("VirtualMachine", _bundle.guid, "config.managedBy", by);
   }

   /**
    * Each names array becomes one PropertySpec of the request, and results are keyed by resource
    * object, so an object that gets no item is simply absent from the map.
    */
   private Map<Object, ResultItem> get(Object[] objects, String[]... names) {
      PropertyRequestSpec request = new PropertyRequestSpec();
      request.objects = objects;
      request.properties = new PropertySpec[names.length];
      for (int i = 0; i < names.length; i++) {
         request.properties[i] = new PropertySpec();
         request.properties[i].propertyNames = names[i];
      }
      request.derivedPropertyData = new DerivedPropertyData(_sources);
      Map<Object, ResultItem> items = new HashMap<>();
      for (ResultItem item : _bundle.bean(ManagedByPropertyProvider.class).getProperties(request).items) {
         items.put(item.resourceObject, item);
      }
      return items;
   }

   private static String id(ResultItem item, String name) {
      Object image = ResultUtil.findProperty(item, name).value;
      // Returns null when the provider gave the property a null value, as it does for an unmatched
      // manager.
      return image == null ? null : ((RemoteImageSpec) image).id;
   }

   /**
    * Builds the expected image id, for example _icons.url("localhost", "/big.png") + "|32|32" for
    * a 32 pixel icon.
    */
   private String url(String host, String path, int size) {
      return _icons.url(host, path) + "|" + size + "|" + size;
   }

   @Test
   public void iconsComeFromTheMatchingEntityInfoOnEachServersHost() {
      // vm2 carries this second guid, so its icons must come from the second server's ext.a entry,
      // which has no small icon and therefore uses "/other.png" for both sizes on host 127.0.0.1.
      String guid2 = _bundle.guid + "-2";
      Extension other = new Extension();
      other.key = "ext.a";
      other.managedEntityInfo = new ManagedEntityInfo[] { mei("vm", null, "/other.png") };
      new InMemoryVcServer(guid2, "https://127.0.0.1/sdk", "k", "en", "c").addExtension(other, null);
      Object vm = vm(by("ext.a", "vm"));
      Object app = object("VirtualApp", _bundle.guid, "vAppConfig.managedBy", by("ext.b", "app"));
      Object vm2 = object("VirtualMachine", guid2, "config.managedBy", by("ext.a", "vm"));

      // I16 is requested by both property specs; the last assertion expects vm to get two
      // properties in total, so the repeated name does not give a third.
      Map<Object, ResultItem> items = get(new Object[] { vm, app, vm2 }, new String[] { I16 }, new String[] { I32, I16 });
      assertEquals(url("localhost", "/small.png", 16), id(items.get(vm), I16));
      assertEquals(url("localhost", "/big.png", 32), id(items.get(vm), I32));
      assertEquals(url("localhost", "/big.png", 16), id(items.get(app), I16));
      assertEquals(url("localhost", "/big.png", 32), id(items.get(app), I32));
      assertEquals(url("127.0.0.1", "/other.png", 16), id(items.get(vm2), I16));
      assertEquals(url("127.0.0.1", "/other.png", 32), id(items.get(vm2), I32));
      assertEquals(2, items.get(vm).properties.length);
   }

   @Test
   public void unmatchedManagersGiveNullIconsAndMissingManagedByNoItem() {
      // unknown names an unregistered key, noType a type that ext.a has no entity info for, and
      // noManager a null ManagedByInfo; noSources has no entry in _sources at all.
      Object unknown = vm(by("ext.x", "vm")), noType = vm(by("ext.a", "none")), noManager = vm(null);
      Object noSources = new ManagedObjectReference("VirtualMachine", "vm-4", _bundle.guid);

      Map<Object, ResultItem> items = get(new Object[] { unknown, noType, noManager, noSources }, new String[] { I32 });
      // Only unknown and noType are expected to get items, each with one null icon; the null
      // manager and the missing source give no item.
      assertEquals(2, items.size());
      for (Object vm : new Object[] { unknown, noType }) {
         assertEquals(1, items.get(vm).properties.length);
         assertNull(id(items.get(vm), I32));
      }
   }

   @Test
   public void dataServiceDerivesTheIconFromConfigManagedBy() throws Exception {
      // Here the managedBy value is stored on the object in the data service rather than passed as
      // derived data, and a plain query for I32 must still yield the big icon.
      Object vm = new ManagedObjectReference("VirtualMachine", "vm-1", _bundle.guid);
      _bundle.data.addObject(vm, "VirtualMachine", "config.managedBy", by("ext.a", "vm"));
      ResultItem item = _bundle.query(_bundle.identity(vm, "VirtualMachine"), I32).items[0];
      assertEquals(url("localhost", "/big.png", 32), id(item, I32));
   }
}
