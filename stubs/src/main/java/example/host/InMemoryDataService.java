/* Stand-in for the client framework's data service: a host of its own, holding objects in memory. */
package example.host;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterHelper;
import com.vmware.vsphere.client.vcextension.common.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects with a type and properties, named relations between them, and the providers registered
 * for their types. A query is answered by the union of the providers of its target type, each
 * result as the provider returns it, and this service's own evaluation of the constraint over its
 * objects.
 */
public class InMemoryDataService implements DataService, QueryExecutor, DataServiceExtensionRegistry {
   private final Map<Object, String> _types = new LinkedHashMap<>();
   private final Map<Object, Map<String, Object>> _properties = new HashMap<>();
   /** from object, relation name, to objects */
   private final Map<Object, Map<String, List<Object>>> _relations = new LinkedHashMap<>();
   private final Map<String, List<DataProviderAdapter>> _providers = new HashMap<>();
   /** type, derived property name, its provider and info */
   private final Map<String, Map<String, DerivedProperty>> _derived = new HashMap<>();

   /** Adds an object of the type with the given property names and values, in pairs. */
   public void addObject(Object object, String type, Object... namesAndValues) {
      _types.put(object, type);
      Map<String, Object> properties = _properties.computeIfAbsent(object, o -> new HashMap<>());
      for (int i = 0; i < namesAndValues.length; i += 2) {
         properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
      }
   }

   /** {@code from} points at {@code to} by the relation. */
   public void relate(Object from, String relation, Object to) {
      _relations.computeIfAbsent(from, o -> new HashMap<>())
            .computeIfAbsent(relation, r -> new ArrayList<>()).add(to);
   }

   /** Registers a provider for each type that its {@code @type} annotation names. */
   public void register(DataProviderAdapter provider) {
      for (String providedType : provider.getClass().getAnnotation(type.class).value().split(",")) {
         _providers.computeIfAbsent(providedType.trim(), t -> new ArrayList<>()).add(provider);
      }
   }

   @Override
   public void registerDataAdapter(DerivedPropertyProviderAdapter adapter, TypeInfo[] typeInfos) {
      for (TypeInfo typeInfo : typeInfos) {
         for (DerivedPropertyInfo info : typeInfo.derivedProperties) {
            _derived.computeIfAbsent(typeInfo.type, t -> new HashMap<>())
                  .put(info.propertyName, new DerivedProperty(adapter, info));
         }
      }
   }

   @Override
   public ResultSet getData(QuerySpec query) throws Exception {
      Constraint constraint = query.resourceSpec.constraint;
      String targetType = targetTypeOf(constraint);
      List<ResultSet> results = new ArrayList<>();
      // Providers are looked up only by the target type of the constraint, or of the first nested
      // constraint that has one. A provider registered for another type is never asked, whatever
      // the query's relations.
      for (DataProviderAdapter provider : _providers.getOrDefault(targetType, List.of())) {
         results.add(provider.getData(query));
      }
      // The service's own evaluation is always added beside the providers' answers, so an object
      // held here and also returned by a provider may appear in both sets before the merge.
      results.add(evaluate(constraint, targetType, query));
      return DataProviderAdapterHelper.mergeResultSets(results);
   }

   private static String targetTypeOf(Constraint constraint) {
      if (constraint.targetType == null && constraint instanceof CompositeConstraint) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            String nestedType = targetTypeOf(nested);
            if (nestedType != null) {
               return nestedType;
            }
         }
      }
      return constraint.targetType;
   }

   /** This service's own matches, with the requested properties, sorted and paged. */
   private ResultSet evaluate(Constraint constraint, String targetType, QuerySpec query) {
      List<ResultItem> items = new ArrayList<>();
      for (Map.Entry<Object, String> object : _types.entrySet()) {
         if (object.getValue().equals(targetType) && matches(object.getKey(), constraint)) {
            items.add(newItem(object.getKey(), targetType, query));
         }
      }
      ResultSet result = SearchUtil.createResultSet(items.size());
      // A count query gets only the item count, with no items, sorting or paging.
      if (!SearchUtil.isObjectCountQuery(query)) {
         result.items = items.toArray(new ResultItem[items.size()]);
         ResultUtil.sortResult(result, query.resultSpec);
         ResultUtil.pageResult(result, query.resultSpec);
      }
      return result;
   }

   private boolean matches(Object object, Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return object.equals(((ObjectIdentityConstraint) constraint).target);
      }
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint property = (PropertyConstraint) constraint;
         return SearchUtil.meetsConstraint(read(object, property.propertyName), property);
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         if (!relational.hasInverseRelation) {
            return related(object, relational.relation).stream()
                  .anyMatch(to -> matches(to, relational.constraintOnRelatedObject));
         }
         return _relations.keySet().stream()
               .anyMatch(from -> related(from, relational.relation).contains(object)
                     && matches(from, relational.constraintOnRelatedObject));
      }
      if (constraint instanceof CompositeConstraint) {
         // AND: the first nested constraint not met decides; OR: the first one met
         boolean and = ((CompositeConstraint) constraint).conjoiner == Conjoiner.AND;
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            // With AND, the first nested constraint that fails returns false. With OR, the first
            // that holds returns true. An empty list gives true for AND and false for OR.
            if (matches(object, nested) != and) {
               return !and;
            }
         }
         return and;
      }
      // Constraint kinds other than these four match no object in this stub.
      return false;
   }

   private List<Object> related(Object from, String relation) {
      return _relations.getOrDefault(from, Map.of()).getOrDefault(relation, List.of());
   }

   /**
    * A property by its name, or by the longest leading part of its name that the object holds
    * followed by the public fields that the rest names ("config.managedBy.extensionKey").
    */
   private Object read(Object object, String name) {
      Map<String, Object> properties = _properties.getOrDefault(object, Map.of());
      // For "config.managedBy.extensionKey", the full name is not held, so the loop ends at 16,
      // where "config.managedBy" is held. The rest, ".extensionKey", splits into "" and
      // "extensionKey". The empty part is skipped and the field is read by reflection.
      for (int end = name.length(); end > 0; end = name.lastIndexOf('.', end - 1)) {
         if (properties.containsKey(name.substring(0, end))) {
            Object value = properties.get(name.substring(0, end));
            for (String field : name.substring(end).split("\\.")) {
               if (value == null || field.isEmpty()) {
                  continue;
               }
               try {
                  value = value.getClass().getField(field).get(value);
               } catch (ReflectiveOperationException e) {
                  return null;
               }
            }
            return value;
         }
      }
      return null;
   }

   private ResultItem newItem(Object object, String objectType, QuerySpec query) {
      List<PropertyValue> values = new ArrayList<>();
      Map<String, DerivedProperty> derived = _derived.getOrDefault(objectType, Map.of());
      for (String name : SearchUtil.propertySet(query)) {
         Object value = derived.containsKey(name) ? derived.get(name).compute(object, name)
               : read(object, name);
         if (value != null) {
            values.add(ResultUtil.newProperty(name, value, object));
         }
      }
      ResultItem item = new ResultItem();
      item.resourceObject = object;
      item.properties = values.toArray(new PropertyValue[values.size()]);
      return item;
   }

   /** A property that a registered provider derives from source properties of the object. */
   private class DerivedProperty {
      final DerivedPropertyProviderAdapter adapter;
      final DerivedPropertyInfo info;

      DerivedProperty(DerivedPropertyProviderAdapter adapter, DerivedPropertyInfo info) {
         this.adapter = adapter;
         this.info = info;
      }

      Object compute(Object object, String name) {
         Map<String, Object> sources = new HashMap<>();
         for (String source : info.sourcePropertyNames) {
            sources.put(source, read(object, source));
         }
         PropertySpec spec = new PropertySpec();
         spec.propertyNames = new String[] { name };
         PropertyRequestSpec request = new PropertyRequestSpec();
         request.objects = new Object[] { object };
         request.properties = new PropertySpec[] { spec };
         request.derivedPropertyData = new DerivedPropertyData(Map.of(object, sources));
         ResultSet result = adapter.getProperties(request);
         // An adapter that returns no item makes the derived property null, and newItem then
         // leaves it out.
         return result.items == null || result.items.length == 0 ? null
               : ResultUtil.valueOf(result.items[0], name);
      }
   }
}
