/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.uri.resolve;

import java.net.URI;

public class DefaultUriSchemeUtil {

   /** The type segment of {@code urn:<scheme>:<type>:...}, or null. */
   public static String getType(URI uri) {
      String[] parts = uri.toString().split(":");
      return parts.length > 3 && "urn".equals(parts[0]) ? parts[2] : null;
   }
}
