package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vim.Extension;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives the VC extensions registered on the VC servers.
 */
public interface VcExtensionManagerProxy {

   /**
    * @return all extensions of each server, keyed by server GUID.
    */
   Map<String, List<Extension>> getAllExtensionsForServers(Set<String> serverGuids);

   /**
    * @return the extensions of the server whose keys are in the given set.
    */
   List<Extension> getExtensionsForServer(String serverGuid, Set<String> extensionKeys);
}
