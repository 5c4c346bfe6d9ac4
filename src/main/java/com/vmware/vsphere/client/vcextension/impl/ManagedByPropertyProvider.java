/*
 * Computes the derived 16- and 32-pixel "managed by" icon properties for VirtualMachine and
 * VirtualApp objects. The constructor registers this instance with the data service registry. For
 * each supported type it declares both icon properties as derived from that type's managedBy
 * source property. On a request, getProperties reads each object's ManagedByInfo from the supplied
 * source values, groups the objects by server, fetches those servers' extensions through the
 * proxy, and matches each object to its extension and ManagedEntityInfo. The icon URLs from that
 * match are then turned into resized remote images. The proxy is injected through a setter after
 * construction, and while it is null every icon value comes out null.
 */
package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.ext.ManagedEntityInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vcextension.RemoteImageManager;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;
import com.vmware.vsphere.client.vcextension.spec.RemoteImageSpec;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the "managedBy" icon derived properties for VirtualMachines and VirtualApps.
 * The properties get calculated from the "managedBy" properties of the managed entities.
 * The "managedBy" properties refer to an extension, therefore we request
 * {@link Extension}s from the extension manager proxy, and read {@link ManagedByInfo} from the entity.
 */
public class ManagedByPropertyProvider implements DerivedPropertyProviderAdapter {
   /**
    * The two property names clients may request; each one leads to an image resized to that many
    * pixels square.
    */
   private static final String PROPERTY_MANAGED_BY_16 = "managedByIcon16";
   private static final String PROPERTY_MANAGED_BY_32 = "managedByIcon32";

   /**
    * Maps each supported class to the path of its managedBy source property. Its key set decides
    * which types are registered, and getProperties uses it to pick the source value that matches
    * an object's type.
    */
   private static final Map<Class<?>, String> MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE = new HashMap<>();
   static {
      MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.put(VirtualMachine.class, "config.managedBy");
      MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.put(VirtualApp.class, "vAppConfig.managedBy");
   }
   /**
    * One array is shared as both the plain and the derived property names of every registered
    * type.
    */
   private static final String[] SUPPORTED_PROPERTIES = new String[] { PROPERTY_MANAGED_BY_16, PROPERTY_MANAGED_BY_32 };

   private static final Log _logger = LogFactory.getLog(ManagedByPropertyProvider.class);

   /**
    * Not final and not set by the constructor; while it is null, no extension lookup happens and
    * no icon can be resolved.
    */
   private VcExtensionManagerProxy _extensionManager;
   private final RemoteImageManager _remoteImageManager;

   /**
    * Registration happens here, before setExtensionManagerProxy can have been called on this
    * instance.
    */
   public ManagedByPropertyProvider(DataServiceExtensionRegistry registry, DataService dataService, RemoteImageManager remoteImageManager) {
      Validate.notNull(remoteImageManager, "extension remoteImageManager null");
      Validate.notNull(registry, "extension registry null");
      Validate.notNull(dataService, "data service null");

      _remoteImageManager = remoteImageManager;
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   public VcExtensionManagerProxy getExtensionManagerProxy() {
      return _extensionManager;
   }

   public void setExtensionManagerProxy(VcExtensionManagerProxy extensionManager) {
      _extensionManager = extensionManager;
   }

   /**
    * Builds one TypeInfo per supported class, named by the class's simple name;
    * VirtualMachine.class, for example, gives type "VirtualMachine" with both icon properties
    * derived from "config.managedBy".
    */
   private TypeInfo[] getProvidedTypeInfos() {
      List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
      for (Class<?> type : MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.keySet()) {
         TypeInfo typeInfo = new TypeInfo();
         typeInfo.type = type.getSimpleName();
         typeInfo.properties = SUPPORTED_PROPERTIES;
         typeInfo.derivedProperties = getDerivedPropertyInfos(MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.get(type));
         typeInfos.add(typeInfo);
      }
      return typeInfos.toArray(new TypeInfo[typeInfos.size()]);
   }

   /**
    * Returns one entry per supported property, each depending only on the given source;
    * "vAppConfig.managedBy" yields two entries, managedByIcon16 and managedByIcon32.
    */
   private DerivedPropertyInfo[] getDerivedPropertyInfos(String sourceProperty) {
      List<DerivedPropertyInfo> derivedPropertyInfos = new ArrayList<DerivedPropertyInfo>();
      for (String propertyName : SUPPORTED_PROPERTIES) {
         DerivedPropertyInfo derivedInfo = new DerivedPropertyInfo();
         derivedInfo.propertyName = propertyName;
         derivedInfo.sourcePropertyNames = new String[] { sourceProperty };
         derivedPropertyInfos.add(derivedInfo);
      }
      return derivedPropertyInfos.toArray(new DerivedPropertyInfo[derivedPropertyInfos.size()]);
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      Object[] objects = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;
      // An empty or null object list or property list gives an empty result set instead of an
      // error.
      if (ArrayUtils.isEmpty(objects) || ArrayUtils.isEmpty(properties)) {
         _logger.warn("Property provider adapter got a null or empty list of properties or objects");
         return ResultUtil.newEmptyResultSet();
      }

      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      // derivedPropertyData is dereferenced directly, so requests reaching this point must carry
      // it.
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData.getSourcePropertyValuesByObject();

      List<ResultItem> results = new ArrayList<>();

      // Requested names from all specs are merged into one set, so a name asked for twice is
      // answered once.
      Set<String> propertyNames = getPropertyNames(properties);

      List<ManagementInfo> infos = new ArrayList<>();
      // First pass: objects with no source values or with a null managedBy are skipped and get no
      // ResultItem at all.
      for (Object obj : objects) {
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(obj);

         if (sourcePropertyValuesMap == null) {
            continue;
         }

         // use getPropertyValue() to hide unchecked cast
         ManagedObjectReference objRef = (ManagedObjectReference) obj;
         Class<?> managedType = ManagedObjectUtil.getType(objRef);
         String propertyName = MANAGEDBY_PROPERTY_BY_SUPPORTED_TYPE.get(managedType);
         ManagedByInfo managedByInfo = getPropertyValue(sourcePropertyValuesMap, propertyName);
         if (managedByInfo == null) {
            continue;
         }
         ManagementInfo inf = new ManagementInfo();
         inf.managedObject = objRef;
         inf.managedByInfo = managedByInfo;
         infos.add(inf);
      }
      // Without a proxy, extensionHost stays null, so both icon values are null, but an item is
      // still returned for each collected object.
      if (_extensionManager == null) {
         _logger.debug("No ExtensionManager available");
      } else {
         getExtensionInfo(infos);
      }
      // Second pass: one ResultItem per collected object, in collection order. The warning only
      // fires when a proxy exists but no extension with the object's key was found.
      for (ManagementInfo managedByObject : infos) {
         if (_extensionManager != null && managedByObject.extension == null) {
            _logger.warn(managedByObject.managedObject + " specifies a managedBy relation to an extension with the key "
               + managedByObject.managedByInfo.extensionKey + " but no such extension is registered");
         }
         ResultItem item = getResultItem(managedByObject, propertyNames);
         results.add(item);
      }

      ResultSet result = new ResultSet();
      result.items = results.toArray(new ResultItem[results.size()]);
      return result;
   }

   @SuppressWarnings("unchecked")
   private static <T> T getPropertyValue(Map<String, Object> propertyValuesMap, String propName) {
      return (T) (propertyValuesMap.get(propName));
   }

   private Set<String> getPropertyNames(PropertySpec[] properties) {
      Set<String> propertyNames = new HashSet<String>();
      for (PropertySpec spec : properties) {
         for (String propertyName : spec.propertyNames) {
            propertyNames.add(propertyName);
         }
      }
      return propertyNames;
   }

   /**
    * Groups infos by the server GUID of their object, keeping input order within each group. For
    * example, two VMs on server A and one on server B give two lists, of sizes 2 and 1.
    */
   private Map<String, List<ManagementInfo>> splitByServerGuid(List<ManagementInfo> infos) {
      Map<String, List<ManagementInfo>> result = new HashMap<String, List<ManagementInfo>>();
      for (ManagementInfo info : infos) {
         String serverGuid = info.managedObject.getServerGuid();
         if (!result.containsKey(serverGuid)) {
            result.put(serverGuid, new ArrayList<ManagementInfo>());
         }
         result.get(serverGuid).add(info);
      }
      return result;
   }

   /**
    * Asks the proxy once for the extensions of all distinct servers, then matches each server's
    * objects against that server's extensions only.
    */
   private void getExtensionInfo(List<ManagementInfo> infos) {
      assert _extensionManager != null : "null extensionmanager proxy";
      final Map<String, List<ManagementInfo>> objectsByServer = splitByServerGuid(infos);
      final Map<String, List<Extension>> extensionsByServerGuid = _extensionManager.getAllExtensionsForServers(objectsByServer
         .keySet());

      for (String serverGuid : objectsByServer.keySet()) {
         final List<ManagementInfo> managedByObjects = objectsByServer.get(serverGuid);
         final Collection<Extension> serverExtensions = extensionsByServerGuid.get(serverGuid);
         addExtensionInfo(managedByObjects, serverGuid, serverExtensions);
      }
   }

   /**
    * Indexes the server's extensions by key; with duplicate keys, the later one wins. Every info
    * gets the host of the server's service URL. Each info is then linked to the extension named by
    * its managedBy key and to that extension's ManagedEntityInfo of the same type.
    */
   private void addExtensionInfo(List<ManagementInfo> infos, String serverGuid,
      Collection<Extension> serverExtensions) {
      assert infos != null;
      VcService vcService = VimSessionUtil.getService(serverGuid);
      Map<String, Extension> extensionsByKey = new HashMap<String, Extension>();
      for (Extension extension : serverExtensions) {
         extensionsByKey.put(extension.key, extension);
      }
      final URI vcUri = URI.create(vcService.getServiceUrl());
      for (ManagementInfo info : infos) {
         assert info.managedByInfo != null && info.managedObject != null;
         Extension managingExtension = extensionsByKey.get(info.managedByInfo.extensionKey);
         // The host is set before the match check, so an unmatched object has a host but no
         // managedEntityInfo, and its icons stay null.
         info.extensionHost = vcUri.getHost();
         if (managingExtension == null) {
            _logger.error("The managed-by info on the object " + info.managedObject
               + " refers to an extension that is unavailable.");
            continue;
         }
         info.extension = managingExtension;
         if (managingExtension.managedEntityInfo != null) {
            // The loop does not stop at the first match, so if several entries share the type, the
            // last one is kept.
            for (ManagedEntityInfo mei : managingExtension.managedEntityInfo) {
               if (mei.type.equals(info.managedByInfo.type)) {
                  info.managedEntityInfo = mei;
               }
            }
         }
      }
   }

   /**
    * Adds only the icon properties that were requested; a null image spec is still added as a
    * value. If neither icon was requested, the item has an empty properties array.
    */
   private ResultItem getResultItem(ManagementInfo info, Set<String> requestedProperties) {
      assert info != null;

      ArrayList<PropertyValue> propertyValues = new ArrayList<PropertyValue>();

      if (requestedProperties.contains(PROPERTY_MANAGED_BY_16)) {
         RemoteImageSpec image16 = getManagedBy16ImageSpec(info);
         PropertyValue property = ResultUtil.newProperty(PROPERTY_MANAGED_BY_16, image16, info.managedObject);
         propertyValues.add(property);
      }
      if (requestedProperties.contains(PROPERTY_MANAGED_BY_32)) {
         RemoteImageSpec image32 = getManagedBy32ImageSpec(info);
         PropertyValue property = ResultUtil.newProperty(PROPERTY_MANAGED_BY_32, image32, info.managedObject);
         propertyValues.add(property);
      }

      ResultItem result = new ResultItem();
      result.resourceObject = info.managedObject;
      result.properties = propertyValues.toArray(new PropertyValue[propertyValues.size()]);
      return result;
   }

   private RemoteImageSpec getManagedBy16ImageSpec(ManagementInfo info) {
      if (info == null || info.extensionHost == null || info.managedEntityInfo == null) {
         return null;
      }
      RemoteImageSpec ris;
      if (info.managedEntityInfo.smallIconUrl != null && !info.managedEntityInfo.smallIconUrl.isEmpty()) {
         // small icon url specified
         String url = info.managedEntityInfo.smallIconUrl.replace("*", info.extensionHost);
         ris = _remoteImageManager.getResized(url, 16, 16);
         if (ris != null) {
            return ris;
         }
      }
      if (info.managedEntityInfo.iconUrl != null && !info.managedEntityInfo.iconUrl.isEmpty()) {
         // big icon url specified, scaling it
         String url = info.managedEntityInfo.iconUrl.replace("*", info.extensionHost);
         return _remoteImageManager.getResized(url, 16, 16);
      }
      return null;
   }

   /**
    * Uses only iconUrl; smallIconUrl is never consulted for the 32-pixel size.
    */
   private RemoteImageSpec getManagedBy32ImageSpec(ManagementInfo info) {
      if (info == null || info.extensionHost == null || info.managedEntityInfo == null) {
         return null;
      }
      if (info.managedEntityInfo.iconUrl != null && !info.managedEntityInfo.iconUrl.isEmpty()) {
         // big icon url specified, scaling it
         String url = info.managedEntityInfo.iconUrl.replace("*", info.extensionHost);
         return _remoteImageManager.getResized(url, 32, 32);
      }
      return null;
   }

   /**
    * Per-object working record. managedObject and managedByInfo are filled in the first pass of
    * getProperties; extensionHost, extension and managedEntityInfo are filled by addExtensionInfo
    * and may stay null.
    */
   private class ManagementInfo {
      public ManagedObjectReference managedObject;
      public ManagedByInfo managedByInfo;
      public String extensionHost;
      public Extension extension;
      public ManagedEntityInfo managedEntityInfo;
   }

}
