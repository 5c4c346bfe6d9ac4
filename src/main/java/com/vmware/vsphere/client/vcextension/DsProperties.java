/*
 * String constants naming the data source properties of an extension (name, version, vendor,
 * vCenter name and reference, root-folder flag) and its relation to its extension server.
 */
package com.vmware.vsphere.client.vcextension;

/**
 * Util class for keeping extension data source property names
 */
public final class DsProperties {

   public static final String EXTENSION_NAME = "name";

   public static final String EXTENSION_VERSION = "version";

   public static final String EXTENSION_VENDOR = "vendor";

   public static final String VC_NAME = "vCenterName";

   public static final String EXTENSION_VC_REF = "vCenterRef";

   public static final String IS_ROOT_FOLDER = "isRootFolder";

   public static final String RELATION_EXTENSION_SERVER = "extensionServer";

}
