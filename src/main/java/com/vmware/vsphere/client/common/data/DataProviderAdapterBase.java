/*
 * Sends a data query to one of four protected processQuery overloads, chosen by the runtime kind
 * of the query's resource constraint. Each overload returns an empty result set unless a subclass
 * overrides it. getData passes the whole query along with the constraint, so overloads can also
 * read its property and result specs. getUnionOfSubConstraintResults runs each nested constraint
 * of a composite through the same dispatch. It then merges the results with
 * DataProviderAdapterHelper, which joins the items, adds the counts and keeps the first error.
 */
package com.vmware.vsphere.client.common.data;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A data provider that hands a query to the processQuery method for the kind of its constraint.
 * Each gives an empty result unless a subclass overrides it.
 */
public abstract class DataProviderAdapterBase implements DataProviderAdapter {

   @Override
   public ResultSet getData(QuerySpec query) throws Exception {
      // A query whose resourceSpec is null fails here with a NullPointerException.
      return processConstraint(query.resourceSpec.constraint, query);
   }

   private ResultSet processConstraint(Constraint constraint, QuerySpec query) throws Exception {
      if (constraint instanceof ObjectIdentityConstraint) {
         return processQuery((ObjectIdentityConstraint) constraint, query);
      } else if (constraint instanceof RelationalConstraint) {
         return processQuery((RelationalConstraint) constraint, query);
      } else if (constraint instanceof CompositeConstraint) {
         return processQuery((CompositeConstraint) constraint, query);
      } else if (constraint instanceof PropertyConstraint) {
         return processQuery((PropertyConstraint) constraint, query);
      }
      // A null constraint, or a kind not tested above, gives an empty result rather than an error.
      return ResultUtil.newEmptyResultSet();
   }

   protected ResultSet processQuery(ObjectIdentityConstraint constraint, QuerySpec query)
         throws Exception {
      return ResultUtil.newEmptyResultSet();
   }

   protected ResultSet processQuery(RelationalConstraint constraint, QuerySpec query)
         throws Exception {
      return ResultUtil.newEmptyResultSet();
   }

   protected ResultSet processQuery(CompositeConstraint constraint, QuerySpec query)
         throws Exception {
      return ResultUtil.newEmptyResultSet();
   }

   protected ResultSet processQuery(PropertyConstraint constraint, QuerySpec query)
         throws Exception {
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * @return the results of each nested constraint, processed as above, merged.
    */
   protected ResultSet getUnionOfSubConstraintResults(CompositeConstraint constraint,
         QuerySpec query) throws Exception {
      List<ResultSet> results = new ArrayList<>();
      // The composite's nestedConstraints array must be non-null, since iterating a null array
      // throws.
      for (Constraint nested : constraint.nestedConstraints) {
         // A nested composite is dispatched to processQuery(CompositeConstraint), not unioned
         // here, so deeper levels are merged only if that overload calls this method again.
         results.add(processConstraint(nested, query));
      }
      return DataProviderAdapterHelper.mergeResultSets(results);
   }
}
