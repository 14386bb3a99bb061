/*
 * Extends the edit host with order-flow callbacks for submission, preview data, order rules and
 * building a CreateOrderRequest. Its optional hooks default to doing nothing or to returning
 * false, null or an empty string.
 */
package com.lannelor.shared.activity.orders;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import control.Record;

import messages.InvalidDataException;

import orders.CreateOrderRequest;
import orders.OrderRulesResponse;
import orders.preview.OrderPreviewMessage;

public interface IBaseOrderEditProvider extends IBaseEditProvider
{

   void onOrderSubmitted(final Long requestID);
   void onOrderPreviewData(final OrderPreviewMessage.OrderPreviewMessageResponse orderPreviewData);
   void processOrderRules(final OrderRulesResponse orderRules, final char side);
   
   /**
    * Declared to throw InvalidDataException, so callers must handle rejected input.
    */
   CreateOrderRequest createOrderRequest(boolean validate, boolean addPromptIfAccountEmpty) throws InvalidDataException;
   
   default boolean isOCAOrder()
   {
      return false;
   }
   
   default void processIbalgoParameters()
   {
   }
   
   default void processIbalgoConfig()
   {
   }
   
   default void showAccountNotSelectedDialog()
   {
      
   }
   
   default void showOrderConditionsRemoveDialog()
   {
      
   }
   
   /**
    * Returns null by default, so callers must cope with a host that has no record.
    */
   default Record getRecordOrSnapshot()
   {
      return null;
   }
   
   /**
    * Returns null by default, meaning no launcher; callers must check before launching.
    */
   default ActivityResultLauncher<Intent> registerForActivityResult(final ActivityResultCallback<ActivityResult> callback)
   {
      return null;
   }
   
   default String localOrderId()
   {
      return "";
   }
}
