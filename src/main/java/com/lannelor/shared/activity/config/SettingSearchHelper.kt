/*
 * Filters searchable settings by a free-text query. searchPatternInSettings splits the query on
 * spaces and keeps a setting when any word occurs, case-insensitively, in any of its searchable
 * texts. Each substring test goes through knuthMorrisPrattSearch, which first builds a table with
 * knuthMorrisPrattShift. Results keep the order of m_searchableSettings.
 */
package com.lannelor.shared.activity.config

import java.util.Locale

class SettingSearchHelper(@JvmField val m_searchableSettings : List<ISearchableSetting>) {

    fun searchPatternInSettings(pattern: String) : List<ISearchableSetting> {
        val foundSettings = mutableListOf<ISearchableSetting>()
        // Consecutive spaces give empty words, which the length check skips, so
        // knuthMorrisPrattShift only receives non-empty patterns, as its shift[0] write requires.
        val words = pattern.split(" ")

        // Each setting is added at most once, on its first matching word
        settings@ for (setting in m_searchableSettings) {
            for (searchableText in setting.searchableText()) {
                for (word in words) {
                    if (word.length > 0) {
                        val match = knuthMorrisPrattSearch(
                            word.lowercase(Locale.ROOT),
                            searchableText.lowercase(Locale.ROOT)
                        )
                        if (match > -1) {
                            foundSettings.add(setting)
                            continue@settings
                        }
                    }
                }
            }
        }

        return foundSettings
    }

    /**
     * Returns the first index of pattern in searchText, or -1; e.g. "ab" in "aab" fails at i=0
     * after one match, advances by shift[0]=1, then matches at 1.
     */
    fun knuthMorrisPrattSearch(pattern: String, searchText: String): Int {
        var patternLength = pattern.length
        var textLength = searchText.length

        var shift = knuthMorrisPrattShift(pattern)

        var i = 0
        var j = 0
        while (i+patternLength <= textLength) {
            while (searchText[i+j] == pattern[j]) {
                j++;
                if (j >= patternLength) {
                    return i;
                }
            }
            // With j characters matched, shift[j-1] is how far i may advance; the remaining
            // j-shift characters are known to match, so comparison resumes there.
            if (j > 0) {
                var shiftOffset = shift[j - 1];
                i += shiftOffset;
                j = Math.max(j - shiftOffset, 0);
            } else {
                i += 1
                j = 0
            }
        }

        return -1;
    }

    /**
     * Entry k is the advance after k+1 matched characters; "aab" gives [1,1,3].
     */
    fun knuthMorrisPrattShift(pattern: String): IntArray {
        var m = pattern.length
        val shift = IntArray(m) { 0 }
        shift[0] = 1

        var i = 1
        var j = 0
        while (i + j < m) {
           if (pattern[i+j] == pattern[j]) {
               shift[i+j] = i
               j++
           } else {
               if (j == 0) {
                   shift[i] = i+1
               }
               if (j > 0) {
                   var shiftOffset = shift[j - 1];
                   i += shiftOffset;
                   j = Math.max(j - shiftOffset, 0);
               } else {
                   j = 0
                   i += 1
               }
           }
        }

        return shift
    }

    interface ISearchableSetting {
        fun title() : String
        fun description() : String
        fun screenToOpen(): SettingScreen
        fun searchableText(): List<String>
    }
}
