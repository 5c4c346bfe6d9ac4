/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query;

import java.util.Map;

/** The source property values of each object, by object and property name. */
public class DerivedPropertyData {
   private final Map<Object, Map<String, Object>> _sourcePropertyValuesByObject;

   public DerivedPropertyData(Map<Object, Map<String, Object>> sourcePropertyValuesByObject) {
      _sourcePropertyValuesByObject = sourcePropertyValuesByObject;
   }

   public Map<Object, Map<String, Object>> getSourcePropertyValuesByObject() {
      return _sourcePropertyValuesByObject;
   }
}
