/*
 * Plain mutable holder pairing a managed object reference with a name.
 */
package com.vmware.vsphere.client.vcextension;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServerVmInfo {
   public ManagedObjectReference vmRef;
   public String name;
}
