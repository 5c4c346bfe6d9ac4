/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim;

public class UserSession {
   public String key;
   public String locale;

   public String getKey() {
      return key;
   }
}
