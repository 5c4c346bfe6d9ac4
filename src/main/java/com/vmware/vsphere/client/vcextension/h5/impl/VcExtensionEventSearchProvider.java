package com.vmware.vsphere.client.vcextension.h5.impl;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.util.VcExtensionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Intercepts queries for VcExtensionEvents. An "info.entity" constraint holding a
 * VcExtension URI is replaced by a constraint on the vCenter folder of the extension's
 * server plus an "info.userList" constraint holding the extension key; the rewritten
 * query is then run against Event.
 * 
 * Only flat composite constraints made of property constraints targeting
 * VcExtensionEvent are supported; any other query yields an empty result.
 */
@type(value = "VcExtensionEvent")
public class VcExtensionEventSearchProvider extends DataProviderAdapterBase {

   private final QueryExecutor _queryExecutor;
   
   public VcExtensionEventSearchProvider(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   protected ResultSet processQuery(CompositeConstraint constraint, QuerySpec parentQuery)
   throws Exception {

      if (!isValidQuery(constraint)) {
         return ResultUtil.newEmptyResultSet();
      }

      // Create new constraints
      List<Constraint> clonedConstraints = new ArrayList<Constraint>(
            constraint.nestedConstraints.length);
      for (Constraint c : constraint.nestedConstraints) {
         // Cloning because the constraints are modified below and the
         // intercepted ones must stay untouched
         PropertyConstraint pc = (PropertyConstraint) c.clone();
         pc.targetType = Event.class.getSimpleName();

         if (!"info.entity".equals(pc.propertyName)) {
            clonedConstraints.add(pc);
         } else {
            ExtensionUriSpec extensionUri = new ExtensionUriSpec((URI) pc.comparableValue);

            // grab VC ref
            pc.comparableValue = VcExtensionUtil.getVcFolder(extensionUri.getServerGuid());
            clonedConstraints.add(pc); // VC ref filter

            pc = new PropertyConstraint();
            pc.propertyName = "info.userList";
            pc.comparator = Comparator.EQUALS;
            pc.comparableValue = new String[] { extensionUri.getKey() };
            pc.targetType = Event.class.getSimpleName();
            clonedConstraints.add(pc);
         }
      }
      CompositeConstraint cc = new CompositeConstraint();
      cc.conjoiner = constraint.conjoiner;
      cc.nestedConstraints = clonedConstraints.toArray(new Constraint[0]);

      // Create the new query spec and execute it
      QuerySpec querySpec = new QuerySpec();
      querySpec.name = parentQuery.name + "-VcExtensionEventSearchProvider";
      querySpec.resultSpec = parentQuery.resultSpec;

      querySpec.resourceSpec = new ResourceSpec();
      querySpec.resourceSpec.constraint = cc;
      querySpec.resourceSpec.propertySpecs = parentQuery.resourceSpec.propertySpecs;

      // Execute query
      return _queryExecutor.getData(querySpec);
   }

   private boolean isValidQuery(CompositeConstraint constraint) {
      // Only non-empty lists of property constraints on VcExtensionEvent are supported
      if (constraint.nestedConstraints == null || constraint.nestedConstraints.length == 0) {
         return false;
      }

      for (Constraint c : constraint.nestedConstraints) {
         if (!(c instanceof PropertyConstraint)) {
            // only limited filtering is allowed
            return false;
         }

         PropertyConstraint pc = (PropertyConstraint) c;
         if (!"VcExtensionEvent".equals(pc.targetType)) {
            return false;
         }

         if ("info.entity".equals(pc.propertyName)) {
            if (!(pc.comparableValue instanceof URI)) {
               return false;
            }

            if (!isVcExtensionURI((URI) pc.comparableValue)) {
               return false;
            }
         }
      }
      return true;
   }

   private boolean isVcExtensionURI(URI uri) {
      if (!uri.toString().startsWith("urn:vri:")) {
         return false;
      }

      String targetType = DefaultUriSchemeUtil.getType(uri);
      return "VcExtension".equals(targetType);
   }
}
