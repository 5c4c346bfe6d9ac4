/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim;

public interface ExtensionManager {
   Extension[] getExtensionList();

   ExtensionDataUsage[] queryExtensionDataUsage(String[] extensionKeys);

   class ExtensionDataUsage {
      public long size;
      public long numKeys;
   }
}
