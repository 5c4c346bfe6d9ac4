/*
 * Checks VcSolutionPropertyProvider's per-extension getters for summary, details, name, server VM
 * and legacy Solution Manager tabs, each called with the URI of an extension that the test adds to
 * a TestBundle. provider() creates the bundle, optionally with plugin packages, and returns the
 * provider bean, so every test must call it before tearDown closes that bundle. Expected values
 * such as version "1.10", vendor "Acme A Inc.", 100 bytes and 7 keys come from the bundle's
 * fixture.
 */
package com.vmware.vsphere.client.vcextension.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo.TabInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vsphere.client.vcextension.ServerVmInfo;
import com.vmware.vsphere.client.vcextension.TestBundle;
import com.vmware.vsphere.client.vcextension.VcExtensionDetailsData;
import com.vmware.vsphere.client.vcextension.VcExtensionSummaryData;
import com.vmware.vsphere.client.vcextension.api.H5NamedMoRef;
import com.vmware.vsphere.client.vcextension.api.H5VcExtensionSummaryData;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class VcSolutionPropertyProviderTest {
   private TestBundle _bundle;

   @After
   public void tearDown() {
      _bundle.close();
   }

   /**
    * Sets _bundle as a side effect; tearDown closes whatever bundle the last call created.
    */
   private VcSolutionPropertyProvider provider(PluginPackageInfo... pluginPackages) {
      _bundle = new TestBundle(pluginPackages);
      return _bundle.bean(VcSolutionPropertyProvider.class);
   }

   @Test
   public void summaryGivesTheExtensionTheServerAndTheDataUsage() throws Exception {
      VcSolutionPropertyProvider provider = provider();
      _bundle.addExtension("com.acme.a", "Acme A");
      VcExtensionSummaryData summary = provider.getVcExtensionSummary(_bundle.uri("com.acme.a"));
      assertEquals("Acme A", summary.solutionName);
      assertEquals("1.10", summary.version);
      assertEquals("Acme A Inc.", summary.vendorName);
      assertEquals(_bundle.rootFolder, summary.vCenterServer.moRef);
      assertEquals("VC " + _bundle.guid, summary.vCenterServer.name);
      assertEquals(100, summary.databaseByteUsage);
      assertEquals(7, summary.databaseKeyCount);

      // The H5 summary carries the same extension data but holds the server as an H5NamedMoRef.
      H5VcExtensionSummaryData h5 = provider.getH5VcExtensionSummary(_bundle.uri("com.acme.a"));
      assertTrue(h5.vCenterServer instanceof H5NamedMoRef);
      assertEquals("Acme A", h5.solutionName);

      // An unregistered key must throw, with a message naming the key and the server vc.test.
      try {
         provider.getVcExtensionSummary(_bundle.uri("com.acme.none"));
         fail("an unknown extension is refused");
      } catch (Exception e) {
         assertEquals("The extension com.acme.none is not registered on the server vc.test.",
               e.getMessage());
      }
   }

   @Test
   public void detailsNameAndServerVm() throws Exception {
      VcSolutionPropertyProvider provider = provider();
      Extension extension = _bundle.addExtension("com.acme.b", "Acme B");
      assertEquals("Acme B", provider.getName(_bundle.uri("com.acme.b")));
      // Without extendedProductInfo there is no product URL and no server VM.
      assertNull(provider.getVcExtensionDetails(_bundle.uri("com.acme.b")).productUrl);
      assertFalse(provider.getHasServerVm(_bundle.uri("com.acme.b")));

      extension.extendedProductInfo = new Extension.ExtendedProductInfo();
      extension.extendedProductInfo.productUrl = "http://acme.test/b";
      extension.extendedProductInfo.companyUrl = "http://acme.test";
      extension.extendedProductInfo.managementUrl = "https://b.acme.test/manage";
      // addVm returns the VM's reference, which becomes the extension's self and must come back as
      // serverVm.vmRef with the VM's name.
      extension.extendedProductInfo.self = _bundle.addVm("vm-7", "name", "b-appliance");
      VcExtensionDetailsData details = provider.getVcExtensionDetails(_bundle.uri("com.acme.b"));
      // The description "Acme B summary" comes from the bundle's fixture for this extension.
      assertEquals("Acme B summary", details.description);
      assertEquals("http://acme.test/b", details.productUrl);
      assertEquals("http://acme.test", details.vendorUrl);
      assertEquals("https://b.acme.test/manage", details.managementUrl);

      assertTrue(provider.getHasServerVm(_bundle.uri("com.acme.b")));
      ServerVmInfo serverVm = provider.getVcExtensionServerVm(_bundle.uri("com.acme.b"));
      assertEquals(extension.extendedProductInfo.self, serverVm.vmRef);
      assertEquals("b-appliance", serverVm.name);

      // a server "VM" that is not a VirtualMachine is no server VM
      extension.extendedProductInfo.self = new ManagedObjectReference("HostSystem", "host-1", _bundle.guid);
      assertFalse(provider.getHasServerVm(_bundle.uri("com.acme.b")));
      assertNull(provider.getVcExtensionServerVm(_bundle.uri("com.acme.b")));
   }

   @Test
   public void legacyViewsDropDeprecatedTabsAndQualifyTheRest() throws Exception {
      VcSolutionPropertyProvider provider = provider(
            new PluginPackageInfo(null),
            new PluginPackageInfo(Map.of("deprecatesSolutionManagerTabs", 42)),
            new PluginPackageInfo(Map.of("deprecatesSolutionManagerTabs",
                  " https://other.test/UI/Old?v=1 ; https://localhost/ui/a")));
      Extension extension = _bundle.addExtension("com.acme.c", "Acme C");
      // With no solutionManagerInfo the extension has no legacy views.
      assertFalse(provider.getHasLegacyViews(_bundle.uri("com.acme.c")));
      extension.solutionManagerInfo = new SolutionManagerInfo();
      extension.solutionManagerInfo.tab = new TabInfo[] { tab("https://localhost:9443/ui/a?x=1"),
         tab("http://127.0.0.1/ui/b"), tab("https://*/ui/old") };

      assertTrue(provider.getHasLegacyViews(_bundle.uri("com.acme.c")));
      TabInfo[] tabs = provider.getLegacyViewsData(_bundle.uri("com.acme.c"));
      // Every kept tab must get the server guid, the de_DE locale and the service URL of the
      // bundle.
      String parameters = "serverGuid=" + _bundle.guid
            + "&locale=de_DE&serviceUrl=https://vc.test:443/sdk";
      assertEquals(2, tabs.length);
      assertEquals("https://vc.test:9443/ui/a?x=1&" + parameters
            + "&sessionId=cookie&vimSessionKey=vim-key&clientType=vsphere-client-serenity", tabs[0].url);
      assertEquals("http://vc.test/ui/b?" + parameters
            + "&vimSessionKey=vim-key&clientType=vsphere-client-serenity", tabs[1].url);

      // With the deprecated tab as the only one, the extension has no legacy views and the data is
      // null.
      extension.solutionManagerInfo.tab = new TabInfo[] { tab("https://*/ui/old") };
      assertFalse(provider.getHasLegacyViews(_bundle.uri("com.acme.c")));
      assertNull(provider.getLegacyViewsData(_bundle.uri("com.acme.c")));

      // A tab URL that cannot be parsed must throw, with a message naming the extension and the
      // URL.
      extension.solutionManagerInfo.tab = new TabInfo[] { tab("no url") };
      try {
         provider.getLegacyViewsData(_bundle.uri("com.acme.c"));
         fail("a malformed tab URL is refused");
      } catch (Exception e) {
         assertEquals("The extension com.acme.c has an invalid UI URL: no url", e.getMessage());
      }
   }

   private static TabInfo tab(String url) {
      TabInfo tab = new TabInfo();
      tab.url = url;
      return tab;
   }
}
