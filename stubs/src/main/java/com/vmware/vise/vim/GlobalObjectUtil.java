/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim;

import java.net.URI;

public class GlobalObjectUtil {
   private static final URI CLIENT_INSTANCE = URI.create("urn:vri:ClientInstance:vsphere-client");

   /** The one object that stands for this client. */
   public static Object getVSphereClientInstance() {
      return CLIENT_INSTANCE;
   }
}
