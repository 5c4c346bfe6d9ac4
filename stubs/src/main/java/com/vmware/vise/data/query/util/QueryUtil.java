/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.data.query.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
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

import java.util.ArrayList;
import java.util.List;

public class QueryUtil {

   public static QuerySpec buildQuerySpec(Constraint constraint, String[] propertyNames) {
      QuerySpec query = new QuerySpec();
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = constraint;
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = propertyNames;
      query.resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      query.resultSpec = new ResultSpec();
      return query;
   }

   /** Runs the query; a result set that carries an error is thrown as that error. */
   public static ResultSet getData(DataService dataService, QuerySpec query) throws Exception {
      ResultSet result = dataService.getData(query);
      if (result.error != null) {
         throw result.error;
      }
      return result;
   }

   /** The property of each object found, named as asked. */
   public static PropertyValue[] getProperty(DataService dataService, Object[] objects,
         String propertyName) throws Exception {
      List<PropertyValue> values = new ArrayList<>();
      for (Object object : objects) {
         ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
         identity.target = object;
         if (object instanceof ManagedObjectReference) {
            identity.targetType = ((ManagedObjectReference) object).getType();
         }
         ResultSet result = getData(dataService,
               buildQuerySpec(identity, new String[] { propertyName }));
         if (result.items == null || result.items.length == 0) {
            continue;
         }
         values.add(ResultUtil.newProperty(propertyName,
               ResultUtil.valueOf(result.items[0], propertyName), object));
      }
      return values.toArray(new PropertyValue[values.size()]);
   }

   /** The value of one property of one object, or null. */
   public static Object getProperty(DataService dataService, Object object, String propertyName)
         throws Exception {
      PropertyValue[] values = getProperty(dataService, new Object[] { object }, propertyName);
      return values.length == 0 ? null : values[0].value;
   }

   public static PropertyConstraint createPropertyConstraint(String targetType,
         String propertyName, Comparator comparator, Object comparableValue) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = targetType;
      constraint.propertyName = propertyName;
      constraint.comparator = comparator;
      constraint.comparableValue = comparableValue;
      return constraint;
   }

   public static CompositeConstraint createCompositeConstraint(Constraint[] nestedConstraints,
         Conjoiner conjoiner) {
      CompositeConstraint composite = new CompositeConstraint();
      composite.nestedConstraints = nestedConstraints;
      composite.conjoiner = conjoiner;
      return composite;
   }

   /** The one constraint itself, or a composite of several. */
   public static Constraint combineIntoSingleConstraint(Constraint[] constraints,
         Conjoiner conjoiner) {
      return constraints.length == 1 ? constraints[0]
            : createCompositeConstraint(constraints, conjoiner);
   }

   public static RelationalConstraint createRelationalConstraint(String relation,
         Constraint constraintOnRelatedObject, boolean hasInverseRelation, String targetType) {
      RelationalConstraint constraint = new RelationalConstraint();
      constraint.relation = relation;
      constraint.constraintOnRelatedObject = constraintOnRelatedObject;
      constraint.hasInverseRelation = hasInverseRelation;
      constraint.targetType = targetType;
      return constraint;
   }

   /** Objects of the target type that {@code source} points at by {@code relation}. */
   public static RelationalConstraint createConstraintForRelationship(Object source,
         String relation, String targetType) {
      ObjectIdentityConstraint identity = new ObjectIdentityConstraint();
      identity.target = source;
      return createRelationalConstraint(relation, identity, true, targetType);
   }
}
