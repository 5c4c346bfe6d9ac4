/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim.ext;

public class SolutionManagerInfo {
   public TabInfo[] tab;

   public static class TabInfo {
      public String url;
   }
}
