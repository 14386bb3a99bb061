/*
 * Flattens a list of changelog groups into one RecyclerView list, where each group takes
 * groupSize() rows and the first row at the group's start offset is its header. getItemViewType,
 * getHeaderTitle and getItem each find a row's group by summing groupSize() from the start, so
 * they must agree with getItemCount. The chosen view type picks the holder, and onBindViewHolder
 * casts the row's item to the type that holder binds.
 */
package com.lannelor.activity.config

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import lang.CL
import utils.inflate

class ChangelogAdapter(val changelog: List<ChangelogGroup>) : RecyclerView.Adapter<ChangelogAdapter.BaseChangelogViewHolder>() {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_SETTING_ITEM = 1
        private const val VIEW_TYPE_ITEM = 2
    }

    /**
     * Checks for a header first, so getItem is only asked about non-header rows.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            isHeaderViewType(position) -> VIEW_TYPE_HEADER
            getItem(position) is SettingsChangelogItem -> VIEW_TYPE_SETTING_ITEM
            else -> VIEW_TYPE_ITEM
        }
    }

    /**
     * Running start offsets: with group sizes 3 and 2, headers sit at 0 and 3. A group of size 0
     * shares its offset with the next group, and this still returns true there.
     */
    fun isHeaderViewType(position: Int): Boolean {
        var headerPosition = 0
        changelog.forEach { group ->
            if (headerPosition == position) {
                return true
            }
            headerPosition += group.groupSize()
        }
        return false
    }

    /**
     * Any view type outside the three constants throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseChangelogViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> ChangelogHeaderViewHolder(parent)
            VIEW_TYPE_SETTING_ITEM -> ChangelogItemViewHolder(parent)
            VIEW_TYPE_ITEM -> ChangelogDescriptionViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    /**
     * Must match the offsets the lookup methods walk, or positions near the end throw in getItem
     * or getHeaderTitle.
     */
    override fun getItemCount(): Int {
        return changelog.sumOf { it.groupSize() }
    }

    /**
     * Each cast matches the type getItemViewType found for the same position.
     */
    override fun onBindViewHolder(holder: BaseChangelogViewHolder, position: Int) {
        when (holder) {
            is ChangelogHeaderViewHolder -> holder.bind(getHeaderTitle(position))
            is ChangelogItemViewHolder -> holder.bind(getItem(position) as SettingsChangelogItem)
            is ChangelogDescriptionViewHolder -> holder.bind(getItem(position) as DescriptionChangelogItem)
        }
    }

    /**
     * Skips groups whose groupSize() is 0, so when an empty group shares an offset with the next
     * group, the title of the non-empty group is used.
     */
    fun getHeaderTitle(position: Int): Int {
        var headerPosition = 0
        changelog.forEach { group ->
            val previousHeader = headerPosition
            val numSubItems = group.groupSize()
            headerPosition += numSubItems
            if (previousHeader == position && numSubItems != 0) {
                return group.title
            }
        }

        throw IllegalArgumentException("Item for $position does not exist.")
    }

    /**
     * With sizes 3 and 2, position 4 passes group one (offset 3) and falls in group two (offset
     * 5), giving index 4 - (3 + 1) = 0.
     */
    fun getItem(position: Int): BaseChangelogItem {
        var offset = 0

        changelog.forEach { group ->
            val previousOffset = offset
            offset += group.groupSize()
            if (position < offset) {
                // The +1 skips the header row at previousOffset. A header position that reached
                // here would give index -1.
                return group.items[position - (previousOffset + 1)]
            }
        }

        throw IllegalArgumentException("Item for $position does not exist.")
    }

    /**
     * Each subclass passes its own layout, which is inflated for the parent.
     */
    abstract class BaseChangelogViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) :
            RecyclerView.ViewHolder(parent.inflate(layoutRes))

    class ChangelogHeaderViewHolder(parent: ViewGroup) : BaseChangelogViewHolder(parent, R.layout.changelog_header_item) {

        /**
         * The layout root must be a TextView, or this cast throws.
         */
        fun bind(title: Int) {
            (itemView as TextView).text = L.getString(title)
        }
    }

    class ChangelogDescriptionViewHolder(parent: ViewGroup) : BaseChangelogViewHolder(parent, R.layout.changelog_description_item) {

        /**
         * The escaped dollar sign makes the tag argument a literal string, not a Kotlin template.
         * Tags are applied before HTML parsing in legacy mode.
         */
        fun bind(item: DescriptionChangelogItem) {
            (itemView as TextView).text = Html.fromHtml(CL.applyWhiteLabeledTags(L.getString(item.descriptionResId), "\${mobileTws}"), Html.FROM_HTML_MODE_LEGACY)
        }
    }

    class ChangelogItemViewHolder(parent: ViewGroup) : BaseChangelogViewHolder(parent, R.layout.changelog_item) {

        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        val oldTitleView: TextView = itemView.findViewById(R.id.setting_old_title)
        val newTitleView: TextView = itemView.findViewById(R.id.new_title)
        val renamedBadge: TextView = itemView.findViewById(R.id.renamed_badge)
        val movedBadge: TextView = itemView.findViewById(R.id.moved_badge)
        val movedBadgeSingle: TextView = itemView.findViewById(R.id.moved_badge_single)
        val removedBadge: TextView = itemView.findViewById(R.id.removed_badge)
        val addedBadge: TextView = itemView.findViewById(R.id.added_badge)
        val oldMark: View = itemView.findViewById(R.id.old_mark)
        val newMark: View = itemView.findViewById(R.id.new_mark)
        val arrow: View = itemView.findViewById(R.id.arrow)
        val descriptionTextView: LinkTextView = itemView.findViewById(R.id.description)

        /**
         * The resource string is formatted with this value, and bind later uses its middle
         * character as the slot for an icon.
         */
        val ICON_PLACEHOLDER = " X "
        fun bind(item: SettingsChangelogItem) {
            // Holders are recycled, so every branch sets visibility both ways instead of relying
            // on the layout defaults.
            if (item.titlePlainText != null) {
                oldTitleView.text = item.titlePlainText.text
                oldTitleView.visibility = VISIBLE
                oldMark.visibility = VISIBLE
            } else {
                oldTitleView.visibility = GONE
                oldMark.visibility = GONE
            }

            if (item.description != null) {
                val spannedDescriptionText = Html.fromHtml(L.getString(item.description, ICON_PLACEHOLDER), Html.FROM_HTML_MODE_LEGACY)
                val descriptionText = SpannableStringBuilder(spannedDescriptionText)
                // If the placeholder is missing or the drawable cannot load, the text keeps no
                // icon.
                if (spannedDescriptionText.contains(ICON_PLACEHOLDER)) {
                    val dsd = AppCompatResources.getDrawable(descriptionTextView.context, R.drawable.more_vert)
                    if (dsd != null) {
                        dsd.setTint(BaseUIUtil.getColorFromTheme(descriptionTextView.context, R.attr.fg_tertiary))

                        // The icon is 3/4 of the text size high, with width scaled to keep its
                        // aspect ratio. With an intrinsic size of 24 wide by 48 high, ratio is 2,
                        // so textSize 40 gives bounds 15 wide by 30 high.
                        val ratio = dsd.intrinsicHeight.toFloat() / dsd.intrinsicWidth.toFloat()
                        val underlineReservedWidthSpace: Float = descriptionTextView.textSize * 3 / 4
                        dsd.setBounds(0, 0, (underlineReservedWidthSpace / ratio).toInt(), underlineReservedWidthSpace.toInt())
                    }
                    val indexOfIcon = spannedDescriptionText.indexOf(ICON_PLACEHOLDER)
                    if (dsd != null) {
                        // Covers only the middle character of the placeholder, so the spaces on
                        // each side stay as padding. The index is from the parsed text, which the
                        // builder copies, so the offsets line up.
                        descriptionText.setSpan(ImageSpan(dsd, ImageSpan.ALIGN_BASELINE),
                                indexOfIcon + 1, indexOfIcon + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                descriptionTextView.text = descriptionText
                descriptionTextView.visibility = VISIBLE
                // The link action opens the browser with the item's SSO action through the
                // authenticator.
                if (item.descriptionLinkInfo != null) {
                    descriptionTextView.linkClickUrlCallback({
                        AssoAuthenticator.openBrowser(descriptionTextView.context, item.descriptionLinkInfo.ssoAction)
                        true
                    }, true)
                }
            } else {
                descriptionTextView.visibility = GONE
            }

            if (item.title != null) {
                newTitleView.text = item.title.text
                newTitleView.visibility = VISIBLE
                newMark.visibility = VISIBLE
            } else {
                newTitleView.visibility = GONE
                newMark.visibility = GONE
            }

            // Each badge follows its own flag, so several can show at once.
            renamedBadge.visibility = if (item.isUpdated) VISIBLE else GONE
            removedBadge.visibility = if (item.isRemoved) VISIBLE else GONE
            addedBadge.visibility = if (item.isNew) VISIBLE else GONE
            // The moved badge has two forms, picked by whether an old title is shown.
            movedBadge.visibility = if (item.isMoved && item.titlePlainText != null) VISIBLE else GONE
            movedBadgeSingle.visibility = if (item.isMoved && item.titlePlainText == null) VISIBLE else GONE
            // Hide arrow if one of the titles does not exist
            arrow.visibility = if (item.titlePlainText != null && item.title != null) VISIBLE else GONE
        }
    }
}
