/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;

public interface QueryExecutor {
   ResultSet getData(QuerySpec query) throws Exception;
}
