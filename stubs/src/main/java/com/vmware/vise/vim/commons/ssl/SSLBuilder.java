/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons.ssl;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Builds an SSLContext that trusts the certificates of the given key store. */
public class SSLBuilder {
   private KeyStore _trustStore;
   private SSLContext _sslContext;

   public SSLBuilder addTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
      return this;
   }

   public SSLBuilder buildSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
      TrustManagerFactory trust =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      try {
         trust.init(_trustStore);
      } catch (KeyStoreException e) {
         throw new KeyManagementException("Unusable trust store", e);
      }
      _sslContext = SSLContext.getInstance("TLS");
      _sslContext.init(null, trust.getTrustManagers(), null);
      return this;
   }

   public SSLContext getSslContext() {
      return _sslContext;
   }
}
