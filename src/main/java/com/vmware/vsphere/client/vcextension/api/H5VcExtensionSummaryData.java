/*
 * Carries an extension's summary to the HTML5 client by passing the extension, its server's named
 * reference and its database usage unchanged to the VcExtensionSummaryData constructor, whose
 * checked exceptions it rethrows.
 */
package com.vmware.vsphere.client.vcextension.api;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vsphere.client.vcextension.VcExtensionSummaryData;

/**
 * The extension summary handed to the HTML5 client.
 */
public class H5VcExtensionSummaryData extends VcExtensionSummaryData {

   public H5VcExtensionSummaryData(Extension ext, H5NamedMoRef vCenterServer,
         ExtensionManager.ExtensionDataUsage dbUsage) throws Exception {
      super(ext, vCenterServer, dbUsage);
   }
}
