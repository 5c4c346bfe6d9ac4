/*
 * Computes the derived properties of a "VcExtension" object, each keyed by an extension URI that
 * is parsed into an ExtensionUriSpec naming the extension key and the VC server GUID. Every public
 * getter first resolves the Extension through getExtensionInternal, which turns a failed lookup
 * into a logged, localized exception, and then derives its value from that extension. Legacy
 * Solution Manager tabs are filtered against plugin-declared deprecations, and their URLs are
 * rewritten to the VC host name and given session query parameters. Summary data combines the
 * extension, its data usage and the vCenter name read from the server's root folder.
 */
package com.vmware.vsphere.client.vcextension.impl;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager.ExtensionDataUsage;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo.TabInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vsphere.client.vcextension.ServerVmInfo;
import com.vmware.vsphere.client.vcextension.VcExtensionDetailsData;
import com.vmware.vsphere.client.vcextension.VcExtensionSummaryData;
import com.vmware.vsphere.client.vcextension.api.H5NamedMoRef;
import com.vmware.vsphere.client.vcextension.api.H5VcExtensionSummaryData;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.common.NamedMoRef;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;
import com.vmware.vsphere.client.vcextension.util.VcExtensionUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Computed VC Extension (Solution Manager Extension) properties.
 */
public class VcSolutionPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(VcSolutionPropertyProvider.class);

   /**
    * Identifier for the vSphere HTML5 client serenity.
    */
   private static final String SERENITY_CLIENT_TYPE_ID = "vsphere-client-serenity";

   /**
    * Answers the property queries for the vCenter name and the server VM name.
    */
   private final DataService _dataService;

   /**
    * Source of the Extension objects looked up by key and server GUID.
    */
   private final VcExtensionManagerProxy _extensionManagerProxy;

   /**
    * Supplies the plugin packages whose metadata lists deprecated Solution Manager tab URLs to
    * filter out.
    */
   private final ExtensionService _extensionService;

   /**
    * Constructs the extension property provider.
    */
   public VcSolutionPropertyProvider(DataService dataService,
         VcExtensionManagerProxy extensionManagerProxy,
         ExtensionService extensionService) {
      _dataService = dataService;
      _extensionManagerProxy = extensionManagerProxy;
      _extensionService = extensionService;
   }

   /**
    * Returns null rather than an empty array when no tabs remain after filtering, matching
    * getHasLegacyViews being false.
    */
   @type("VcExtension")
   public TabInfo[] getLegacyViewsData(URI extensionUri) throws Exception {
      ExtensionUriSpec uriSpec = new ExtensionUriSpec(extensionUri);
      Extension extension = getExtensionInternal(uriSpec);

      TabInfo[] tabsData = VcExtensionUtil.filterDeprecatedTabs(extension, _extensionService);
      if (ArrayUtils.isEmpty(tabsData)) {
         return null;
      }
      String localhostAddress = VcExtensionUtil.getVcServerHostname(uriSpec.getServerGuid());

      // The TabInfo objects are changed in place, and filterDeprecatedTabs can hand back the
      // extension's own tab array or its elements.
      for (TabInfo tab : tabsData) {
         try {
            tab.url = VcExtensionUtil.qualifyHostName(tab.url, localhostAddress);
            tab.url = addQueryParameters(tab.url, uriSpec.getServerGuid());
         } catch (Exception e) {
            String errorMessage = VcExtensionUtil.getLocalizedString("Error.invalidExtensionUiUrl",
                  uriSpec.getKey(), tab.url);
            _logger.error(errorMessage);
            throw new Exception(errorMessage, e);
         }
      }

      return tabsData;
   }

   @type("VcExtension")
   public VcExtensionSummaryData getVcExtensionSummary(URI extensionUri) throws Exception {
      return getVcExtensionSummary(extensionUri, VcExtensionSummaryData.class);
   }

   @type("VcExtension")
   public H5VcExtensionSummaryData getH5VcExtensionSummary(URI extensionUri) throws Exception {
      return getVcExtensionSummary(extensionUri, H5VcExtensionSummaryData.class);
   }

   /**
    * The class argument chooses which summary type is built; only the two summary classes are
    * accepted and any other throws IllegalArgumentException.
    */
   private <T> T getVcExtensionSummary(URI extensionUri, Class<T> clazz) throws Exception {
      ExtensionUriSpec uriSpec = new ExtensionUriSpec(extensionUri);
      Extension extension = getExtensionInternal(extensionUri);
      ExtensionDataUsage dataUsage = VcExtensionUtil.getExtensionDataUsage(extension, uriSpec);
      // The root folder stands for the VC server, and its "vCenterName" property supplies the
      // display name.
      ManagedObjectReference vcServerRef = VcExtensionUtil.getVcFolder(uriSpec.getServerGuid());

      PropertyValue[] propertyValues = QueryUtil.getProperty(_dataService,
            new ManagedObjectReference[] {vcServerRef}, "vCenterName");

      // These checks run only with assertions enabled; otherwise an unexpected value fails later
      // as an index or ClassCastException.
      assert (propertyValues.length == 1) : "Unexpected number of properties returned";
      assert ("vCenterName".equals(propertyValues[0].propertyName)) : "Unexpected name of returned property";
      assert (propertyValues[0].value instanceof String) : "Unexpected property type returned";

      String vcServerName = (String) propertyValues[0].value;

      // Both branches wrap the same reference and name; they differ only in the NamedMoRef type
      // used by each summary class.
      if (VcExtensionSummaryData.class.equals(clazz)) {
         final NamedMoRef vCenterServer = new NamedMoRef(vcServerRef, vcServerName);
         return clazz.cast(new VcExtensionSummaryData(extension, vCenterServer, dataUsage));
      } else if (H5VcExtensionSummaryData.class.equals(clazz)) {
         final H5NamedMoRef vCenterServer = new H5NamedMoRef(vcServerRef, vcServerName);
         return clazz.cast(new H5VcExtensionSummaryData(extension, vCenterServer, dataUsage));
      } else {
         throw new IllegalArgumentException("Unsupported class: " + clazz.getName());
      }
   }

   @type("VcExtension")
   public VcExtensionDetailsData getVcExtensionDetails(URI extensionUri) throws Exception {
      Extension extension = getExtensionInternal(extensionUri);
      return new VcExtensionDetailsData(extension);
   }

   /**
    * True only when at least one tab survives deprecation filtering; a missing solutionManagerInfo
    * yields null and so false.
    */
   @type("VcExtension")
   public boolean getHasLegacyViews(URI extensionUri) throws Exception {
      Extension extension = getExtensionInternal(extensionUri);
      TabInfo[] tabs = VcExtensionUtil.filterDeprecatedTabs(extension, _extensionService);
      return !ArrayUtils.isEmpty(tabs);
   }

   @type("VcExtension")
   public String getName(URI extensionUri) throws Exception {
      Extension extension = getExtensionInternal(extensionUri);
      return extension.description.label;
   }

   /**
    * @return true if there's valid VM ManagedObjectReference.
    */
   @type("VcExtension")
   public boolean getHasServerVm(URI extensionUri) throws Exception {
      // getServerVm returns null unless extendedProductInfo.self exists and refers to a
      // VirtualMachine.
      Extension extension = getExtensionInternal(extensionUri);
      return (VcExtensionUtil.getServerVm(extension) != null);
   }

   @type("VcExtension")
   public ServerVmInfo getVcExtensionServerVm(URI extensionUri) throws Exception {
      Extension extension = getExtensionInternal(extensionUri);

      ManagedObjectReference vmRef = VcExtensionUtil.getServerVm(extension);
      if (vmRef == null) {
         return null;
      } else {
         ServerVmInfo serverVm = new ServerVmInfo();
         serverVm.vmRef = vmRef;
         // The cast assumes the data service returns the VM name as a String.
         serverVm.name = (String) QueryUtil.getProperty(_dataService, serverVm.vmRef, "name");
         return serverVm;
      }
   }

   /**
    * Converts a null lookup into an exception so callers never receive a null extension; the
    * message names the key and the VC host.
    */
   private Extension getExtensionInternal(ExtensionUriSpec uriSpec) throws Exception {
      Extension extension = VcExtensionUtil.getExtension(uriSpec, _extensionManagerProxy);

      if (extension == null) {
         String errorMessage = VcExtensionUtil.getLocalizedString("Error.extensionNotFound",
               uriSpec.getKey(), VcExtensionUtil.getVcServerHostname(uriSpec.getServerGuid()));
         _logger.error(errorMessage);
         throw new Exception(errorMessage);
      } else {
         return extension;
      }
   }

   /**
    * Convenience overload for callers holding only the raw URI.
    */
   private Extension getExtensionInternal(URI extensionUri) throws Exception {
      ExtensionUriSpec uriSpec = new ExtensionUriSpec(extensionUri);
      return getExtensionInternal(uriSpec);
   }

   private String addQueryParameters(String baseUrl, String serverGuid) throws URISyntaxException {
      final URI url = new URI(baseUrl);

      // This VC session supplies the locale, service URL, session cookie and session key appended
      // below.
      VcService vcServer = VimSessionUtil.getService(serverGuid);

      // Add query parameters
      StringBuilder query;
      // An existing query is kept and separated from the new parameters with "&".
      if (url.getQuery() != null && url.getQuery().length() > 0) {
         query = new StringBuilder(url.getQuery());
         query.append("&");
      } else {
         query = new StringBuilder();
      }

      // Append server guid
      query.append("serverGuid=" + serverGuid);

      VcServiceConnectionInfo vcInfo = vcServer.getConnectionInfo();

      // Append locale
      final String locale = vcInfo.getUserSession().locale;
      query.append("&locale=" + locale);

      // Append vc service url
      final String serviceUrl = vcServer.getServiceUrl();
      query.append("&serviceUrl=" + serviceUrl);

      // Append sessionId, only for https connections
      if (url.getScheme().equals("https")) {
         // Remove the quotes from the session cookie
         String sessionId = vcInfo.getSessionCookie();
         // The cookie can arrive quoted, so the quotes are removed before it is passed as a
         // parameter.
         sessionId = sessionId.replace("\"", "");
         query.append("&sessionId=" + sessionId);
      }
      // Append vimSessionKey
      final String vimSessionKey = vcInfo.getUserSession().getKey();
      query.append("&vimSessionKey=" + vimSessionKey);

      // Append client type
      query.append("&clientType=" + SERENITY_CLIENT_TYPE_ID);

      // The multi-argument constructor drops any user info and fragment, keeps port -1 as "no
      // port", and quotes characters that are illegal in a query.
      URI result = new URI(url.getScheme(), null, url.getHost(), url.getPort(),
            url.getPath(), query.toString(), null /* fragment */);

      return result.toString();
   }
}
