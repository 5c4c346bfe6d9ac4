/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

public class PropertyRequestSpec {
   public Object[] objects;
   public PropertySpec[] properties;
   public DerivedPropertyData derivedPropertyData;
}
