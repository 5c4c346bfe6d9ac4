package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A managed object reference with the object's name.
 */
public class NamedMoRef {
   public ManagedObjectReference moRef;
   public String name;

   public NamedMoRef(ManagedObjectReference moRef, String name) {
      this.moRef = moRef;
      this.name = name;
   }
}
