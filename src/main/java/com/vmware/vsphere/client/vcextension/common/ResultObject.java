package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An object found by a provider, with the properties collected for it.
 */
public class ResultObject {
   public final ManagedObjectReference object;
   public final List<PropertyValue> properties = new ArrayList<>();

   private ResultObject(ManagedObjectReference object) {
      this.object = object;
   }

   public static ResultObject newInstance(ManagedObjectReference object) {
      return new ResultObject(object);
   }

   /**
    * Adds the properties; a null array adds nothing.
    */
   public void add(PropertyValue[] values) {
      if (values != null) {
         properties.addAll(Arrays.asList(values));
      }
   }
}
