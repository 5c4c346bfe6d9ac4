package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.common.SearchUtil;
import com.vmware.vsphere.client.vcextension.util.VcExtensionUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data Provider for the queries following one certain relation: between related
 * Vm/VApp and a VC extension.
 */
@type("VirtualMachine,VirtualApp")
public class RelatedObjectsSearchProvider extends DataProviderAdapterBase {

   private static final Log _logger = LogFactory.getLog(RelatedObjectsSearchProvider.class);

   /**
    * Relation between a VC extension and its related VMs
    */
   private static final String RELATION_EXTENSION_VM = "extensionVirtualMachine";

   /**
    * Relation between a VC extension and its related vApps
    */
   private static final String RELATION_EXTENSION_VAPP = "extensionVirtualApp";

   /**
    * Relation between VC root folder and its child Vms.
    */
   private static final String RELATION_VC_VMS = "dcFolderedVm";

   /**
    * Relation between VC root folder and its child vApps.
    */
   private static final String RELATION_VC_VAPPS = "allVApps";

   /**
    * VM type
    */
   private static final String TYPE_VIRTUAL_MACHINE = "VirtualMachine";

   /**
    * VApp type
    */
   private static final String TYPE_VAPP = "VirtualApp";

   /**
    * Property constraint on the property which represents VM's managed by
    * extension info
    */
   private static final String PROPERTY_VM_MANAGED_BY =
         "config.managedBy.extensionKey";

   /**
    * Property constraint on the property which represents vApp's managed by
    * extension info
    */
   private static final String PROPERTY_VAPP_MANAGED_BY =
         "vAppConfig.managedBy.extensionKey";

   private final DataService _dataService;

   public RelatedObjectsSearchProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Get all Vms or vApps related to a VC extension. <br/>
    * The constraint should be a relational constraint on
    * extensionVirtualMachine or extensionVirtualApp with an inverse relation.
    */
   @Override
   protected ResultSet processQuery(RelationalConstraint constraint,
                                    QuerySpec sourceQuery) {

      if (!isValidRelation(constraint)) {
         return ResultUtil.newEmptyResultSet();
      }

      ExtensionUriSpec relationSource =
                            SearchUtil.getRelatedExtensionSpec(constraint);

      if (relationSource == null) {
         return ResultUtil.newEmptyResultSet();
      }

      return getResult(relationSource,
                       null, // there is no constraint on related VM or vApps
                       sourceQuery);
   }

   /**
    * Get all Vms or vApps related to a certain VC extension. <br/>
    * The constraint should be a composite constraint holding exactly one
    * relational constraint on extensionVirtualMachine or extensionVirtualApp,
    * plus other constraints on the matched objects.
    */
   @Override
   protected ResultSet processQuery(CompositeConstraint constraint,
                                    QuerySpec sourceQuery) {
      // which RelationalConstraint to use
      List<RelationalConstraint> relations =
            SearchUtil.getElementsOfType(RelationalConstraint.class,
                                         constraint.nestedConstraints);

      // With no relational constraint, or more than one, the extension to query for cannot be
      // picked, so the result is empty.
      if (relations.size() != 1) {
         return ResultUtil.newEmptyResultSet();
      }

      RelationalConstraint parentConstraint = relations.get(0);

      if (!isValidRelation(parentConstraint)) {
         return ResultUtil.newEmptyResultSet();
      }

      // which extension to use
      ExtensionUriSpec extensionContext =
            SearchUtil.getRelatedExtensionSpec(parentConstraint);

      if (extensionContext == null) {
         _logger.warn("Invalid related object for the relation"
               + " extensionVirtualMachine: "
               + parentConstraint.constraintOnRelatedObject);
         return ResultUtil.newEmptyResultSet();
      }

      // which matched object constraints to use
      Constraint remainingConstraints = removeSubConstraint(constraint, parentConstraint);

      return getResult(extensionContext, remainingConstraints, sourceQuery);
   }

   private ResultSet getResult(ExtensionUriSpec extension,
                               Constraint constraintOnMatchedObjects,
                               QuerySpec sourceQuery) {
      assert extension != null && sourceQuery != null;

      QuerySpec query =
            createRelatedObjectsQuery(extension, sourceQuery,
                                      constraintOnMatchedObjects);
      ResultSet result = null;

      try {
         result = QueryUtil.getData(_dataService, query);
      } catch (Exception ex) {
         _logger.error("Data service exception on on requesting related"
               + " objects for " + extension, ex);
         // Data service failures are returned as an error result set, not thrown.
         return ResultUtil.newErrorResultSet(new Exception[] { ex });
      }

      assert result != null;

      // assumption: Vm-only or vApp-only query only
      if (SearchUtil.isObjectCountQuery(sourceQuery)
            || ArrayUtils.isEmpty(result.items)) {
         return result;
      }

      // Add relation type property on each resource object
      addRelationTypeProperty(sourceQuery, result);

      if (!isLocalSortingRequired(sourceQuery)) {
         return result;
      }

      // Sort before paging. Paging first would keep an arbitrary page and only sort within it.
      ResultUtil.sortResult(result, sourceQuery.resultSpec);
      ResultUtil.pageResult(result, sourceQuery.resultSpec);
      return result;
   }

   /**
    * Add related object type property to each of the result items
    */
   private void addRelationTypeProperty(QuerySpec sourceQuery, ResultSet result) {

      // The label is only added when the caller asked for this property.
      if (!SearchUtil.isPropertyRequested("vcExtensionRelatedObjectType", sourceQuery)) {
         return;
      }

      String managedByType = VcExtensionUtil.getLocalizedString("managedVmOrVApp.relationType");

      for (ResultItem resultItem : result.items) {
         // Items that already carry the property keep their existing value.
         if (!ResultUtil.hasProperty(resultItem, "vcExtensionRelatedObjectType")) {

            PropertyValue managedByProperty =
                  ResultUtil.newProperty("vcExtensionRelatedObjectType", managedByType, resultItem.resourceObject);

            ResultUtil.addProperty(resultItem, managedByProperty);
         }
      }
   }

   /**
    * Create the data service query for the related objects.
    *
    * @param extension
    *           The source extension URI spec.
    * @param sourceQuery
    *           The source data service query.
    * @param matchedObjectConstraint
    *           The actual query constraint of the result objects (VMs /
    *           vApps)
    * @return a new query specific for data service.
    */
   private QuerySpec createRelatedObjectsQuery(ExtensionUriSpec extension,
                                               QuerySpec sourceQuery,
                                               Constraint matchedObjectConstraint) {
      String targetType = sourceQuery.resourceSpec.constraint.targetType;
      Constraint relatedObjectsConstraint = null;

      // Any target type other than VirtualApp is handled as VirtualMachine. The assert below only
      // checks this when assertions are enabled.
      if (TYPE_VAPP.equals(targetType)) {
         relatedObjectsConstraint =
               createManagedByConstraint(extension, TYPE_VAPP);
      } else {
         assert TYPE_VIRTUAL_MACHINE.equals(targetType);
         relatedObjectsConstraint = createRelatedVmsConstraint(extension);
      }

      matchedObjectConstraint =
            transformMatchedObjectConstraint(matchedObjectConstraint,
                                             targetType, extension);
      Constraint queryConstraint = null;

      if (matchedObjectConstraint != null) {
         queryConstraint =
               QueryUtil.createCompositeConstraint(new Constraint[] {
                  relatedObjectsConstraint, matchedObjectConstraint
               }, Conjoiner.AND);
      } else {
         queryConstraint = relatedObjectsConstraint;
      }

      QuerySpec query = new QuerySpec();
      // The child query name is derived from the source name, for example "q1" becomes
      // "q1-childQuery".
      query.name = sourceQuery.name + "-childQuery";
      query.resourceSpec = new ResourceSpec();
      query.resourceSpec.constraint = queryConstraint;
      // The requested properties are passed through unchanged, so the result carries what the
      // caller asked for.
      query.resourceSpec.propertySpecs =
            sourceQuery.resourceSpec.propertySpecs;
      if (isLocalSortingRequired(sourceQuery)) {
         assert sourceQuery.resultSpec != null;
         // client side sorting
         query.resultSpec =
               (ResultSpec) ObjectUtil.shallowCopy(sourceQuery.resultSpec,
                                                   ResultSpec.class);
         // -1 from offset 0 asks the data service for every match. The sort on
         // vcExtensionRelatedObjectType and the paging then run locally in getResult, which reads
         // the page bounds from sourceQuery.resultSpec, so the child query must not page first.
         query.resultSpec.maxResultCount = -1;
         query.resultSpec.offset = 0;
      } else {
         // Without local sorting, the data service sorts and pages with the caller's own result
         // spec.
         query.resultSpec = sourceQuery.resultSpec;
      }
      return query;
   }

   /**
    * Create constraint to query related Vms.
    *
    * <pre>
    * OR(
    *    RelationalConstraint (extensionServer),
    *    RelationalConstraint (esxAgent),
    *    AND (
    *         PropertyEquals
    *         RelatedWithForwardRelation
    *    )
    * )
    * </pre>
    */
   private Constraint createRelatedVmsConstraint(ExtensionUriSpec extension) {

      // A VM counts as related if any of the three holds: it is linked to the extension by
      // extensionServer, it is linked by esxAgent, or it is managed by the extension.
      Constraint[] relations = new Constraint[3];

      // Related to the extension (VC)
      ObjectIdentityConstraint relatedVcExtension =
            new ObjectIdentityConstraint();
      relatedVcExtension.target = extension.getUri();
      relatedVcExtension.targetType = "VcExtension";

      // The relation is followed from the VcExtension object to VirtualMachine, so the inverse
      // flag is true.
      relations[0] =
            QueryUtil.createRelationalConstraint(
                  "extensionServer",
                  relatedVcExtension,
                  true,
                  TYPE_VIRTUAL_MACHINE);

      relations[1] =
            QueryUtil
                  .createRelationalConstraint("esxAgent", relatedVcExtension,
                                              true, TYPE_VIRTUAL_MACHINE);

      // Managed by the extension.
      relations[2] = createManagedByConstraint(extension, TYPE_VIRTUAL_MACHINE);

      Constraint relatedVmsConstraint =
            QueryUtil.combineIntoSingleConstraint(relations, Conjoiner.OR);

      // The combined constraint is typed as VirtualMachine explicitly, so the query targets VMs.
      relatedVmsConstraint.targetType = TYPE_VIRTUAL_MACHINE;

      return relatedVmsConstraint;
   }

   /**
    * Create constraint for related VC objects: it should have a property
    * constraint for objects managed by this extension, and a
    * relation-based-constraint between RootFolder and the target objects.
    */
   private Constraint createManagedByConstraint(ExtensionUriSpec extension,
                                                String targetType) {

      assert TYPE_VAPP.equals(targetType) || TYPE_VIRTUAL_MACHINE.equals(targetType);

      Constraint[] subConstraints = new Constraint[2];

      // Objects with "managed by"
      subConstraints[0] =
            createManagedByPropertyConstraint(extension, targetType);

      // Relations
      Object rootFolderRef = serverGuidToRootFolder(extension.getServerGuid());

      // VMs are reached through dcFolderedVm and vApps through allVApps.
      if (TYPE_VIRTUAL_MACHINE.equals(targetType)) {
         subConstraints[1] =
            QueryUtil.createConstraintForRelationship(rootFolderRef, RELATION_VC_VMS,
                                                      targetType);

      } else {
         subConstraints[1] =
               QueryUtil.createConstraintForRelationship(rootFolderRef, RELATION_VC_VAPPS,
                                                         targetType);
      }

      Constraint result =
            QueryUtil.createCompositeConstraint(subConstraints, Conjoiner.AND);
      // The AND composite is typed explicitly with the target type.
      result.targetType = targetType;
      return result;
   }

   /**
    * Create constraint for "managed by"
    */
   private PropertyConstraint createManagedByPropertyConstraint(ExtensionUriSpec extension,
         String targetType) {
      assert TYPE_VAPP.equals(targetType) || TYPE_VIRTUAL_MACHINE.equals(targetType);
      // managed by
      if (TYPE_VIRTUAL_MACHINE.equals(targetType)) {

         // Matches VMs whose config.managedBy.extensionKey equals the extension key. vApps use
         // vAppConfig.managedBy.extensionKey instead.
         return QueryUtil.createPropertyConstraint(targetType,
                                                   PROPERTY_VM_MANAGED_BY,
                                                   Comparator.EQUALS, extension.getKey());
      }

      return QueryUtil.createPropertyConstraint(targetType,
                                                PROPERTY_VAPP_MANAGED_BY,
                                                Comparator.EQUALS, extension.getKey());
   }

   /**
    * To relate to vms or vapps managed by a certain extension, add a new OR
    * type query to the existing property query constraint
    */
   private Constraint transformMatchedObjectConstraint(Constraint constraints,
                                                       String targetType,
                                                       ExtensionUriSpec extensionContext) {

      // Null means there are no filters on the matched objects, so there is nothing to widen.
      if (constraints == null) {
         return constraints;
      }

      // VM / VApp - related object type
      Set<PropertyConstraint> propertyConstraints =
            SearchUtil.getSubConstraints(constraints,
                                         PropertyConstraint.class, targetType,
                                         Conjoiner.OR, true);

      PropertyConstraint relationTypeConstraint =
            SearchUtil.getPropertyConstraint(
                  propertyConstraints,
                  "vcExtensionRelatedObjectType");

      if (relationTypeConstraint == null) {
         return constraints;
      }

      // Same key as in addRelationTypeProperty, so the filter check and the value later put on
      // items agree.
      String managedByRelation =
            VcExtensionUtil.getLocalizedString("managedVmOrVApp.relationType");

      // Only widen the filter if it would accept the localized relation label that
      // addRelationTypeProperty writes. Otherwise the managed-by objects would be filtered out
      // anyway.
      if (!SearchUtil.meetsConstraint(managedByRelation, relationTypeConstraint)) {
         return constraints;
      }

      PropertyConstraint constraint =
            createManagedByPropertyConstraint(extensionContext, targetType);


      // New extension context: add current extension into the sub-constraint
      if (constraints instanceof CompositeConstraint
            && ((CompositeConstraint) constraints).conjoiner == Conjoiner.OR) {
         // Extend the existing OR constraint in place
         CompositeConstraint composite = (CompositeConstraint) constraints;
         // copyOfRange past the old length pads with one null slot, which the next line fills. For
         // example, 2 nested constraints give a length of 3 and the new one goes at index 2.
         int newLength = composite.nestedConstraints.length+1;
         composite.nestedConstraints =
               Arrays.copyOfRange(composite.nestedConstraints, 0, newLength);
         composite.nestedConstraints[newLength-1] = constraint;

         return composite;
      }

      // vcExtensionRelatedObjectType is only added to results after the query, so the data service
      // cannot filter on it. The filter is widened with OR so that objects managed by this
      // extension also match.
      return  QueryUtil.combineIntoSingleConstraint(
            new Constraint[] {
               constraints, constraint
            },
            Conjoiner.OR);

   }

   /**
    * Remove a {@link Constraint} from a {@link CompositeConstraint}. <br/>
    * The {@code filterTarget} is expected to be one of the nested constraints.
    *
    * @param constraint
    *           Source constraint.
    * @param filterTarget
    *           The object that should be filtered out from the result.
    * @return
    *         <ul>
    *         <li>a valid constraint including all members of the original
    *         constraint without {@code filterTarget}</li>
    *         <li>{@code null} if there are no other constraint besides
    *         {@code filterTarget}</li>
    *         </ul>
    */
   private Constraint removeSubConstraint(CompositeConstraint constraint,
                                          Constraint filterTarget) {
      assert ArrayUtils.contains(constraint.nestedConstraints, filterTarget);

      Constraint remainingConstraints = null;

      // If the relation was the only nested constraint, null is returned, meaning no constraint on
      // matched objects.
      if (constraint.nestedConstraints.length > 1) {

         Constraint[] subConstraints =
               new Constraint[constraint.nestedConstraints.length - 1];

         int subConstraintIdx = 0;

         for (Constraint subConstraint : constraint.nestedConstraints) {
            // Compares by reference, matching the exact instance taken from nestedConstraints.
            if (subConstraint != filterTarget) {
               subConstraints[subConstraintIdx++] = subConstraint;

            }
         }

         // The remaining constraints keep the original conjoiner.
         remainingConstraints =
               QueryUtil.combineIntoSingleConstraint(subConstraints,
                                                     constraint.conjoiner);
      }

      return remainingConstraints;
   }

   /**
    * Whether the query is ordered by the related object type property, which
    * has to be sorted and paged locally.
    */
   private boolean isLocalSortingRequired(QuerySpec query) {
      // Unordered queries and count queries never need local sorting.
      if (query.resultSpec == null || query.resultSpec.order == null
            || SearchUtil.isObjectCountQuery(query)) {
         return false;
      }

      // Local sorting is required if any ordering entry names vcExtensionRelatedObjectType, since
      // only this provider fills that property.
      for (OrderingPropertySpec orderSpec : query.resultSpec.order.orderingProperties) {
         for (String propertyName : orderSpec.propertyNames) {
            if ("vcExtensionRelatedObjectType".equals(propertyName)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Whether this relation constraint can be processed by this data provider
    */
   private boolean isValidRelation(RelationalConstraint constraint) {
      // Only the inverse direction is handled, meaning queries for objects related to an
      // extension.
      if (!constraint.hasInverseRelation) {
         return false;
      }

      // The relation must fit the target type: extensionVirtualMachine with VirtualMachine, or
      // extensionVirtualApp with VirtualApp.
      if (TYPE_VIRTUAL_MACHINE.equals(constraint.targetType)
            && RELATION_EXTENSION_VM.equals(constraint.relation)) {
         return true;
      } else if (TYPE_VAPP.equals(constraint.targetType)
            && RELATION_EXTENSION_VAPP.equals(constraint.relation)) {
         return true;
      }

      return false;
   }

   /**
    * Create the root folder reference "urn:vmomi:Folder:group-d1:server-guid"
    */
   private ManagedObjectReference serverGuidToRootFolder(String serverGuid) {
      // For example, a server GUID "abc" gives "urn:vmomi:Folder:group-d1:abc".
      String morefString = "urn:vmomi:Folder:group-d1:" + serverGuid;
      return ManagedObjectUtil.stringToMoref(morefString);
   }
}
