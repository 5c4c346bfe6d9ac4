/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query.derivedproperty;

import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultSet;

public interface DerivedPropertyProviderAdapter {
   ResultSet getProperties(PropertyRequestSpec propertyRequest);
}
