/*
 * Saves the user's sections, with a selected flag for each, along with the expanded section ids
 * and expanded partition ids, as one string. encode() writes three groups joined by
 * SECTION_SEPARATOR: sections as id, SELECTED_SECTION_SEPARATOR and an encoded boolean; then
 * expanded sections; then partitions, with the items in each group joined by SEPARATOR. decode()
 * parses the groups by position, maps ids between local and web forms, drops sections that are not
 * allowed, and then runs includeNewSectionsIfNeeded() so allowed sections missing from the string
 * get their default flag. The maps and sets are insertion-ordered so the section order the user
 * chose survives a round trip.
 */
package com.lannelor.shared.persistent;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import messages.tags.FixTag;

import persistent.IDecodable;
import persistent.IEncodable;

import utils.S;

/**
 * Storage of section ids with their selection state, plus expanded sections and partitions.
 * Contains only local section id's
 */
public class CdSectionIdsStorage implements IEncodable, IDecodable {
  public static final String SEPARATOR = FixUtils.FLD_SEP;
  public static final String SECTION_SEPARATOR = FixUtils.GRP_SEP; // To group a list of tables selected
  public static final String SELECTED_SECTION_SEPARATOR = new String(new char[]{(char)0x1F}); 

  /**
   * Keys are CdSectionWrapperId and values are Boolean selection flags, in display order.
   */
  public Map m_orderedSectionsList;
  public LinkedHashSet<String> m_sectionsExpanded;
  public LinkedHashSet<String> m_partitionsExpanded;

  /**
   * Returns a copy, so callers cannot change the stored set through it.
   */
  public LinkedHashSet<String> sectionsExpanded() {
    return new LinkedHashSet<>(m_sectionsExpanded);
  }

  public LinkedHashSet<String> partitionsExpanded() {
    return new LinkedHashSet<>(m_partitionsExpanded);
  }

  public void sectionsList(Map sections) {
    m_orderedSectionsList = new LinkedHashMap<>(sections);
  }

  public void sectionsExpanded(LinkedHashSet<String> sections) {
    m_sectionsExpanded = new LinkedHashSet<>(sections);
  }

  public void partitionsExpanded(LinkedHashSet<String> partitions) {
    m_partitionsExpanded = new LinkedHashSet<>(partitions);
  }

  public CdSectionIdsStorage() {
    m_orderedSectionsList = new LinkedHashMap();
    m_sectionsExpanded = new LinkedHashSet<>();
    m_partitionsExpanded = new LinkedHashSet<>();
  }

  @Override
  public void decode(String str) {
    LinkedHashSet<String> sectionsExpanded = new LinkedHashSet<>();
    LinkedHashSet<String> partitionsExpanded = new LinkedHashSet<>();
    LinkedHashMap sectionsList = new LinkedHashMap();

    if (str != null) {
      // String.split drops trailing empty strings, so when both expanded groups are empty, only
      // group 0 is left and the loops below see fewer than three groups.
      String[] groups = str.split(SECTION_SEPARATOR);
      for (int i = 0; i < groups.length; ++i) {
        String[] sections = groups[i].split(SEPARATOR);
        for (String sectionIdWithStatus : sections) {
          if (BaseUtils.isNull(sectionIdWithStatus)) {
            continue;
          }
          // The group index decides how an item is read: 0 holds sections, 1 holds expanded
          // sections, 2 holds partitions, and any later group is ignored.
          switch (i) {
            case 0 : // section id + section selection state
              String sectionIdEncoded = null;
              String selectionStateEncoded = null;
              String[] sectionParse = sectionIdWithStatus.split(SELECTED_SECTION_SEPARATOR);
              // With no selection part, selectionStateEncoded stays null, and addSectionToMap()
              // then marks the section as selected.
              if (sectionParse.length > 0) {
                sectionIdEncoded = sectionParse[0];
              }
              if (sectionParse.length > 1) {
                selectionStateEncoded = sectionParse[1];
              }

              CdSectionWrapperId wsId = CdSectionWrapperId.byId(sectionIdEncoded);
              Set<String> nativeSections = CdSectionWrapperId.nativeToWebSections(wsId);
              // A known local id is expanded through its web sections back to local ids. If
              // nothing resolves, the id itself is kept; an id that is not local is treated as a
              // web id and mapped to local sections.
              if (wsId != null) {
                Set<CdSectionWrapperId> wSections = CdSectionWrapperId.resolveSectionIds(nativeSections);
                if (wSections.size() > 0) {
                  for (CdSectionWrapperId s : wSections) {
                    addSectionToMap(sectionsList, s, selectionStateEncoded);
                  }
                }
                else {
                  addSectionToMap(sectionsList, sectionIdEncoded, selectionStateEncoded);
                }
              }
              else {
                Set<CdSectionWrapperId> rSections = CdSectionWrapperId.webToNativeSection(sectionIdEncoded);
                if (rSections != null) {
                  for (CdSectionWrapperId localSection : rSections) {
                    addSectionToMap(sectionsList, localSection, selectionStateEncoded);
                  }
                }
              }
              break;

            case 1 : // expanded
              sectionsExpanded.add(sectionIdWithStatus);
              break;

            case 2 : // partitions
              partitionsExpanded.add(sectionIdWithStatus);
              break;

            default :
              break;
          }
        }
      }
    }
    else {
      // With no stored string, only the market data section starts expanded, and the section list
      // is filled with defaults below.
      sectionsExpanded.add(CdSectionWrapperId.MKT_DATA.id());
    }
    // Only the three new collections are assigned, at the end, so the object always holds one
    // consistent decoded state.
    m_orderedSectionsList = includeNewSectionsIfNeeded(sectionsList);
    m_sectionsExpanded = sectionsExpanded;
    m_partitionsExpanded = partitionsExpanded;
  }

  public final void addSectionToMap(Map sectionsList, String wsId, String selectionState) {
    addSectionToMap(sectionsList, CdSectionWrapperId.byId(wsId), selectionState);
  }

  /**
   * Null or disallowed ids are dropped silently, so they vanish on the next encode(). A repeated
   * id keeps its first position but takes the last flag given.
   */
  public final void addSectionToMap(Map sectionsList, CdSectionWrapperId wsId, String selectionState) {
    if (wsId != null && wsId.isSectionAllowed()) {
      sectionsList.put(wsId, BaseUtils.isNotNull(selectionState) ? FixTag.fromFixEncodable(selectionState) : true); 
    }
  }

  /**
   * Compares given section list against current ALLOWED sections
   * Returns updated map if new sections with default status
   */
  public static Map includeNewSectionsIfNeeded(Map sectionList) {
    // The input map is not modified; a new ordered map is built and returned.
    Map updatedList = new LinkedHashMap();
    CdSectionWrapperId lasthot = CdSectionWrapperId.byId(CdSectionWrapperId.localIdForR2Section("lasthot"));
    // A missing "lasthot" section is put at the very front with its default flag; if it is already
    // present, it keeps its stored position.
    if (lasthot != null && !sectionList.containsKey(lasthot)) {
      updatedList.put(lasthot, lasthot.selectedByDefault());
    }
    // When ORDERS is absent, it is placed right after POSITION with its default flag. If POSITION
    // is also absent, ORDERS can still be added at the end by the loop below.
    if(!sectionList.keySet().contains(CdSectionWrapperId.ORDERS)) {
    	for(CdSectionWrapperId wrapperId : (Set<CdSectionWrapperId>)sectionList.keySet()) {
    		updatedList.put(wrapperId, (Boolean)sectionList.get(wrapperId));
     		if (wrapperId.equals(CdSectionWrapperId.POSITION)) {
     			updatedList.put(CdSectionWrapperId.ORDERS, CdSectionWrapperId.ORDERS.selectedByDefault());
       }
     }
    }else {
    	updatedList.putAll(sectionList);
    }
    // Any allowed section still missing is added at the end with its default selection and logged.
    for (CdSectionWrapperId newS : (Set<CdSectionWrapperId>)CdSectionWrapperId.allAllowedValues().keySet()) {
      if (!updatedList.keySet().contains(newS)) {
        updatedList.put(newS, newS.selectedByDefault());
        S.log(String.format("CdSectionIdsStorage.includeNewSectionsIfNeeded: added new \"%s\" checked %s by default.",
            newS, newS.selectedByDefault() ? "ON" : "OFF"), true);
      }
    }

    return updatedList;
  }

  @Override
  public String encode() {
    StringBuilder sb = new StringBuilder();
    // For example, sections {A: true}, expanded {X, Y} and no partitions encode as A, the
    // selection separator and the encoded true, then the group separator, "X", the separator and
    // "Y", then a final group separator.
    for (Object section : m_orderedSectionsList.keySet()) {
      CdSectionWrapperId wId = (CdSectionWrapperId)section;
      if (sb.length() > 0) {
        sb.append(SEPARATOR);
      }
      Boolean isSelected = (Boolean)m_orderedSectionsList.get(wId);
      sb.append(wId.id());
      sb.append(SELECTED_SECTION_SEPARATOR);
      sb.append(FixTag.toFixEncodable(isSelected));
    }

    sb.append(SECTION_SEPARATOR);
    int initPos = sb.length();
    Iterator<String> sectionsExpandedIterator = m_sectionsExpanded.iterator();
    while (sectionsExpandedIterator.hasNext()) {
      if (sb.length() > initPos) {
        sb.append(SEPARATOR);
      }
      sb.append(sectionsExpandedIterator.next());
    }

    sb.append(SECTION_SEPARATOR);
    initPos = sb.length();
    int maxPartitionsStored = 50; // only the last 50 expanded partitions are stored
    // With 53 stored partitions the offset is 3, so the first three in insertion order are skipped
    // and the 50 most recently added are written.
    int offset = Math.max(0, m_partitionsExpanded.size() - maxPartitionsStored);
    Iterator<String> partitionsExpandedIterator = m_partitionsExpanded.iterator();
    while (partitionsExpandedIterator.hasNext()) {
      String section = partitionsExpandedIterator.next();
      if (offset > 0) {
        offset--;
        continue; // Store just the last 50 partitions
      }
      if (sb.length() > initPos) {
        sb.append(SEPARATOR);
      }
      sb.append(section);
    }

    return sb.toString();
  }

  /**
   * Returns the live map rather than a copy, so changes made by callers are encoded on the next
   * save.
   */
  public Map orderedSectionsList() {
    return m_orderedSectionsList;
  }
}
