/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectUtil {

   /** A new instance of the class with the source's instance fields copied, not cloned. */
   public static Object shallowCopy(Object source, Class<?> clazz) {
      try {
         Object copy = clazz.getDeclaredConstructor().newInstance();
         for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
               if (!Modifier.isStatic(field.getModifiers())) {
                  field.setAccessible(true);
                  field.set(copy, field.get(source));
               }
            }
         }
         return copy;
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot copy " + clazz.getName(), e);
      }
   }
}
