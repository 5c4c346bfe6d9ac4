/* Stand-in for a management server ("VC"): a host of its own, holding its extensions in memory. */
package example.host;

import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A server with its root folder, its extension manager and the extensions it was given. It adds
 * itself to the session's servers, so that VimSessionUtil.getService(serverGuid) reaches it.
 */
public class InMemoryVcServer implements VcService, ExtensionManager {
   private final ServiceInstanceContent _content = new ServiceInstanceContent();
   private final String _serviceUrl;
   private final VcServiceConnectionInfo _connectionInfo;
   private final List<Extension> _extensions = new ArrayList<>();
   private final Map<String, ExtensionDataUsage> _dataUsage = new HashMap<>();

   public InMemoryVcServer(String serverGuid, String serviceUrl, String sessionKey, String locale,
         String sessionCookie) {
      _content.rootFolder = new ManagedObjectReference("Folder", "group-d1", serverGuid);
      _content.extensionManager =
            new ManagedObjectReference("ExtensionManager", "ExtensionManager", serverGuid);
      _serviceUrl = serviceUrl;
      UserSession session = new UserSession();
      session.key = sessionKey;
      session.locale = locale;
      _connectionInfo = new VcServiceConnectionInfo(session, sessionCookie);
      VimSessionUtil.addService(serverGuid, this);
   }

   /** Registers the extension; its data usage may be null. */
   public void addExtension(Extension extension, ExtensionDataUsage dataUsage) {
      _extensions.add(extension);
      if (dataUsage != null) {
         _dataUsage.put(extension.key, dataUsage);
      }
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return _content;
   }

   @Override
   public Object getManagedObject(ManagedObjectReference ref) {
      // Only the extension manager reference resolves, to this server itself; every other
      // reference, the root folder included, gives null in this stub.
      return _content.extensionManager.equals(ref) ? this : null;
   }

   @Override
   public String getServiceUrl() {
      return _serviceUrl;
   }

   @Override
   public VcServiceConnectionInfo getConnectionInfo() {
      return _connectionInfo;
   }

   @Override
   public Extension[] getExtensionList() {
      return _extensions.toArray(new Extension[_extensions.size()]);
   }

   @Override
   public ExtensionDataUsage[] queryExtensionDataUsage(String[] extensionKeys) {
      List<ExtensionDataUsage> result = new ArrayList<>();
      // Keys without a recorded usage are skipped, so the result can be shorter than the keys and
      // does not line up with them by index.
      for (String key : extensionKeys) {
         if (_dataUsage.containsKey(key)) {
            result.add(_dataUsage.get(key));
         }
      }
      return result.toArray(new ExtensionDataUsage[result.size()]);
   }
}
