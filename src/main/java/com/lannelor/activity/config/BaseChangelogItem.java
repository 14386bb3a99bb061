/*
 * Abstract base class with no members; subclasses inherit only the type.
 */
package com.lannelor.activity.config;

public abstract class BaseChangelogItem {
}
