package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Helpers for reading queries and building results in the VC extension providers.
 */
public class SearchUtil {

   /**
    * A query whose maxResultCount is 0 asks for the count of matches only.
    */
   public static boolean isObjectCountQuery(ResultSpec resultSpec) {
      return resultSpec != null && resultSpec.maxResultCount == 0;
   }

   public static boolean isObjectCountQuery(QuerySpec query) {
      return isObjectCountQuery(query.resultSpec);
   }

   /**
    * @return the names of all requested properties.
    */
   public static Set<String> propertySet(PropertySpec[] propertySpecs) {
      Set<String> result = new LinkedHashSet<>();
      if (propertySpecs != null) {
         for (PropertySpec spec : propertySpecs) {
            if (spec != null && spec.propertyNames != null) {
               Collections.addAll(result, spec.propertyNames);
            }
         }
      }
      return result;
   }

   public static Set<String> propertySet(QuerySpec query) {
      return propertySet(query.resourceSpec.propertySpecs);
   }

   public static boolean isPropertyRequested(String propertyName, QuerySpec query) {
      return propertySet(query).contains(propertyName);
   }

   /**
    * @return whether the query carries the option with that value.
    */
   public static boolean queryHasOption(QuerySpec query, String option, boolean value) {
      return query.options != null && Objects.equals(query.options.get(option), value);
   }

   /**
    * Collects the constraints of the given class: the root itself, the nested constraints of a
    * root composite and, deeper, those of the composites joined by the given conjoiner. A
    * constraint without a target type is taken as a copy that has the given one.
    *
    * @param recursive
    *           whether composites below the root are searched.
    * @return a mutable set, in the order the constraints are found.
    */
   public static <T extends Constraint> Set<T> getSubConstraints(Constraint root, Class<T> clazz,
         String targetType, Conjoiner conjoiner, boolean recursive) {
      Set<T> result = new LinkedHashSet<>();
      collect(root, clazz, targetType, conjoiner, recursive, true, result);
      return result;
   }

   private static <T extends Constraint> void collect(Constraint constraint, Class<T> clazz,
         String targetType, Conjoiner conjoiner, boolean recursive, boolean isRoot,
         Set<T> result) {
      if (clazz.isInstance(constraint)) {
         Constraint found = constraint;
         if (found.targetType == null) {
            found = found.clone();
            found.targetType = targetType;
         }
         result.add(clazz.cast(found));
      }
      if (constraint instanceof CompositeConstraint
            && (isRoot || (recursive && ((CompositeConstraint) constraint).conjoiner == conjoiner))
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            collect(nested, clazz, targetType, conjoiner, recursive, false, result);
         }
      }
   }

   public static <T> List<T> getElementsOfType(Class<T> clazz, Constraint[] constraints) {
      List<T> result = new ArrayList<>();
      if (constraints != null) {
         for (Constraint constraint : constraints) {
            if (clazz.isInstance(constraint)) {
               result.add(clazz.cast(constraint));
            }
         }
      }
      return result;
   }

   /**
    * @return the first constraint on the named property, or null.
    */
   public static PropertyConstraint getPropertyConstraint(Set<PropertyConstraint> constraints,
         String propertyName) {
      for (PropertyConstraint constraint : constraints) {
         if (propertyName.equals(constraint.propertyName)) {
            return constraint;
         }
      }
      return null;
   }

   public static boolean isPropertyConstrained(Set<PropertyConstraint> constraints,
         String propertyName) {
      return getPropertyConstraint(constraints, propertyName) != null;
   }

   /**
    * A value meets an EQUALS constraint when it equals the comparable value; arrays are compared
    * element by element.
    */
   public static boolean meetsConstraint(Object value, PropertyConstraint constraint) {
      return Objects.deepEquals(value, constraint.comparableValue);
   }

   /**
    * @return whether a value meets one of the constraints on its property.
    */
   public static boolean meetsAnyConstraint(List<PropertyValue> values,
         List<PropertyConstraint> constraints) {
      for (PropertyConstraint constraint : constraints) {
         for (PropertyValue value : values) {
            if (Objects.equals(value.propertyName, constraint.propertyName)
                  && meetsConstraint(value.value, constraint)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @return the extension that the relational constraint's related object names by its URI, or
    *         null when it names none.
    */
   public static ExtensionUriSpec getRelatedExtensionSpec(RelationalConstraint constraint) {
      if (!(constraint.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
         return null;
      }
      Object target = ((ObjectIdentityConstraint) constraint.constraintOnRelatedObject).target;
      if (!(target instanceof URI) || !"VcExtension".equals(DefaultUriSchemeUtil.getType((URI) target))) {
         return null;
      }
      try {
         return new ExtensionUriSpec((URI) target);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   /**
    * @return a result set with that count and no items.
    */
   public static ResultSet createResultSet(int count) {
      ResultSet result = ResultUtil.newEmptyResultSet();
      result.totalMatchedObjectCount = count;
      return result;
   }

   public static void setResource(Collection<PropertyValue> properties, URI resource) {
      for (PropertyValue property : properties) {
         property.resourceObject = resource;
      }
   }

   /**
    * Keeps the objects that meet any of the constraints. A constrained property that an object
    * does not carry is read through the data service.
    *
    * @return the count of the objects kept and, unless the query only counts, the objects.
    * @throws IllegalStateException if the data service fails.
    */
   public static ResultSet createFilteredResultSet(List<ResultObject> objects,
         Set<PropertyConstraint> constraints, QuerySpec query, DataService dataService) {
      List<PropertyConstraint> constraintList = new ArrayList<>(constraints);
      List<ResultItem> items = new ArrayList<>();
      for (ResultObject object : objects) {
         for (PropertyConstraint constraint : constraintList) {
            if (!carries(object.properties, constraint.propertyName)) {
               object.properties.add(ResultUtil.newProperty(constraint.propertyName,
                     readProperty(dataService, object.object, constraint.propertyName),
                     object.object));
            }
         }
         if (meetsAnyConstraint(object.properties, constraintList)) {
            ResultItem item = new ResultItem();
            item.resourceObject = object.object;
            item.properties = object.properties.toArray(new PropertyValue[object.properties.size()]);
            items.add(item);
         }
      }
      ResultSet result = createResultSet(items.size());
      if (!isObjectCountQuery(query)) {
         result.items = items.toArray(new ResultItem[items.size()]);
      }
      return result;
   }

   private static Object readProperty(DataService dataService, Object object,
         String propertyName) {
      try {
         return QueryUtil.getProperty(dataService, object, propertyName);
      } catch (Exception e) {
         throw new IllegalStateException("Cannot read " + propertyName + " of " + object, e);
      }
   }

   private static boolean carries(List<PropertyValue> properties, String propertyName) {
      for (PropertyValue property : properties) {
         if (Objects.equals(property.propertyName, propertyName)) {
            return true;
         }
      }
      return false;
   }
}
