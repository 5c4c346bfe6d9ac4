/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

/** maxResultCount: -1 for all matches, 0 for the count only. */
public class ResultSpec {
   public int offset;
   public int maxResultCount = -1;
   public OrderingCriteria order;
}
