/*
 * Renders one scanner list row and picks its look from the ScannerRow type. A plain entry (type 0)
 * shows the scanner name in the primary color with a scanner or cloud icon. Headers (types 1 and
 * 2) show accent-colored text in the auxiliary text view, and loading or no-data rows (types 3 and
 * 4) show centered secondary text. Theme colors, drawables and the maximum text width are resolved
 * once in the constructor, so update only toggles visibility, colors and text on each bind.
 */
package com.lannelor.shared.activity.scanners;

import amc.table.BaseTableRow;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.IColumnTextExtractor;
import com.lannelor.shared.ui.table.TextColumnViewHolder;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

public class ScannerColumnViewHolder extends ViewHolder {

    public final TextColumnViewHolder m_dataHolder;
    public final TextColumnViewHolder m_auxHolder;
    public final View m_separator;
    public final ImageView m_picture;
    public final ImageView m_infoPicto;

    public final int m_colorAccent;
    public final int m_colorPrimary;
    public final int m_colorSecondary;
    public final int max_width;

    public Drawable m_cloud_picture;
    public Drawable m_scanner_picture;
    public final IColumnTextExtractor        m_extractor;

    public ScannerColumnViewHolder(View view, IColumnTextExtractor extractor , int width) {
        super(view);
        DisplayMetrics dm       = BaseUIUtil.getDisplayDimension(view.getContext());
        // Pixel limit for the row text: the width percentage of the screen width, doubled. For
        // example, a 1080-pixel-wide screen with width 90 gives (1080*90/100)*2 = 1944. The
        // integer division happens before the doubling.
        max_width =  (dm.widthPixels * width/100) * 2;
        m_extractor = extractor;

        // Both text holders return null from getText, because update sets their text directly from
        // the extractor instead.
        m_dataHolder = new TextColumnViewHolder(view, R.id.row_text) {
            @Override
            public String getText(BaseTableRow r) {
                return null;
            }
        };

        m_auxHolder = new TextColumnViewHolder(view, R.id.auxiliary_row_text) {
            @Override
            public String getText(BaseTableRow r) {
                return null;
            }
        };
        m_picture = (ImageView)view.findViewById(R.id.picto);
        m_infoPicto = (ImageView)view.findViewById(R.id.info);



        m_colorAccent       = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.colorAccent);
        m_colorPrimary      = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.primary_text);
        m_colorSecondary    = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.secondary_text);

        m_cloud_picture = L.getDrawable(R.drawable.cloud_checked_icon);
        m_scanner_picture = L.getDrawable(R.drawable.ic_scanner);
        m_separator = view.findViewById(R.id.separator);
    }

    @Override
    public void     update(BaseTableRow row) {
        // The cast assumes the table holds only ScannerRow instances, as ScannersListLogic builds
        // them.
        ScannerRow sr   = (ScannerRow)row;

        TextColumnViewHolder mainColumnView = m_dataHolder;
        // The data view is made visible on every bind, since a header bound earlier to this view
        // may have hidden it.
        mainColumnView.textView().setVisibility(View.VISIBLE);

        String text =  getText(row);
        // Restores the holder's base text size on each bind, because the view may be reused from
        // another row.
        mainColumnView.textView().getPaint().setTextSize(mainColumnView.textSize());
        // The separator is hidden by default, and only the cloud header turns it back on.
        m_separator.setVisibility(View.GONE);
        // Each branch sets the auxiliary view's visibility, because a reused view may still carry
        // the state of another row type.
        switch (sr.type()){
            // scanner entry
            case 0: {
                m_auxHolder.textView().setVisibility(View.GONE);
                m_dataHolder.textView().setTextColor(m_colorPrimary);
                m_dataHolder.textView().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            }

            // cloud scanners header is preceded by a separator
            case 2: {
                // There is no break here, so this case falls through into the header handling
                // below; the cloud header differs from the device header only by the visible
                // separator.
                m_separator.setVisibility(View.VISIBLE);
            }
            case 1: {

                m_auxHolder.textView().setVisibility(View.VISIBLE);
                m_dataHolder.textView().setVisibility(View.GONE);
                m_auxHolder.textView().setTextColor(m_colorAccent);

                m_auxHolder.textView().setText(text);
                m_auxHolder.textView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;

            }

            // loading / no data
            case 3:
            case 4: {
                m_auxHolder.textView().setVisibility(View.GONE);
                m_dataHolder.textView().setTextColor(m_colorSecondary);
                m_dataHolder.textView().setGravity(Gravity.CENTER);
                break;
            }

            default:
                break;
        }

        // adjustText receives the pixel limit computed in the constructor. The text is then set on
        // the data view for every type, even when that view is hidden for headers.
        BaseUIUtil.adjustText(m_dataHolder.textView(), text, max_width);

        m_dataHolder.textView().setText(text);

        // Auxiliary rows (every type except 0, per ScannerRow's constructor) carry no icon.
        // Entries show the cloud drawable when their scanner comes from the cloud, and the scanner
        // drawable otherwise.
        if (row.auxiliary()) {
            m_picture.setVisibility(View.GONE);
        } else {
            m_picture.setVisibility(View.VISIBLE);
            Drawable d = ((ScannerRow) row).isFromCloud() ? m_cloud_picture : m_scanner_picture;
            m_picture.setImageDrawable(d);
        }

        // The info icon is never shown in this list.
        m_infoPicto.setVisibility(View.GONE);
    }

    /**
     * Delegates to the extractor passed in by ScannerColumn; for the scanners list, that extractor
     * returns ScannerRow.text().
     */
    private String getText(BaseTableRow row) {
        return m_extractor.getText(row);
    }

}
