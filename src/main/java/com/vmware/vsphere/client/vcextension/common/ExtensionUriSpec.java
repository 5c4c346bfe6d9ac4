package com.vmware.vsphere.client.vcextension.common;

import java.net.URI;

/**
 * The data-service URI of a VC extension: urn:vri:VcExtension:&lt;key&gt;:&lt;serverGuid&gt;. The server
 * GUID follows the last ':'.
 */
public class ExtensionUriSpec {
   private static final String PREFIX = "urn:vri:VcExtension:";

   private final URI _uri;
   private final String _key;
   private final String _serverGuid;

   /**
    * @throws IllegalArgumentException if the URI is not a VC extension URI.
    */
   public ExtensionUriSpec(URI uri) {
      String value = uri == null ? "" : uri.toString();
      int guidStart = value.lastIndexOf(':');
      if (!value.startsWith(PREFIX) || guidStart <= PREFIX.length()
            || guidStart == value.length() - 1) {
         throw new IllegalArgumentException("Not a VC extension URI: " + uri);
      }
      _uri = uri;
      _key = value.substring(PREFIX.length(), guidStart);
      _serverGuid = value.substring(guidStart + 1);
   }

   public static URI toDataServiceUri(String key, String serverGuid) {
      return URI.create(PREFIX + key + ":" + serverGuid);
   }

   public URI getUri() {
      return _uri;
   }

   public String getKey() {
      return _key;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   @Override
   public String toString() {
      return _uri.toString();
   }
}
