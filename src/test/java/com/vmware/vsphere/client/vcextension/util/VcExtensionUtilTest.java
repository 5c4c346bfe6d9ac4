/*
 * Checks that qualifyHostName replaces a local host in a URL with the given name and keeps the
 * rest of the URL.
 */
package com.vmware.vsphere.client.vcextension.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VcExtensionUtilTest {

   @Test
   public void qualifyHostNameReplacesOnlyLocalHosts() throws Exception {
      // Mixed-case LocalHost still matches, and the port, path and query stay as they were.
      assertEquals("https://vc.test:8443/ui?x=1",
            VcExtensionUtil.qualifyHostName("https://LocalHost:8443/ui?x=1", "vc.test"));
      assertEquals("http://vc.test/ui", VcExtensionUtil.qualifyHostName("http://127.0.0.1/ui", "vc.test"));
      assertEquals("http://vc.test/ui", VcExtensionUtil.qualifyHostName("http://*/ui", "vc.test"));
      // A path segment named localhost stays when the host is not local.
      assertEquals("http://other.host/localhost",
            VcExtensionUtil.qualifyHostName("http://other.host/localhost", "vc.test"));
   }
}
