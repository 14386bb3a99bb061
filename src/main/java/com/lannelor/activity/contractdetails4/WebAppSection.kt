/*
 * Immutable value that pairs a section name with a tag.
 */
package com.lannelor.activity.contractdetails4

data class WebAppSection(val name: String, val tag: String)
