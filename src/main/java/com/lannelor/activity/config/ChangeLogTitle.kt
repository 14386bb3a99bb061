/*
 * Base type for a change-log title whose text subclasses provide.
 */
package com.lannelor.activity.config

abstract class ChangeLogTitle {
    abstract val text: String
}
