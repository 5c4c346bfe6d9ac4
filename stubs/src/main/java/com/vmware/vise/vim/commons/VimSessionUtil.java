/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The servers of this session by GUID; the host adds them. */
public class VimSessionUtil {
   private static final Map<String, VcService> SERVICES = new ConcurrentHashMap<>();

   public static void addService(String serverGuid, VcService service) {
      SERVICES.put(serverGuid, service);
   }

   public static VcService getService(String serverGuid) {
      return SERVICES.get(serverGuid);
   }
}
