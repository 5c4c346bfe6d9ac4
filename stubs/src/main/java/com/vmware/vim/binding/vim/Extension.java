/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class Extension {
   public String key;
   public Description description;
   public String version;
   public String company;
   public boolean shownInSolutionManager;
   public ExtendedProductInfo extendedProductInfo;
   public SolutionManagerInfo solutionManagerInfo;
   public ManagedEntityInfo[] managedEntityInfo;

   public String getKey() {
      return key;
   }

   public boolean getShownInSolutionManager() {
      return shownInSolutionManager;
   }

   public static class Description {
      public String label;
      public String summary;
   }

   public static class ExtendedProductInfo {
      public String companyUrl;
      public String productUrl;
      public String managementUrl;
      public ManagedObjectReference self;
   }
}
