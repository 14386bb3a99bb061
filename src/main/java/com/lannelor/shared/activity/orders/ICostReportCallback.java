/*
 * Receives a cost report's JSON, file name and directory, or an error; CostReportType lists GET
 * and SAVE.
 */
package com.lannelor.shared.activity.orders;

import org.json.JSONObject;

public interface ICostReportCallback
{
   void readyToPublish(JSONObject jsonObject, String fileName, String directory);
   void fail(String error);
   public static enum CostReportType
   {
      GET, SAVE
   }
}
