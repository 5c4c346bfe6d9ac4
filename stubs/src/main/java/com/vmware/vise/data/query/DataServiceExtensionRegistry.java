/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;

public interface DataServiceExtensionRegistry {
   void registerDataAdapter(DerivedPropertyProviderAdapter adapter, TypeInfo[] typeInfos);
}
