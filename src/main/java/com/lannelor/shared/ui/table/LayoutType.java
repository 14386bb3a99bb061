/*
 * Base for layout kinds identified by a string id. Each constructed instance registers itself in
 * the static ALL_TYPES map, so get(id) can find it by that id. Subclasses supply
 * createDefaultLayout. NULL is registered under the empty id and produces no layout.
 */
package com.lannelor.shared.ui.table;

import java.util.HashMap;
import java.util.Map;

import utils.S;

/**
 * Base implementation of LayoutType
 */
public abstract class LayoutType {
   public static enum LAYOUT_STYLE {
      ADVANCED_STYLE,
      /**
       * Only this constant reports configurable columns.
       */
      CONFIGURABLE_COLUMNS_STYLE {
         @Override
         public boolean containsConfigColumns() {
            return true;
         }
      };

      public boolean containsConfigColumns() {
         return false;
      }

      /**
       * No constant overrides this, so it is false for every style.
       */
      public boolean isOld() {
         return false;
      }
   }

   /**
    * Shared registry keyed by id and filled by the LayoutType constructor.
    */
   public static final Map ALL_TYPES = new HashMap();

   public final String m_id;
   public final boolean m_isImpactType;


   public abstract Layout createDefaultLayout(String id);

   public static final LayoutType NULL = new LayoutType("") {
      @Override
      public Layout createDefaultLayout(String id) {
         return null;
      }
   };

   public LayoutType(String id) {
      this(id, false);
   }

   public LayoutType(String id, boolean isImpactType) {
      m_id = id;
      m_isImpactType = isImpactType;

      // On a duplicate id the newer instance replaces the older one in the map and an error is
      // logged.
      if (ALL_TYPES.put(id, this) != null)
         S.err("Duplicate layout type id: " + id);
   }

   /**
    * Gets layout type from ID
    */
   public static LayoutType get(String id) {
      // Returns null for an id that was never registered.
      return (LayoutType) ALL_TYPES.get(id);
   }

   public String id() {
      return m_id;
   }

   public boolean isImpactType() {
      return m_isImpactType;
   }
}
