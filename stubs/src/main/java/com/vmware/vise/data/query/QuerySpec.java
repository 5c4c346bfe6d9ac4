/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

import com.vmware.vise.data.ResourceSpec;

import java.util.Map;

public class QuerySpec {
   public String name;
   public ResourceSpec resourceSpec;
   public ResultSpec resultSpec;
   public Map<String, Object> options;
}
