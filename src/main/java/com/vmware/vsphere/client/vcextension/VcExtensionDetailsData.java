/*
 * Copies an extension's product, vendor and management URLs and its summary text into public
 * fields.
 */
package com.vmware.vsphere.client.vcextension;

import com.vmware.vim.binding.vim.Extension;

import org.apache.commons.lang3.Validate;

/**
 * 
 * Keeps the carrier data about the vc extension.
 * 
 */
public class VcExtensionDetailsData {

   public String description;

   public String vendorUrl;

   public String productUrl;

   public String managementUrl;

   public VcExtensionDetailsData(Extension extension) {
      // A null extension fails here with NullPointerException.
      Validate.notNull(extension);

      // Without extended product info, the three URL fields stay null.
      if (extension.extendedProductInfo != null) {
         this.productUrl = extension.extendedProductInfo.productUrl;
         this.vendorUrl = extension.extendedProductInfo.companyUrl;
         this.managementUrl = extension.extendedProductInfo.managementUrl;
      }
      this.description = extension.description.summary;
   }

   /**
    * Leaves every field null.
    */
   public VcExtensionDetailsData() {

   }

}
