package com.vmware.vsphere.client.vcextension;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vsphere.client.vcextension.common.NamedMoRef;

import org.apache.commons.lang.Validate;

/**
 * 
 * Keeps the carrier data about the vc extension.
 * 
 */
public class VcExtensionSummaryData {
   /**
    * The value to be used for properties which are unknown so far
    */
   private static final long VALUE_UNDEFINED = -1;

   /**
    * name of the extension
    */
   public String solutionName;

   /**
    * version of the extension
    */
   public String version;

   /**
    * vendor name of the extension
    */
   public String vendorName;

   /**
    * vCenter server on which the extension is running
    */
   public NamedMoRef vCenterServer;

   /**
    * The database size, in bytes, that an extension is using on a vCenter Server.
    * Set to {@value #VALUE_UNDEFINED} if the value is unknown
    */
   public long databaseByteUsage = VALUE_UNDEFINED;

   /**
    * The number of data entries that has been stored in the database by an extension.
    * Set to {@value #VALUE_UNDEFINED} if the value is unknown
    */
   public long databaseKeyCount = VALUE_UNDEFINED;

   /**
    * 
    * @param ext
    * extension object
    * @param vCenterServer
    * vCenter server on which the extension is running
    * @param dbUsage
    * database usage of the extension, may be null
    * @throws Exception
    */
   public VcExtensionSummaryData(Extension ext, NamedMoRef vCenterServer,
         ExtensionManager.ExtensionDataUsage dbUsage) throws Exception {
      Validate.notNull(ext, "Extension must not be null");
      Validate.notNull(vCenterServer, "vCenter server must not be null");

      this.solutionName = ext.description.label;
      this.version = ext.version;
      this.vendorName = ext.company;

      this.vCenterServer = vCenterServer;

      if (dbUsage != null) {
         this.databaseByteUsage = dbUsage.size;
         this.databaseKeyCount = dbUsage.numKeys;
      }
   }

   public VcExtensionSummaryData() {

   }
}
