package com.vmware.vsphere.client.common.data;

import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for data provider adapters.
 */
public class DataProviderAdapterHelper {

   /**
    * @return one result set with the items of all, their counts added, and the first error.
    */
   public static ResultSet mergeResultSets(List<ResultSet> resultSets) {
      List<ResultItem> items = new ArrayList<>();
      ResultSet merged = new ResultSet();
      for (ResultSet resultSet : resultSets) {
         if (resultSet.items != null) {
            items.addAll(Arrays.asList(resultSet.items));
         }
         merged.totalMatchedObjectCount += resultSet.totalMatchedObjectCount;
         if (merged.error == null) {
            merged.error = resultSet.error;
         }
      }
      merged.items = items.toArray(new ResultItem[items.size()]);
      return merged;
   }
}
