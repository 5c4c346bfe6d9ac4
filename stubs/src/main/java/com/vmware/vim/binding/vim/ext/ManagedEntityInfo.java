/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim.ext;

public class ManagedEntityInfo {
   public String type;
   public String smallIconUrl;
   public String iconUrl;
}
