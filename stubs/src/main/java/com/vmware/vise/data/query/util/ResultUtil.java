/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;

import java.util.Arrays;

public class ResultUtil {

   public static ResultSet newEmptyResultSet() {
      ResultSet result = new ResultSet();
      result.items = new ResultItem[0];
      return result;
   }

   public static ResultSet newErrorResultSet(Exception error) {
      ResultSet result = new ResultSet();
      result.error = error;
      return result;
   }

   public static ResultSet newErrorResultSet(Exception[] errors) {
      return newErrorResultSet(errors[0]);
   }

   public static PropertyValue newProperty(String propertyName, Object value) {
      return newProperty(propertyName, value, null);
   }

   public static PropertyValue newProperty(String propertyName, Object value,
         Object resourceObject) {
      PropertyValue property = new PropertyValue();
      property.propertyName = propertyName;
      property.value = value;
      property.resourceObject = resourceObject;
      return property;
   }

   public static PropertyValue findProperty(ResultItem item, String propertyName) {
      if (item.properties != null) {
         for (PropertyValue property : item.properties) {
            if (propertyName.equals(property.propertyName)) {
               return property;
            }
         }
      }
      return null;
   }

   public static boolean hasProperty(ResultItem item, String propertyName) {
      return findProperty(item, propertyName) != null;
   }

   public static void addProperty(ResultItem item, PropertyValue property) {
      PropertyValue[] properties = item.properties == null ? new PropertyValue[0] : item.properties;
      properties = Arrays.copyOf(properties, properties.length + 1);
      properties[properties.length - 1] = property;
      item.properties = properties;
   }

   /**
    * Sorts the items by the ordering properties, ascending, in the order they are named. Missing
    * values come first; values that are not comparable are compared as strings.
    */
   public static void sortResult(ResultSet result, ResultSpec resultSpec) {
      if (result.items == null || resultSpec == null || resultSpec.order == null
            || resultSpec.order.orderingProperties == null) {
         return;
      }
      java.util.Comparator<ResultItem> order = (a, b) -> 0;
      for (OrderingPropertySpec spec : resultSpec.order.orderingProperties) {
         for (String name : spec.propertyNames) {
            order = order.thenComparing(item -> valueOf(item, name),
                  java.util.Comparator.nullsFirst(ResultUtil::compareValues));
         }
      }
      Arrays.sort(result.items, order);
   }

   /** The value of the item's property, or null when it has none. */
   public static Object valueOf(ResultItem item, String propertyName) {
      PropertyValue property = findProperty(item, propertyName);
      return property == null ? null : property.value;
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static int compareValues(Object a, Object b) {
      if (a instanceof Comparable && a.getClass().isInstance(b)) {
         return ((Comparable) a).compareTo(b);
      }
      return a.toString().compareTo(b.toString());
   }

   /** Keeps the items from offset on, at most maxResultCount of them unless it is negative. */
   public static void pageResult(ResultSet result, ResultSpec resultSpec) {
      if (result.items == null || resultSpec == null) {
         return;
      }
      int from = Math.min(Math.max(resultSpec.offset, 0), result.items.length);
      int to = resultSpec.maxResultCount < 0 ? result.items.length
            : Math.min(result.items.length, from + resultSpec.maxResultCount);
      result.items = Arrays.copyOfRange(result.items, from, to);
   }
}
