/*
 * Decides which web sections of one contract-details section to show for a record. The saved
 * comma-separated tag list for that section is used if one exists; otherwise every widget tag
 * configured for the section in the JSON descriptor file is used. That list is then filtered to
 * the tags the record itself offers, keeping the saved order, and "profile" is appended for crypto
 * records. The string variant joins the result with commas, and the web-section editor reuses the
 * configured-section and saved-tag lookups.
 */
@file:JvmName("ContractDetails4SectionHelper")

package com.lannelor.activity.contractdetails4

import com.lannelor.shared.persistent.UserPersistentStorage

import contract.SecType

import control.Record

import org.json.JSONException
import org.json.JSONObject

import melneno.WebAppDescriptorsMetaData

fun visibleWebSectionsAndParamsForCD4SectionStr(record: Record, sectionId: String): String {
    var result = ""
    visibleWebSectionsAndParamsForCD4Section(record, sectionId).forEach {
        result += "$it,"
    }
    // Drops the trailing comma left by the loop, so ["a","b"] gives "a,b" rather than "a,b,". An
    // empty list leaves "" unchanged.
    if (result.length > 1 && result.endsWith(',')) {
        result = result.substring(0, result.length - 1)
    }
    return result
}

fun savedWebAppSectionsForCD4(sectionId: String?): List<String> {
    val pref = UserPersistentStorage.storageInstance()?.quoteDetailsWebSections(sectionId)
    // A null result, from missing storage or nothing saved, falls back to all configured tags. A
    // saved empty string splits into [""], which matches no section the record offers.
    return pref?.split(",") ?: allPossibleWebAppSectionTagsForCD4(sectionId)
}

fun allPossibleWebAppSectionsForCD4(sectionId: String?): List<WebAppSection> {
    val result = mutableListOf<WebAppSection>()

    // Any missing key or malformed JSON stops parsing and returns only the widgets collected so
    // far, which may be none.
    try {
        val cd4TabConfiguration = WebAppDescriptorsMetaData.QD_SECTIONS.readFile()
        val json = JSONObject(cd4TabConfiguration)
        val tabsArray = json.getJSONArray("tabs")
        val tabsCount = tabsArray.length()
        for (i in 0 until tabsCount) {
            val section = tabsArray.getJSONObject(i)
            val id = section.getString("id")
            // Tabs with a different id are skipped. If two tabs share the id, the widgets of both
            // are appended in file order.
            if (id == sectionId) {
                val widgetsArray = section.getJSONArray("widgets")
                val widgetsCount = widgetsArray.length()
                for (j in 0 until widgetsCount) {
                    val widget = widgetsArray.getJSONObject(j)
                    result.add(WebAppSection(widget.getString("caption"), widget.getString("tag")))
                }
            }
        }
    } catch (_: JSONException) {
        //ignore
    }

    return result
}

fun allPossibleWebAppSectionTagsForCD4(sectionId: String?): List<String> {
    return allPossibleWebAppSectionsForCD4(sectionId).map { it.tag }
}

fun visibleWebSectionsAndParamsForCD4Section(record: Record, sectionId: String): List<String> {
    val availableSections = allWebSectionsAndParamsForCD4Section(record, sectionId)
    val possibleSections = savedWebAppSectionsForCD4(sectionId)

    val sections = mutableListOf<String>()
    // The result follows the saved order, not the record's order. Saved tags the record does not
    // offer are dropped.
    possibleSections.forEach {
        if (availableSections.contains(it)) {
            sections.add(it)
        }
    }

    // For crypto records, "profile" is added at the end even if the record does not list it or the
    // user unchecked it.
    if (!sections.contains("profile") && SecType.isCrypto(record.secTypeObj())) {
        sections.add("profile")
    }

    return sections
}

fun allWebSectionsAndParamsForCD4Section(record: Record, sectionId: String): List<String> {
    // The record's entry for this section is a comma-separated tag string. A missing map or
    // missing key yields an empty list, which hides every section except a forced "profile".
    return (record.webSectionsAndParamsCD4()?.get(sectionId) as String?)?.split(",") ?: listOf<String>()
}
