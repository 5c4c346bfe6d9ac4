/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data;

public class Constraint implements Cloneable {
   public String targetType;

   @Override
   public Constraint clone() {
      try {
         return (Constraint) super.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
