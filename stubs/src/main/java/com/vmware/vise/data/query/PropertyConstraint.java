/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class PropertyConstraint extends Constraint {
   public String propertyName;
   public Comparator comparator;
   public Object comparableValue;
}
