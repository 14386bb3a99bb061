/*
 * Parses an account details JSON payload into named sections, each holding visible and hidden
 * entries. The model's fromJson walks the sections array and builds every entry through
 * Entry.fromJson. Each entry is stamped with the payload's top-level base currency. Items that are
 * not objects are skipped instead of failing the whole parse, while a missing sections array
 * yields null.
 */
package com.lannelor.impact.account.details

import account.AccountAnnotateData
import org.json.JSONObject

class AccountDetailsDataModel(val sections: List<Section>) {

    data class Entry(val name: String, val value: String, val styles: List<String>?, val baseCurrency: String?, val complianceAnnotate: AccountAnnotateData?) {
        companion object {
            /**
             * Returns null only for a null object. A missing name or value becomes an empty string
             * through optString. The base currency comes from the caller, not from this object.
             */
            fun fromJson(json: JSONObject?, baseCurrency: String?): Entry? {
                if (json == null) {
                    return null
                }
                val name = json.optString("name")
                val value = json.optString("value")
                val styles = json.optJSONArray("style")
                val complianceAnnotateJson = json.optJSONObject("complianceAnnotate")
                // The annotate object is turned back into a string for the factory, and null is
                // passed when the key is absent.
                val complianceAnnotateData = AccountAnnotateData.createFromJsonString(complianceAnnotateJson?.toString(), null)

                // stylesList stays null, not empty, when the key is missing, so absent and empty
                // can be told apart: "style": [] gives an empty list.
                val stylesList = if (styles != null) ArrayList<String>() else null
                styles?.let {
                    for (i in 0 until it.length()) {
                        stylesList?.add(it.getString(i))
                    }
                }

                return Entry(name, value, stylesList, baseCurrency, complianceAnnotateData)
            }
        }
    }

    data class Section(val name: String, val entries: List<Entry>, val hiddenEntries: List<Entry>)

    companion object {
        fun fromJson(json: JSONObject): AccountDetailsDataModel? {

            val sectionsJson = json.optJSONArray("sections")
            // optString gives an empty string when baseCurrency is missing, so entries then carry
            // an empty currency rather than null.
            val baseCurrency = json.optString("baseCurrency")
            return sectionsJson?.let { sections ->
                val result = ArrayList<Section>()
                for (i in 0 until sections.length()) {
                    // optJSONObject returns null for items that are not objects, so they are
                    // dropped: sections [{...}, 5] yields one Section.
                    val section = sections.optJSONObject(i)
                    section?.let {
                        val sectionName = section.optString("name")
                        val entries = ArrayList<Entry>()
                        val entriesJson = section.optJSONArray("entries")
                        entriesJson?.let {
                            for (j in 0 until entriesJson.length()) {
                                val entry = entriesJson.optJSONObject(j)
                                val parsedEntry = Entry.fromJson(entry, baseCurrency)
                                parsedEntry?.let {
                                    entries.add(parsedEntry)
                                }
                            }
                        }

                        // Hidden entries are parsed the same way as visible ones but kept
                        // separate. The list is empty when the key is absent.
                        val hiddenEntries = ArrayList<Entry>()
                        val hiddenEntriesJson = section.optJSONArray("hiddenEntries")
                        hiddenEntriesJson?.let {
                            for (j in 0 until hiddenEntriesJson.length()) {
                                val entry = hiddenEntriesJson.optJSONObject(j)
                                val parsedEntry = Entry.fromJson(entry, baseCurrency)
                                parsedEntry?.let {
                                    hiddenEntries.add(parsedEntry)
                                }
                            }
                        }

                        result.add(Section(sectionName, entries, hiddenEntries))
                    }
                }
                // An empty sections array still yields a model with no sections rather than null.
                AccountDetailsDataModel(result)
            }
        }
    }
}
