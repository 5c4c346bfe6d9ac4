/*
 * Answers data-service queries for objects of type "VcExtension", which are extensions registered
 * on each server and read through the extension manager proxy. An identity query on a "urn:vri:"
 * URI returns one item carrying name, vendor and version. A relational query over the "extends"
 * relation, alone or ANDed with property constraints, gathers extensions either for every root
 * folder the data service reports or for one server's folder. Both relational paths fill a
 * ResultBuilder with server properties and extension lists keyed by server GUID. Its build() keeps
 * extensions shown in the solution manager, applies the property filters and returns either a
 * count or sorted items, while OR composites go to the base class union.
 */
package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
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
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.data.uri.resolve.DefaultUriSchemeUtil;
import com.vmware.vise.vim.GlobalObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.data.DataProviderAdapterBase;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.common.SearchUtil;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;
import com.vmware.vsphere.client.vcextension.util.VcExtensionUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered under the data-service type "VcExtension", the same string later checked against
 * targetType and URI types; no per-query state is kept on the instance, so each query builds its
 * own ResultBuilder.
 */
@type("VcExtension")
public class VcExtensionSearchProvider extends DataProviderAdapterBase {

   private static final Log _logger = LogFactory.getLog(VcExtensionSearchProvider.class);

   /**
    * Relation name a RelationalConstraint must carry to be answered; any other relation gives an
    * empty result.
    */
   private static final String EXTENSION_RELATIONSHIP = "extends";
   /**
    * Target type of the root-folder constraint that relational queries may carry and that
    * getAllExtensions sends to the data service; also the key under which server-side property
    * constraints are grouped.
    */
   private static final String TYPE_FOLDER = "Folder";

   /**
    * Used only to query folders, either for server properties such as "vCenterName" or to list all
    * root folders.
    */
   private final DataService _dataService;
   /**
    * Source of Extension objects, both single lookups by URI and lists keyed by server GUID.
    */
   private final VcExtensionManagerProxy _extensionManager;

   public VcExtensionSearchProvider(DataService dataService,
         VcExtensionManagerProxy extensionManagerProxy) {
      _dataService = dataService;
      _extensionManager = extensionManagerProxy;
   }

   /**
    * Resolves a single extension identified by its URI.
    *
    * @throws Exception
    */
   @Override
   protected ResultSet processQuery(ObjectIdentityConstraint constraint, QuerySpec parentQuery) throws Exception {
      // Compares the exact class rather than using instanceof, so only a java.net.URI target
      // passes this check.
      if (!constraint.target.getClass().equals(URI.class)) {
         // Only URIs are handled
         return ResultUtil.newEmptyResultSet();
      }

      URI uri = (URI) constraint.target;
      // Rejects URIs that do not start with "urn:vri:" or whose embedded type is not
      // "VcExtension".
      if (!isVcExtensionURI(uri)) {
         return ResultUtil.newEmptyResultSet();
      }

      try {
         // Parsing the URI and looking up the extension may throw; the catch below treats any
         // failure like a missing extension and returns an empty set instead of propagating.
         ExtensionUriSpec extensionUri = new ExtensionUriSpec(uri);
         Extension extension = VcExtensionUtil.getExtension(extensionUri, _extensionManager);
         if (extension == null) {
            return ResultUtil.newEmptyResultSet();
         }

         ResultItem echo = new ResultItem();
         echo.resourceObject = uri;
         // Properties are filled only when the caller asked for some; with no property specs the
         // item carries just the URI as its resource object.
         if (!ArrayUtils.isEmpty(parentQuery.resourceSpec.propertySpecs)) {
            Set<String> requestedProperties = SearchUtil.propertySet(parentQuery.resourceSpec.propertySpecs);
            List<PropertyValue> createdProperties = new ArrayList<>();

            // Only name, vendor and version can be served on this path; server properties such as
            // "vCenterName" are not looked up here.
            List<PropertyValue> intrinsicProperties = getExtensionIntrinsicProperties(extension, requestedProperties);
            createdProperties.addAll(intrinsicProperties);
            SearchUtil.setResource(createdProperties, extensionUri.getUri());

            echo.properties =
                  createdProperties.toArray(new PropertyValue[createdProperties.size()]);
         }

         ResultSet result = new ResultSet();
         // A resolved extension always yields exactly one item.
         result.items = new ResultItem[] { echo };
         return result;
      } catch (Exception ex) {
         // Logged at debug level because the message treats a failed lookup as the object no
         // longer existing.
         _logger.debug("Object targeted by identity constraint no longer exists: " + uri);
         return ResultUtil.newEmptyResultSet();
      }
   }

   @Override
   protected ResultSet processQuery(RelationalConstraint constraint, QuerySpec query)
         throws Exception {
      // A bare relational constraint has no property filters, so an empty set is passed and
      // build() accepts every shown extension.
      Set<PropertyConstraint> propertyConstraints = Collections.emptySet();
      return processRelationalConstraintQuery(constraint, query, propertyConstraints);
   }

   @Override
   protected ResultSet processQuery(CompositeConstraint constraint, QuerySpec parentQuery)
         throws Exception {
      // OR composites are answered by the base class, which merges the results of each nested
      // constraint.
      if (constraint.conjoiner == Conjoiner.OR) {
         return super.getUnionOfSubConstraintResults(constraint, parentQuery);
      } else if (constraint.conjoiner == Conjoiner.AND) {
         // Groups nested constraints by concrete class so the AND can be checked for supported
         // kinds and for its single relational constraint.
         Map<Class<? extends Constraint>, List<Constraint>> constraintsByType = splitConstraintsByType(constraint);
         // Any nested kind other than relational, property or composite makes the whole AND
         // unanswerable, so an empty set is returned rather than a partial match.
         for (Class<? extends Constraint> constraintType : constraintsByType.keySet()) {
            if (   !constraintType.equals(RelationalConstraint.class)
                && !constraintType.equals(PropertyConstraint.class)
                && !constraintType.equals(CompositeConstraint.class)) {
               _logger.warn("Unhandled nested constraint in AND composite: " + constraintType.getCanonicalName());
               return ResultUtil.newEmptyResultSet();
            }
         }

         // Exactly one relational constraint is required; with none, or with two or more, control
         // falls through to the warning and an empty result.
         if (   constraintsByType.containsKey(RelationalConstraint.class)
             && constraintsByType.get(RelationalConstraint.class) != null
             && constraintsByType.get(RelationalConstraint.class).size() == 1) {
            RelationalConstraint relatedObjectConstraint =
                  (RelationalConstraint) constraintsByType.get(RelationalConstraint.class).get(0);
            // Property constraints found in the composite through SearchUtil become the filters
            // that ResultBuilder groups by target type and applies in build().
            Set<PropertyConstraint> propertyConstraints =
                  SearchUtil.getSubConstraints(constraint, PropertyConstraint.class, "VcExtension", Conjoiner.OR, true);

            return processRelationalConstraintQuery(relatedObjectConstraint, parentQuery, propertyConstraints);
         }

         _logger.warn("Unhandled composite: Must contain exactly one relational constraint.");
      } else {
         // Conjoiners other than OR and AND are logged and give an empty result.
         _logger.warn("Unhandled composite constraint conjoiner " + constraint.conjoiner);
      }

      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Answers only the "extends" relation with target type "VcExtension", and the related-object
    * constraint decides the scope. A root-folder property constraint or the client-instance object
    * lists extensions of every server, while any other identity constraint lists those of one
    * server. Everything else returns an empty set.
    */
   private ResultSet processRelationalConstraintQuery(RelationalConstraint constraint, QuerySpec query, Set<PropertyConstraint> propertyConstraints)
         throws Exception {
      if (   EXTENSION_RELATIONSHIP.equals(constraint.relation)
          && "VcExtension".equals(constraint.targetType)) {
         Constraint relatedObject = constraint.constraintOnRelatedObject;
         if (relatedObject == null) {
            _logger.warn("Unsupported query: Missing constraint on related object.");
            return ResultUtil.newEmptyResultSet();
         }

         if (relatedObject instanceof PropertyConstraint) {
            // Related object constraint is a property constraint: we only support a property
            // constraint on the vCenter Server's root folder.
            if (!isRootFolderConstraint((PropertyConstraint) relatedObject)) {
               _logger.warn("Unsupported query: Related object not a root folder.");
               return ResultUtil.newEmptyResultSet();
            }

            // The property set here is taken from the whole query, whereas the per-server branch
            // below reads it from resourceSpec.propertySpecs.
            return getAllExtensions(query.resultSpec,
                                    SearchUtil.propertySet(query),
                                    propertyConstraints);
         }

         if (relatedObject instanceof ObjectIdentityConstraint) {
            ObjectIdentityConstraint oic = (ObjectIdentityConstraint) relatedObject;
            if (GlobalObjectUtil.getVSphereClientInstance().equals(oic.target)) {
               // Constraint on the virtual object representing the VC client instance...
               // return all known extension objects (for all vCenter Servers).
               return getAllExtensions(query.resultSpec,
                                       SearchUtil.propertySet(query),
                                       propertyConstraints);
            }

            // Related object constraint is an identity constraint: find extensions for that vCenter
            // Server.
            return getExtensionsForServer(
                  oic,
                  query.resultSpec,
                  SearchUtil.propertySet(query.resourceSpec.propertySpecs),
                  propertyConstraints);
         }
      }

      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Keeps encounter order within each list; for example nested [R, P1, P2] gives
    * {RelationalConstraint: [R], PropertyConstraint: [P1, P2]}.
    */
   private Map<Class<? extends Constraint>, List<Constraint>> splitConstraintsByType(CompositeConstraint composite) {
      Validate.notNull(composite);

      Map<Class<? extends Constraint>, List<Constraint>> result = new HashMap<>();
      for (Constraint constraint : composite.nestedConstraints) {
         Class<? extends Constraint> constraintType = constraint.getClass();
         if (!result.containsKey(constraintType)) {
            result.put(constraintType, new ArrayList<Constraint>());
         }
         result.get(constraintType).add(constraint);
      }

      return result;
   }

   /**
    * Lists extensions for the server that owns the folder named in the identity constraint. The
    * folder's server GUID selects the extension list, and a second data-service query for that
    * folder supplies "vCenterName" only when it is needed. If that second query fails, the error
    * is logged and the server properties stay empty, so extensions are still returned without
    * them.
    */
   private ResultSet getExtensionsForServer(ObjectIdentityConstraint vcConstraint,
                                            ResultSpec resultSpec,
                                            Set<String> properties,
                                            Set<PropertyConstraint> propertyConstraints) {
      assert vcConstraint != null && resultSpec != null && properties != null;

      if (!(vcConstraint.target instanceof ManagedObjectReference)) {
         // ObjectIdentityConstraint.target can be an arbitrary object
         return ResultUtil.newEmptyResultSet();
      }

      ManagedObjectReference moRef = (ManagedObjectReference) vcConstraint.target;
      // Any managed object other than a Folder is logged as an error and gives an empty set.
      if (!ManagedObjectUtil.isOfType(moRef, Folder.class)) {
         // The folder is the only relationship supported by the extension type.
         _logger.error(new StringBuilder()
                     .append("The type '").append(vcConstraint.targetType)
                     .append("' can only have the relationship '")
                     .append(EXTENSION_RELATIONSHIP)
                     .append("' to entities of type '")
                     .append(Folder.class.getName())
                     .append("'")
                     .toString());
         return ResultUtil.newEmptyResultSet();
      }

      // The builder groups property constraints in its constructor; its two maps are assigned
      // afterwards and both default to empty.
      ResultBuilder resultBuilder = new ResultBuilder(resultSpec, properties, propertyConstraints);
      // Get all registered extensions for this vCenter Server
      resultBuilder.extensionsByServerGuid = _extensionManager.getAllExtensionsForServers(
            new HashSet<String>(Arrays.asList(moRef.getServerGuid())));

      // The vCenter lookup is skipped for count queries without property filters, when
      // "vCenterName" is not requested, or when the server has no extensions. In those cases
      // vcPropertiesByServerGuid stays empty, so neither "vCenterName" nor "vCenterRef" reach the
      // result.
      if (   (!SearchUtil.isObjectCountQuery(resultSpec) || !propertyConstraints.isEmpty())
          && properties.contains("vCenterName")
          && !resultBuilder.extensionsByServerGuid.isEmpty()) {
         // Get the requested vCenter Server properties from the data service ...
         String[] vcProperties = getVcProperties(properties);
         // Reuses the same identity constraint to query the folder, asking only for the properties
         // getVcProperties keeps, which here is "vCenterName".
         QuerySpec query = QueryUtil.buildQuerySpec(vcConstraint, vcProperties);
         try {
            ResultSet resultSet = QueryUtil.getData(_dataService, query);
            // Keys results by the GUID of each returned folder's server, matching the keys of the
            // extension map so build() can pair them.
            resultBuilder.vcPropertiesByServerGuid = createManagedObjectPropertySets(resultSet);
         } catch (Exception queryException) {
            _logger.error("Exception trying to retrieve all vCenter Servers", queryException);
         }
      }

      return resultBuilder.build();
   }

   /**
    * Queries the data service for every root folder, keys their properties by server GUID, and
    * then fetches extensions for exactly those GUIDs. Unlike the per-server path, a failed
    * data-service query here returns an error result set, because without the folders there are no
    * server GUIDs to look up.
    */
   private ResultSet getAllExtensions(ResultSpec resultSpec,
                                      Set<String> propertySet,
                                      Set<PropertyConstraint> propertyConstraints) {
      // There is no identity/relational constraint on the vCenter Server: retrieve all of them ...
      PropertyConstraint constraint = QueryUtil.createPropertyConstraint(TYPE_FOLDER,
                                                                         "isRootFolder",
                                                                         Comparator.EQUALS,
                                                                         Boolean.TRUE);
      // For a plain count with no property filters no folder property is requested, since only the
      // folder references are needed to learn the server GUIDs.
      String[] vcProperties = new String[] {};

      if (!SearchUtil.isObjectCountQuery(resultSpec) || !propertyConstraints.isEmpty()) {
         vcProperties = getVcProperties(propertySet);
      }
      QuerySpec query = QueryUtil.buildQuerySpec(constraint, vcProperties);
      ResultSet resultSet;

      try {
         resultSet = QueryUtil.getData(_dataService, query);
      } catch (Exception queryException) {
         _logger.error("Exception trying to retrieve all vCenter Servers", queryException);
         return ResultUtil.newErrorResultSet(queryException);
      }

      ResultBuilder resultBuilder = new ResultBuilder(resultSpec, propertySet, propertyConstraints);
      assert resultSet != null;
      resultBuilder.vcPropertiesByServerGuid = createManagedObjectPropertySets(resultSet);

      // The GUID set comes only from this result, so servers whose folder was not returned get no
      // extensions.
      Set<String> serverGuids = resultBuilder.vcPropertiesByServerGuid.keySet();
      resultBuilder.extensionsByServerGuid = _extensionManager.getAllExtensionsForServers(serverGuids);

      return resultBuilder.build();
   }

   /**
    * Returns extension properties for which we can access only the extension object (without any vCenter
    * Server related properties). These properties are:
    *    name - extension.description.label
    *    vendor - extension.company
    *    version - extension.version
    *
    * @param extension
    * @param properties
    * @return the requested intrinsic properties of the extension
    */
   private static List<PropertyValue> getExtensionIntrinsicProperties(Extension extension, Set<String> properties) {
      // An empty request returns an immutable empty list; both callers copy its contents into
      // their own lists, so it is never modified.
      if (properties.isEmpty()) {
         return Collections.emptyList();
      }

      List<PropertyValue> result = new ArrayList<>();
      if (properties.contains("name")) {
         // Reads description.label directly, so a requested "name" needs a non-null description on
         // the extension.
         PropertyValue property = ResultUtil.newProperty("name", extension.description.label);
         result.add(property);
      }
      if (properties.contains("vendor")) {
         PropertyValue property = ResultUtil.newProperty("vendor", extension.company);
         result.add(property);
      }
      if (properties.contains("version")) {
         PropertyValue property = ResultUtil.newProperty("version", extension.version);
         result.add(property);
      }

      return result;
   }

   /**
    * Narrows the request to the one server property read from folders; for example {name,
    * vCenterName, vCenterRef} gives ["vCenterName"], while "vCenterRef" is built later from the
    * folder reference itself.
    */
   private String[] getVcProperties(Set<String> propertySet) {
      List<String> builder = new ArrayList<>();

      if (propertySet.contains("vCenterName")) {
         builder.add("vCenterName");
      }

      return builder.toArray(new String[builder.size()]);
   }

   /**
    * Turns folder query results into per-server property maps keyed by server GUID. A null or
    * item-less result gives an immutable empty map. Properties without a name are dropped, and if
    * two items share a server GUID the later one replaces the earlier.
    */
   private Map<String, ManagedObjectPropertySet> createManagedObjectPropertySets(ResultSet resultSet) {
      if (resultSet == null || ArrayUtils.isEmpty(resultSet.items)) {
         return Collections.emptyMap();
      }

      Map<String, ManagedObjectPropertySet> result = new HashMap<>(resultSet.totalMatchedObjectCount);
      for (ResultItem resultItem : resultSet.items) {
         // The assertion states that items are managed object references; with assertions disabled
         // any other type fails at the cast instead.
         assert resultItem.resourceObject instanceof ManagedObjectReference;
         ManagedObjectReference moRef = (ManagedObjectReference) resultItem.resourceObject;

         Map<String, Object> properties;
         if (ArrayUtils.isEmpty(resultItem.properties)) {
            properties = Collections.emptyMap();
         } else {
            properties = new HashMap<>();
            for (PropertyValue property : resultItem.properties) {
               if (StringUtils.isNotEmpty(property.propertyName)) {
                  properties.put(property.propertyName, property.value);
               }
            }
         }

         ManagedObjectPropertySet propertySet = new ManagedObjectPropertySet(moRef, properties);
         result.put(moRef.getServerGuid(), propertySet);
      }

      return result;
   }

   /**
    * Matches only Folder.isRootFolder compared against a String value; the value goes through
    * Boolean.parseBoolean, so "true" in any letter case qualifies while a Boolean object or "yes"
    * does not.
    */
   private boolean isRootFolderConstraint(PropertyConstraint constraint) {
      return    constraint != null
             && TYPE_FOLDER.equals(constraint.targetType)
             && "isRootFolder".equals(constraint.propertyName)
             && (constraint.comparableValue instanceof String)
             && Boolean.TRUE.equals(Boolean.parseBoolean((String) constraint.comparableValue));
   }

   private boolean isVcExtensionURI(URI uri) {
      if (!uri.toString().startsWith("urn:vri:")) {
         _logger.debug("URI does not use the expected 'urn:vri' scheme: " + uri.toString());
         // The uri is not a VRI URI, so it's not something this code knows how to process
         return false;
      }

      // The resource type embedded in the URI must be "VcExtension"; other types are logged as
      // unsupported.
      String targetType = DefaultUriSchemeUtil.getType(uri);
      if (!"VcExtension".equals(targetType)) {
         _logger.warn("URI identifies an unsupported resource type: " + targetType);
         return false;
      }

      return true;
   }

   /**
    * Pairs a folder reference with the properties fetched for it, so build() can emit both the
    * requested values and "vCenterRef".
    */
   private static class ManagedObjectPropertySet {
      final ManagedObjectReference object;
      final Map<String, Object> properties;

      public ManagedObjectPropertySet(ManagedObjectReference object,
                                      Map<String, Object> properties) {
         assert object != null && properties != null : "null constructor argument";
         this.object = object;
         this.properties = properties;
      }
   }

   /**
    * Holds one query's inputs and turns them into a ResultSet. Callers set the two maps after
    * construction and then call build(); an unset map stays empty, which means no extensions or no
    * server properties.
    */
   private static class ResultBuilder {
      final ResultSpec resultSpec;
      final Set<String> requestedProperties;
      Map<String, ManagedObjectPropertySet> vcPropertiesByServerGuid = Collections.emptyMap();
      Map<String, List<Extension>> extensionsByServerGuid = Collections.emptyMap();
      /**
       * build() checks the "Folder" group against server properties and the "VcExtension" group
       * against extension properties.
       */
      final Map<String, List<PropertyConstraint>> propertyConstraintsByTargetType;

      ResultBuilder(ResultSpec resultSpec, Set<String> requestedProperties, Set<PropertyConstraint> propertyConstraints) {
         assert resultSpec != null && requestedProperties != null && propertyConstraints != null;
         this.resultSpec = resultSpec;
         this.requestedProperties = requestedProperties;
         this.propertyConstraintsByTargetType = splitPropertyConstraintByTargetType(propertyConstraints);
      }

      /**
       * For example, constraints on Folder.vCenterName, VcExtension.name and VcExtension.vendor
       * give {Folder: [1 constraint], VcExtension: [2 constraints]}.
       */
      Map<String, List<PropertyConstraint>> splitPropertyConstraintByTargetType(Set<PropertyConstraint> propertyConstraints) {
         assert propertyConstraints != null;
         if (propertyConstraints.isEmpty()) {
            return Collections.emptyMap();
         }

         Map<String, List<PropertyConstraint>> result = new HashMap<>();
         for (PropertyConstraint constraint : propertyConstraints) {
            if (!result.containsKey(constraint.targetType)) {
               result.put(constraint.targetType, new ArrayList<PropertyConstraint>());
            }
            result.get(constraint.targetType).add(constraint);
         }

         return result;
      }

      /**
       * Walks each server's extensions, keeping only non-null ones flagged for the solution
       * manager, and collecting to a set drops duplicates by Extension equality. An unfiltered
       * count only sums the set sizes. Otherwise each extension gets server and intrinsic
       * properties, is filtered and counted, and becomes an item unless the query is a count. The
       * total goes into the result set, and items are sorted by resultSpec only for non-count
       * queries.
       */
      ResultSet build() {
         int extensionCount = 0;
         List<ResultItem> resultItems = new ArrayList<>();

         for (Map.Entry<String, List<Extension>> serverExtensions : extensionsByServerGuid.entrySet()) {
            Collection<Extension> solutionManagerExtensions = serverExtensions.getValue()
                                                                              .stream()
                                                                              .filter(ext -> ext != null && ext.getShownInSolutionManager())
                                                                              .collect(Collectors.toSet());

            // Unfiltered counts need no properties; for example two servers with 3 and 4 shown
            // extensions give a count of 7.
            if (   SearchUtil.isObjectCountQuery(resultSpec)
                && propertyConstraintsByTargetType.isEmpty()) {
               extensionCount += solutionManagerExtensions.size();
               continue;
            }

            String serverGuid = serverExtensions.getKey();
            for (Extension extension : solutionManagerExtensions) {
               List<PropertyValue> vcProperties = getVcProperties(serverGuid);
               List<PropertyValue> extensionProperties = new ArrayList<>();
               extensionProperties.addAll(VcExtensionSearchProvider.getExtensionIntrinsicProperties(extension, requestedProperties));

               // The count includes filtered matches even for count queries, where no items are
               // built.
               if (propertiesMeetConstraints(vcProperties, extensionProperties)) {
                  extensionCount++;

                  if (!SearchUtil.isObjectCountQuery(resultSpec)) {
                     ResultItem resultItem = new ResultItem();
                     // The URI combines the extension key with the server GUID, so the same key on
                     // two servers gives two distinct items.
                     URI extensionUri = ExtensionUriSpec.toDataServiceUri(extension.getKey(), serverGuid);
                     resultItem.resourceObject = extensionUri;

                     // Combines the server and extension properties into the one collection stored
                     // on the item.
                     Collection<PropertyValue> properties = CollectionUtils.union(vcProperties, extensionProperties);

                     SearchUtil.setResource(properties, extensionUri);
                     resultItem.properties = properties.toArray(new PropertyValue[properties.size()]);
                     resultItems.add(resultItem);
                  }
               }
            }
         }

         ResultSet resultSet = SearchUtil.createResultSet(extensionCount);
         if (!SearchUtil.isObjectCountQuery(resultSpec)) {
            resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
            // Sorting follows the caller's result spec and runs once, after every server has been
            // processed.
            ResultUtil.sortResult(resultSet, resultSpec);
         }

         return resultSet;
      }

      /**
       * Each constraint group that is present needs at least one satisfied constraint, and every
       * present group must pass; with no constraints at all every extension passes. For example,
       * with only a VcExtension group on name, server properties are never checked.
       */
      private boolean propertiesMeetConstraints(
            List<PropertyValue> vcProperties,
            List<PropertyValue> filterableExtensionProperties) {
         if (propertyConstraintsByTargetType.isEmpty()) {
            return true;
         }

         if (    propertyConstraintsByTargetType.containsKey(TYPE_FOLDER)
             && !SearchUtil.meetsAnyConstraint(vcProperties, propertyConstraintsByTargetType.get(TYPE_FOLDER))) {
            return false;
         }

         if (   propertyConstraintsByTargetType.containsKey("VcExtension")
             && !SearchUtil.meetsAnyConstraint(filterableExtensionProperties, propertyConstraintsByTargetType.get("VcExtension"))) {
               return false;
         }

         return true;
      }

      /**
       * Returns the requested properties stored for the server's folder, plus "vCenterRef" set to
       * the folder reference itself when requested. An unknown GUID or an empty request gives an
       * empty list, so extensions of servers without folder data carry no server properties.
       */
      List<PropertyValue> getVcProperties(String serverGuid) {
         // Get the requested properties of the vCenter Server
         if (!vcPropertiesByServerGuid.containsKey(serverGuid) || CollectionUtils.isEmpty(requestedProperties)) {
            return Collections.emptyList();
         }

         List<PropertyValue> result = new ArrayList<>();
         for (Map.Entry<String, Object> property : vcPropertiesByServerGuid.get(serverGuid).properties
               .entrySet()) {
            if (requestedProperties.contains(property.getKey())) {
               PropertyValue newProperty = ResultUtil.newProperty(property.getKey(), property.getValue());
               result.add(newProperty);
            }
         }

         if (requestedProperties.contains("vCenterRef")) {
            PropertyValue vcRef = ResultUtil.newProperty("vCenterRef",
                                                         vcPropertiesByServerGuid.get(serverGuid).object);
            result.add(vcRef);
         }

         return result;
      }
   }

}
