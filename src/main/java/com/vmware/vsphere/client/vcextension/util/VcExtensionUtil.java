package com.vmware.vsphere.client.vcextension.util;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ExtensionManager.ExtensionDataUsage;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.ext.SolutionManagerInfo.TabInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.vcextension.common.ExtensionUriSpec;
import com.vmware.vsphere.client.vcextension.common.VcExtensionManagerProxy;
import com.vmware.vsphere.client.vcextension.impl.VcSolutionPropertyProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods used in the vc extension service.
 */
public class VcExtensionUtil {
   private static final Log _logger = LogFactory.getLog(VcSolutionPropertyProvider.class);

   public static final String RESOURCE_BUNDLE_NAME = "vcextensionservice";

   private static final String DEPRECATES_TAB_PROPERTY = "deprecatesSolutionManagerTabs";
   private static final String DEPRECATES_TAB_URL_SEPARATOR = ";";
   private static final String DNS_WILDCARD = "*";

   /**
    * @param key localization key
    * @param args values for % arguments
    * @return returns the localized message
    */
   public static String getLocalizedString(String key, String... args) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
            VcExtensionUtil.class.getClassLoader());
   }

   /**
    * Find what is used to access the VC service.
    *
    * @return The hostname of the VC service the user is connected to.
    */
   public static String getVcServerHostname(String serverGuid) throws Exception {
      String serviceUrl = "";
      try {
         VcService sourceVcServer = VimSessionUtil.getService(serverGuid);

         // Use the serviceUrl from the connection data
         serviceUrl = VcServiceUtil.getServiceUrl(sourceVcServer);

         final URL vcServerUrl = new URL(serviceUrl);
         return vcServerUrl.getHost();

      } catch (MalformedURLException e) {
         String errorMessage = getLocalizedString("Error.malformedServiceUrl", serviceUrl);
         _logger.error(errorMessage);
         throw new RuntimeException(errorMessage, e);
      }
   }

   /*
    * If the hostname of url is localhost, 127.0.0.1 or *, it is replaced with localhostAddress.
    * Other urls are returned unchanged.
    */
   public static String qualifyHostName(String url, String localhostAddress) throws MalformedURLException {
      URL parsedUrl = new URL(url);
      String hostname = parsedUrl.getHost();
      String regexp = null;

      if (hostname.equalsIgnoreCase("localhost")) {
         regexp = "(?i)localhost";
      } else if (hostname.equals("*")) {
         regexp = "\\*";
      } else if (hostname.equals("127.0.0.1")) {
         regexp = "127\\.0\\.0\\.1";
      } else {
         return url;
      }

      String urlString = parsedUrl.toString();
      return urlString.replaceFirst(regexp, localhostAddress);
   }

   /**
    * @return the extension specified by extensionUri or null if no such extension is found.
    * @throws Exception
    *            if the extensionManagerProxy.getExtensionsForServer throws
    */
   public static Extension getExtension(ExtensionUriSpec extensionUri,
         VcExtensionManagerProxy extensionManagerProxy) throws Exception {
      Set<String> extensionKeys =
            new HashSet<String>(Arrays.asList(extensionUri.getKey()));
      List<Extension> extensions =
            extensionManagerProxy.getExtensionsForServer(
                  extensionUri.getServerGuid(), extensionKeys);

      if (extensions.isEmpty()) {
         return null;
      }
      assert (extensions.size() == 1) : "Multiple extensions with key" + extensionUri.getKey();
      return extensions.get(0);
   }

   /**
    * Gets the data usage info for an extension.
    *
    * @param extension
    *           - the <code>Extension</code> for which you want to obtain data usage info
    * @param extensionUri
    *           - the URI used to query the <code>extension</code>
    * @return the <code>ExtensionDataUsage</code> object describing the resources used by the extension,
    *         or null if none was returned
    */
   public static ExtensionDataUsage getExtensionDataUsage(Extension extension,
         ExtensionUriSpec extensionUri) throws Exception {
      Validate.notNull(extension);
      Validate.notNull(extensionUri);

      VcService vcService = VimSessionUtil.getService(extensionUri.getServerGuid());
      ServiceInstanceContent sic = vcService.getServiceInstanceContent();
      ExtensionManager extensionMan = (ExtensionManager) vcService.getManagedObject(sic.getExtensionManager());

      String[] extensionKeys = { extension.key };
      ExtensionDataUsage[] dataUsage =
            extensionMan.queryExtensionDataUsage(extensionKeys);

      if (ArrayUtils.isEmpty(dataUsage)) {
         _logger.warn("Could not obtain data usage for extension with the URI " + extensionUri
               + ". The extensionmanager returned "
               + ((dataUsage == null) ? "null." : "an empty array."));
         return null;
      }
      return dataUsage[0];
   }

   /**
    * @return The VM serving the extension or null if not specified
    */
   public static ManagedObjectReference getServerVm(Extension extension) {
      if (extension == null || extension.extendedProductInfo == null ||
            extension.extendedProductInfo.self == null) {
         return null;
      } else {
         if (!ManagedObjectUtil.isOfType(extension.extendedProductInfo.self, VirtualMachine.class)) {
            // The selected VM is not of type VirtualMachine - don't return it
            return null;
         }
         return extension.extendedProductInfo.self;
      }
   }

   public static ManagedObjectReference getVcFolder(String serverGuid) {
      VcService service = VimSessionUtil.getService(serverGuid);
      ServiceInstanceContent serviceInstanceContent = service != null ? service.getServiceInstanceContent() : null;
      return serviceInstanceContent != null ? serviceInstanceContent.rootFolder : null;
   }

   /**
    * Returns SolutionManager extensions registered on the VC represented by serverGuid.
    */
   public static Collection<Extension> getSolutionManagerExtensions(String serverGuid,
         VcExtensionManagerProxy extensionManager) {
      Set<String> serverGuids = new HashSet<String>(Arrays.asList(serverGuid));
      Map<String, List<Extension>> extensionsByServer = extensionManager.getAllExtensionsForServers(serverGuids);

      List<Extension> extensions = extensionsByServer.get(serverGuid);
      return extensions.stream().filter(ext -> (ext != null) && ext.shownInSolutionManager)
            .collect(Collectors.toSet());
   }

   /*
    * Exclude any deprecated Solution Manager tabs from registration
    */
   public static TabInfo[] filterDeprecatedTabs(final Extension extension,
         final ExtensionService extensionService) throws Exception {
      Validate.notNull(extension);

      if (extension.solutionManagerInfo == null) {
         // no Solution Manager tabs to filter
         return null;
      }

      TabInfo[] tabs = extension.solutionManagerInfo.tab;
      if (ArrayUtils.isEmpty(tabs)) {
         return extension.solutionManagerInfo.tab;
      }

      PluginPackageInfo[] pluginPackages = extensionService.getAllPluginPackageInfos();
      if (ArrayUtils.isEmpty(pluginPackages)) {
         return tabs;
      }

      List<String> deprecatedUrls = new ArrayList<>();

      for (PluginPackageInfo pluginPackage : pluginPackages) {
         Map<String, Object> metadata = pluginPackage.getMetadata();
         if (metadata == null) {
            continue;
         }

         Object value = metadata.get(DEPRECATES_TAB_PROPERTY);
         if (value == null) {
            continue;
         }

         if (!(value instanceof String)) {
            _logger.error("Plugin package '"
                  + pluginPackage
                  + "' has invalid type of metadata value for property '"
                  + DEPRECATES_TAB_PROPERTY
                  + "'. The offending type is "
                  + value.getClass().getSimpleName()
                  + " - expected String.");
            continue;
         }

         String tabsString = (String) value;
         String[] urls = tabsString.split(DEPRECATES_TAB_URL_SEPARATOR);
         for (String url : urls) {
            deprecatedUrls.add(url.trim());
         }
      }

      if (deprecatedUrls.isEmpty()) {
         return tabs;
      } else {
         List<TabInfo> filtered = new ArrayList<>();
         for (TabInfo tabInfo : tabs) {
            boolean deprecated = false;
            for (String deprecatedUrl : deprecatedUrls) {
               if (equalSolutionManagerTabs(tabInfo.url.trim(), deprecatedUrl)) {
                  deprecated = true;
                  break;
               }
            }
            if (!deprecated) {
               filtered.add(tabInfo);
            }
         }

         return filtered.toArray(new TabInfo[filtered.size()]);
      }
   }

   /*
    * Lazy URL comparison for Solution Manager tabs. The following rules are applied:
    *
    * - case-insensitive comparison is used for host and scheme - if the hosts are not the
    * same, but one of them is wildcard, they are treated as same - the ports must match
    * exactly - the paths must match case-insensitively but the query and fragment are ignored.
    *
    */
   private static boolean equalSolutionManagerTabs(String tab1, String tab2) {
      if (equalsIgnoreCase(tab1, tab2)) {
         return true;
      }

      if (tab1.isEmpty() || tab2.isEmpty()) {
         return false;
      }

      URL u1 = null;
      URL u2 = null;
      try {
         u1 = new URL(tab1);
         u2 = new URL(tab2);
      } catch (MalformedURLException e) {
         return false;
      }

      if (!equalsIgnoreCase(u1.getProtocol(), u2.getProtocol())) {
         return false;
      }
      if (u1.getPort() != u2.getPort()) {
         return false;
      }
      if (!equalsIgnoreCase(u1.getPath(), u2.getPath())) {
         return false;
      }
      if (!equalsIgnoreCase(u1.getHost(), u2.getHost())
            && !DNS_WILDCARD.equals(u1.getHost())
            && !DNS_WILDCARD.equals(u2.getHost())) {
         return false;
      }
      return true;
   }

   private static boolean equalsIgnoreCase(String s1, String s2) {
      if (s1 == s2) {
         return true;
      }

      if (s1 == null || s2 == null) {
         return false;
      }

      return s1.equalsIgnoreCase(s2);
   }
}
