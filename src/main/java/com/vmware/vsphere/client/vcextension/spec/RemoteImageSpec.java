package com.vmware.vsphere.client.vcextension.spec;

/**
 * An image fetched by the RemoteImageManager: its id (url|width|height) and its data, a
 * Base64-encoded PNG.
 */
public class RemoteImageSpec {
   public String id;
   public String imageData;
}
