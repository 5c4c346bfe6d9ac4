/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.util.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceUtil {

   /** The bundle's text for the key, with {0}, {1}... filled in from args. */
   public static String getString(String bundleName, String key, Object[] args,
         ClassLoader classLoader) {
      String pattern = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), classLoader)
            .getString(key);
      return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
   }
}
