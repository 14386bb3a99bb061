/*
 * Immutable changelog entry that holds a single string resource id for a description, with value
 * equality so two entries with the same id are interchangeable in sets and maps.
 */
package com.lannelor.activity.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public final class DescriptionChangelogItem extends BaseChangelogItem
{
    public final int descriptionResId;

    public DescriptionChangelogItem(@StringRes int descriptionResId)
    {
        this.descriptionResId = descriptionResId;
    }

    public final int getDescriptionResId()
    {
        return descriptionResId;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "DescriptionChangelogItem(descriptionResId=" + this.descriptionResId + ')';
    }

    @Override
    public int hashCode()
    {
        return Integer.hashCode(this.descriptionResId);
    }

    /**
     * Only the resource id is compared, keeping equals consistent with hashCode.
     */
    @Override
    public boolean equals(@Nullable Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof DescriptionChangelogItem))
        {
            return false;
        }

        DescriptionChangelogItem item = (DescriptionChangelogItem) other;
        return (this.descriptionResId == item.descriptionResId);
    }
}
