/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.extensionfw;

import java.util.Map;

public class PluginPackageInfo {
   private final Map<String, Object> _metadata;

   public PluginPackageInfo(Map<String, Object> metadata) {
      _metadata = metadata;
   }

   public Map<String, Object> getMetadata() {
      return _metadata;
   }
}
