/* Stand-in for the client framework's host part: loads the bundle the way the framework would. */
package example.host;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.io.IOException;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public final class BundleHost {
   public static final String BUNDLE_CONTEXT = "META-INF/spring/bundle-context.xml";

   private BundleHost() {
   }

   /**
    * Loads the bundle context as a child of a context holding the host services, and registers
    * the bundle's data providers with the data service.
    *
    * @param pluginPackages what the extension service reports as installed
    */
   public static ConfigurableApplicationContext start(InMemoryDataService dataService,
         PluginPackageInfo... pluginPackages) {
      GenericApplicationContext host = new GenericApplicationContext();
      host.getBeanFactory().registerSingleton("dataService", dataService);
      host.getBeanFactory().registerSingleton("dataServiceExtensionRegistry", dataService);
      host.getBeanFactory().registerSingleton("queryExecutor", dataService);
      host.getBeanFactory().registerSingleton("extensionService",
            (ExtensionService) () -> pluginPackages);
      host.getBeanFactory().registerSingleton("keystoreService",
            (KeystoreService) BundleHost::emptyKeyStore);
      host.refresh();

      ClassPathXmlApplicationContext bundle =
            new ClassPathXmlApplicationContext(new String[] { BUNDLE_CONTEXT }, host);
      bundle.getBeansOfType(DataProviderAdapter.class).values().forEach(dataService::register);
      return bundle;
   }

   /** A key store that trusts no one. */
   private static KeyStore emptyKeyStore() {
      try {
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(null, null);
         return keyStore;
      } catch (GeneralSecurityException | IOException e) {
         throw new IllegalStateException(e);
      }
   }
}
