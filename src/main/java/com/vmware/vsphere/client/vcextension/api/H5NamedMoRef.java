package com.vmware.vsphere.client.vcextension.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.vcextension.common.NamedMoRef;

/**
 * The named reference handed to the HTML5 client.
 */
public class H5NamedMoRef extends NamedMoRef {

   public H5NamedMoRef(ManagedObjectReference moRef, String name) {
      super(moRef, name);
   }
}
