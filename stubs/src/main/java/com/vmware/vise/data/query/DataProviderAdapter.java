/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

/** A provider of the types named by its {@link type} annotation. */
public interface DataProviderAdapter {
   ResultSet getData(QuerySpec query) throws Exception;
}
