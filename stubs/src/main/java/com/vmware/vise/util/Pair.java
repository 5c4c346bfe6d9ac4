/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.util;

public class Pair<A, B> {
   public final A first;
   public final B second;

   public Pair(A first, B second) {
      this.first = first;
      this.second = second;
   }
}
