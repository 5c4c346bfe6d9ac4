/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

public interface DataService {
   ResultSet getData(QuerySpec query) throws Exception;
}
