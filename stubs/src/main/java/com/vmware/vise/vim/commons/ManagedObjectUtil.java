/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ManagedObjectUtil {
   private static final String BINDING_PACKAGE = "com.vmware.vim.binding.vim.";
   private static final String PREFIX = "urn:vmomi:";

   public static boolean isOfType(ManagedObjectReference ref, Class<?> type) {
      return type.getSimpleName().equals(ref.getType());
   }

   /** The binding type named by the reference, or null when there is none. */
   public static Class<?> getType(ManagedObjectReference ref) {
      try {
         return Class.forName(BINDING_PACKAGE + ref.getType());
      } catch (ClassNotFoundException e) {
         return null;
      }
   }

   /** The object behind the reference, from the server that its GUID names. */
   public static Object getManagedObject(ManagedObjectReference ref) {
      return VimSessionUtil.getService(ref.getServerGuid()).getManagedObject(ref);
   }

   /** Parses {@code urn:vmomi:<type>:<value>:<serverGuid>}, the GUID after the last ':'. */
   public static ManagedObjectReference stringToMoref(String moref) {
      int typeEnd = moref.indexOf(':', PREFIX.length());
      int guidStart = moref.lastIndexOf(':');
      if (!moref.startsWith(PREFIX) || typeEnd < 0 || guidStart <= typeEnd) {
         throw new IllegalArgumentException("Not a managed object URI: " + moref);
      }
      return new ManagedObjectReference(moref.substring(PREFIX.length(), typeEnd),
            moref.substring(typeEnd + 1, guidStart), moref.substring(guidStart + 1));
   }
}
