/* Stand-in for the client framework: not the real API, only the members this project calls. */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** One management server of the session. */
public interface VcService {
   ServiceInstanceContent getServiceInstanceContent();

   Object getManagedObject(ManagedObjectReference ref);

   String getServiceUrl();

   VcServiceConnectionInfo getConnectionInfo();
}
