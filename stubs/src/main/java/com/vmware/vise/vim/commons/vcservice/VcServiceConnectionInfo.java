/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.UserSession;

public class VcServiceConnectionInfo {
   private final UserSession _userSession;
   private final String _sessionCookie;

   public VcServiceConnectionInfo(UserSession userSession, String sessionCookie) {
      _userSession = userSession;
      _sessionCookie = sessionCookie;
   }

   public UserSession getUserSession() {
      return _userSession;
   }

   public String getSessionCookie() {
      return _sessionCookie;
   }
}
