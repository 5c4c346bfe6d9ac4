/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

public class ManagedObjectReference {
   private final String _type;
   private final String _value;
   private final String _serverGuid;

   public ManagedObjectReference(String type, String value, String serverGuid) {
      _type = type;
      _value = value;
      _serverGuid = serverGuid;
   }

   public String getType() {
      return _type;
   }

   public String getValue() {
      return _value;
   }

   public String getServerGuid() {
      return _serverGuid;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference ref = (ManagedObjectReference) other;
      return Objects.equals(_type, ref._type) && Objects.equals(_value, ref._value)
            && Objects.equals(_serverGuid, ref._serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_type, _value, _serverGuid);
   }

   @Override
   public String toString() {
      return "urn:vmomi:" + _type + ":" + _value + ":" + _serverGuid;
   }
}
