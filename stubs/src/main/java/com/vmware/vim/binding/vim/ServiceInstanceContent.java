/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent {
   public ManagedObjectReference rootFolder;
   public ManagedObjectReference extensionManager;

   public ManagedObjectReference getExtensionManager() {
      return extensionManager;
   }
}
