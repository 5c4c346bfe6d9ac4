/* Stand-in for the management server's bindings: not the real API, only the members this project calls. */
package com.vmware.vim.binding.vim;

/** Names the managed object type "VirtualMachine". */
public interface VirtualMachine {
}
