/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcServiceUtil {
   public static String getServiceUrl(VcService service) {
      return service.getServiceUrl();
   }
}
