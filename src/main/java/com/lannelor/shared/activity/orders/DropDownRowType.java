/*
 * Lists the special rows a drop-down can hold, each pairing a numeric id with a display string
 * taken from an order-type, time-in-force or decision-maker token; getByDisplayName turns a row's
 * visible text back into its constant.
 */
package com.lannelor.shared.activity.orders;

import com.connection.util.BaseUtils;

import orders.OrderTypeToken;
import orders.TimeInForceToken;

enum DropDownRowType
{
   NORMAL(0, ""), 
   IBOT_KEY(1, OrderTypeToken.IBOT.displayName()), 
   TIF_ORTH(2, TimeInForceToken.ORTH.displayName()), 
   EDIT_PRESET(3, OrderTypeToken.EDIT_PRESET.displayName()), 
   DECISION_MAKER(4, OrderParamDecisionMakers.FAKE_CHANGE_DEFAULT_DM.displayName()),
   MIDPRICE(5, OrderTypeToken.MIDPRICE.displayName()),
   TIF_USE_ALGO(6, TimeInForceToken.USE_ALGO.displayName()),
   ORDER_TYPE_IBALGO(7, OrderTypeToken.FAKE_BASIC_ALGO_SWITCH.displayName());
   
   /**
    * Scans values() in declaration order and returns the first constant whose display string
    * equals the argument; any text that matches no constant falls back to NORMAL.
    */
   public static DropDownRowType getByDisplayName(final String displayName)
   {
      for(DropDownRowType rowType: values())
      {
         if(BaseUtils.equals(rowType.displayString(), displayName) == true)
         {
            return rowType;
         }
      }
      
      return NORMAL; 
   }
   
   private final int m_id;
   private final String m_displayString;
   
   private DropDownRowType(int id, String displayString)
   {
       m_id = id;
       m_displayString = displayString;
    }
   
   public String displayString()
   {
      return m_displayString; 
   }
   
   public int id()
   {
      return m_id; 
   }
}
