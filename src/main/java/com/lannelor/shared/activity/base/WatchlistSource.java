/*
 * Lists four watchlist sources, each tied to a fixed string key, with lookup from key to constant.
 */
package com.lannelor.shared.activity.base;

import com.connection.util.BaseUtils;

public enum WatchlistSource {
   PAPER_CONFIG("local_paper"), PAPER_CLOUD("cloud_paper"), LIVE_CONFIG("local_prod"), LIVE_CLOUD("cloud_prod");

   private final String m_name;

   WatchlistSource(String name) {
      m_name = name;
   }

   /**
    * Returns the constant whose key matches name, or null when none does.
    */
   public static WatchlistSource get(String name) {
      for (WatchlistSource source : values()) {
         if(BaseUtils.equals(name, source.m_name)) {
            return source;
         }
      }

      return null;
   }

   /**
    * Shows the constant name, not the string key; use getName for the key.
    */
   public String toString() {
      return "WatchlistSource:" + name();
   }

   public String getName() {
      return m_name;
   }
}
