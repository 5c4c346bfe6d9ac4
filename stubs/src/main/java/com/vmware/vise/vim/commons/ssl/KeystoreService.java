/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;

public interface KeystoreService {
   KeyStore getKeyStore();
}
