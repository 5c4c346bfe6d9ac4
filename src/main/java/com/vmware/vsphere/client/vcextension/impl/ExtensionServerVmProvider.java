package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.common.data.DataProviderAdapterHelper;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.common.ResultObject;
import com.vmware.vsphere.client.vcextension.common.SearchUtil;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;
import com.vmware.vsphere.client.vcextension.util.VcExtensionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@type(ExtensionServerVmProvider.TYPE_VIRTUAL_MACHINE)
public class ExtensionServerVmProvider extends DataProviderAdapterBase {
   public static final Log _logger = LogFactory.getLog(ExtensionServerVmProvider.class);

   static final String TYPE_VIRTUAL_MACHINE =
      "VirtualMachine";

   private static final String OPTION_STORE_RELATION_TYPE_PROPERTY =
         "storeRelationType";

   private final DataService _dataService;

   private final VcExtensionManagerProxy _extensionManagerProxy;

   public ExtensionServerVmProvider(DataService dataService,
         VcExtensionManagerProxy extensionManagerProxy) {
      assert (dataService != null) : "Data service null";
      assert (extensionManagerProxy != null) : "Extension manager proxy null";
      _dataService = dataService;
      _extensionManagerProxy = extensionManagerProxy;
   }

   @Override
   protected ResultSet processQuery(RelationalConstraint constraint, QuerySpec query) {
      // Only the inverse "extensionServer" relation is served: from an extension to its server VM.
      // Every other relation gets an empty result set, not an error.
      if (constraint.hasInverseRelation
            && "extensionServer".equals(constraint.relation)) {
         // the user has searched for a server VM related to an extension

         ExtensionUriSpec extensionUri = SearchUtil.getRelatedExtensionSpec(constraint);
         if (extensionUri == null) {
            // the constraint did not contain all non-null extension properties
            return ResultUtil.newEmptyResultSet();
         }

         // extensionUri is non-null from here on, so the catch block can log its server GUID.
         try {
            Extension extension = VcExtensionUtil.getExtension(extensionUri, _extensionManagerProxy);
            if (extension == null) {
               // there is no extension for the search specification
               _logger.warn("Server VM requested for a VC extension that does not exist");
               return ResultUtil.newEmptyResultSet();
            }
            ManagedObjectReference serverVm = VcExtensionUtil.getServerVm(extension);

            if (serverVm == null) {
               // the extension does not have a server VM relation.
               return ResultUtil.newEmptyResultSet();
            }

            /*
             * There is nothing to filter at this point because server VM is a singleton in
             * the list. Filtering can happen only by type, and the query expects an MoRef.
             *
             * Return the MoRef if check out of max result count passes.
             */
            if (query.resultSpec.maxResultCount == 0) {
               // return result set with total count 1 but without results
               return SearchUtil.createResultSet(1);
            }

            // At most one item is ever returned, because an extension has at most one server VM.
            // totalMatchedObjectCount is therefore always 1 here.
            ResultSet result = new ResultSet();
            result.totalMatchedObjectCount = 1;
            result.items = new ResultItem[1];
            result.items[0] = new ResultItem();
            result.items[0].resourceObject = serverVm;

            // determine whether the user has requested the relation type property, or if it is set explicitly
            if (SearchUtil.queryHasOption(query, OPTION_STORE_RELATION_TYPE_PROPERTY, true)
                  || SearchUtil.isPropertyRequested("vcExtensionRelatedObjectType",
                        query)) {
               // The property is added when the caller asked for it, or when the composite query
               // injected storeRelationType because it filters on this property. Without it, that
               // filter would find no value to match.
               String type = VcExtensionUtil.getLocalizedString("serverVm.relationType");
               PropertyValue property =
                     ResultUtil.newProperty("vcExtensionRelatedObjectType", type);
               result.items[0].properties = new PropertyValue[] { property };
            }

            return result;
         } catch (Exception extMngrEx) {
            _logger.error("Exception trying to get ExtensionManager on VC " + extensionUri.getServerGuid(), extMngrEx);
            return ResultUtil.newErrorResultSet(new Exception[] { extMngrEx });
         }
      } else {
         // the search constraint is for an unsupported relation
         return ResultUtil.newEmptyResultSet();
      }
   }

   @Override
   protected ResultSet processQuery(CompositeConstraint constraint, QuerySpec query) {
      // collect all relational constraints in this composite constraint
      Set<RelationalConstraint> relationalConstraints =
         SearchUtil.getSubConstraints(constraint, RelationalConstraint.class,
               TYPE_VIRTUAL_MACHINE, Conjoiner.OR, true);

      // The iterator's remove is used because the set is edited during iteration. This requires
      // the set returned by getSubConstraints to be mutable.
      Iterator<RelationalConstraint> relationItr = relationalConstraints.iterator();
      while (relationItr.hasNext()) {
         String relation = relationItr.next().relation;
         if (!"extensionServer".equals(relation)) {
            relationItr.remove();
         }
      }

      if (relationalConstraints.isEmpty()) {
         // the composite constraint does not contain "extensionServer" relational constraint
         return ResultUtil.newEmptyResultSet();
      }

      // collect all property constraints in the sub-tree
      Set<PropertyConstraint> propertyConstraints =
         SearchUtil.getSubConstraints(constraint, PropertyConstraint.class,
               TYPE_VIRTUAL_MACHINE, Conjoiner.OR, true);

      // check if the "vcExtensionRelatedObjectType" is constrained
      if (SearchUtil.isPropertyConstrained(propertyConstraints,
            "vcExtensionRelatedObjectType")) {
         // the user has constrained on "vcExtensionRelatedObjectType" property;
         // inject in the options of the query: "storeRelationType=true"
         if (query.options == null) {
            // query.options is changed in place. The caller's QuerySpec keeps
            // storeRelationType=true, and the same options map reaches each relational
            // lookup below.
            query.options = new HashMap<String, Object>(1);
         }

         query.options.put(
               OPTION_STORE_RELATION_TYPE_PROPERTY, true);
      }

      // The property constraints are checked on the server VMs themselves, so a query that only
      // counts still looks them up; createFilteredResultSet then gives just the count.
      QuerySpec relationQuery = query;
      if (!propertyConstraints.isEmpty() && SearchUtil.isObjectCountQuery(query)) {
         relationQuery = (QuerySpec) ObjectUtil.shallowCopy(query, QuerySpec.class);
         relationQuery.resultSpec =
               (ResultSpec) ObjectUtil.shallowCopy(query.resultSpec, ResultSpec.class);
         relationQuery.resultSpec.maxResultCount = -1;
      }

      List<ResultSet> results = new ArrayList<ResultSet>();
      for (RelationalConstraint relation : relationalConstraints) {
         // Each relation is answered separately and yields at most one server VM. The same VM can
         // therefore appear once per matching relation.
         ResultSet result = processQuery(relation, relationQuery);
         results.add(result);
      }

      if (propertyConstraints.isEmpty()) {
         // there are no property constraints,
         // merge the result sets of the relational constraints
         return DataProviderAdapterHelper.mergeResultSets(results);
      }

      List<ResultObject> objects = new ArrayList<ResultObject>();
      for (ResultSet result : results) {
         if (result.error != null) {
            return result;
         }
         // Sets with no match are skipped. A non-empty set built above holds exactly one MoRef,
         // plus the relation-type property when it was requested.
         if (result.totalMatchedObjectCount > 0) {
            assert (result.items.length == 1);
            assert (result.items[0].resourceObject instanceof ManagedObjectReference);

            ManagedObjectReference obj = (ManagedObjectReference) result.items[0].resourceObject;
            ResultObject resultObj = ResultObject.newInstance(obj);
            resultObj.add(result.items[0].properties);

            objects.add(resultObj);
         }
      }

      // The property constraints are applied here to the collected VMs. This includes the injected
      // relation-type value, which the relational lookups themselves never filter on.
      return SearchUtil.createFilteredResultSet(objects, propertyConstraints, query, _dataService);
   }
}
