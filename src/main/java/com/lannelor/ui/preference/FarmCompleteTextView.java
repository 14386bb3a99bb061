/*
 * Provides an auto-complete text field whose dropdown lists build farms and puts a farm's connect
 * string into the field when one is picked. At construction, init builds the farm list for the
 * current build type and wraps it in FarmAdapter. The adapter's FarmFilter keeps farms whose
 * connect string or display name contains the typed text, ignoring case. publishResults then swaps
 * the adapter's visible list, which getCount, getItem and getView read. Clicking the field opens
 * the dropdown if it is closed.
 */
package com.lannelor.ui.preference;

import static com.connection.connect.BaseConnectLogic.DAILY_BUILD_FARMS;
import static com.connection.connect.BaseConnectLogic.DEVEL_BUILD_FARMS;
import static com.connection.connect.BaseConnectLogic.PROD_BUILD_FARMS;
import static com.connection.util.BaseUtils.isNull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.lannelor.shared.persistent.Config;
import com.connection.connect.BaseConnectLogic.FarmInfo;

import java.util.ArrayList;
import java.util.List;

import utils.BaseDeviceInfo;

public class FarmCompleteTextView extends AppCompatAutoCompleteTextView {

    public FarmCompleteTextView(final Context context) {
        super(context);
        init();
    }

    public FarmCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FarmCompleteTextView(
            final Context context,
            final AttributeSet attrs,
            final int styleId
    ) {
        super(context, attrs, styleId);
        init();
    }

    /**
     * Every constructor calls this. The list is copied from PROD_BUILD_FARMS, so the addAll calls
     * grow only this copy and never the shared constant. Production farms always come first. A
     * development version or dev config then adds daily and devel farms. A daily-or-dev build
     * alone adds only daily farms, and any other build shows production farms only.
     */
    public void init() {
        final List<FarmInfo> allFarms = new ArrayList<>(PROD_BUILD_FARMS);
        if (BaseDeviceInfo.instance().isDevelopmentVersion() || Config.INSTANCE.devBuild()) {
            allFarms.addAll(DAILY_BUILD_FARMS);
            allFarms.addAll(DEVEL_BUILD_FARMS);
        } else if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
            allFarms.addAll(DAILY_BUILD_FARMS);
        }

        // The root of simple_list_item_1 is a TextView, which getView requires.
        setAdapter(new FarmAdapter(getContext(), android.R.layout.simple_list_item_1, allFarms));
        setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            final AdapterView<?> adapterView,
                            final View view,
                            final int position,
                            final long id
                    ) {
                        // The row shows the display name, but the field's text becomes the connect
                        // string.
                        FarmInfo item = (FarmInfo) adapterView.getAdapter().getItem(position);
                        setText(item.getConnectString());
                    }
                }
        );
        setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        if (!isPopupShowing()) {
                            showDropDown();
                        }
                    }
                }
        );
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // When back is pressed with the dropdown open, the code first tries to hide the soft
        // keyboard. The press is consumed only if hideSoftInputFromWindow reports that it hid the
        // keyboard; otherwise the superclass handles it as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            final InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null
                    && imm.hideSoftInputFromWindow(
                    findFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            )
            ) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Returning true lets filtering run whatever the text length, even for very short input.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * ArrayAdapter over FarmInfo that draws display names and serves rows from
     * m_afterFilteringObjects instead of ArrayAdapter's own storage.
     */
    public static class FarmAdapter extends ArrayAdapter<FarmInfo>
    {
        public final int m_resource;
        public final LayoutInflater m_inflater;
        public final List<FarmInfo> m_fullList;
        /**
         * Starts as the full list and is replaced by each publishResults. getCount and getItem read
         * from it.
         */
        public List<FarmInfo> m_afterFilteringObjects;
        public FarmFilter m_filter;

        public FarmAdapter(
                final Context context,
                final int resource,
                final List<FarmInfo> items
        ) {
            // A field id of 0 tells ArrayAdapter that the whole resource is the TextView. Both
            // lists start as the caller's list object, so until a filter publishes, rows come
            // straight from it.
            super(context, resource, 0, items);
            m_resource = resource;
            m_inflater = LayoutInflater.from(context);
            m_fullList = items;
            m_afterFilteringObjects = items;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a null convertView is inflated; a recycled view is reused and its text is set
            // again on every call.
            if (convertView == null) {
                convertView = m_inflater.inflate(m_resource, parent, false);
            }

            TextView view;
            // A layout whose root is not a TextView fails here with an IllegalStateException that
            // names the requirement.
            try {
                view = (TextView) convertView;
            } catch (ClassCastException e) {
                throw new IllegalStateException("FarmAdapter requires the resource ID to be a TextView", e);
            }
            FarmInfo item = getItem(position);
            if (item!= null) {
                view.setText(item.getDisplayName());
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return m_afterFilteringObjects.size();
        }

        @Override
        public FarmInfo getItem(int position) {
            return m_afterFilteringObjects.get(position);
        }

        /**
         * The filter is created on first request and then reused, so every filtering pass shares
         * one FarmFilter.
         */
        @Override
        public FarmFilter getFilter() {
            if (m_filter==null) {
                m_filter = new FarmFilter();
            }
            return (m_filter);
        }

        public class FarmFilter extends Filter {

            /**
             * Filter runs this off the UI thread and hands the result to publishResults on the UI
             * thread. The constraint is lowercased and trimmed. For example, " AB " becomes "ab"
             * and keeps a farm whose display name is "Lab". When isNull holds for the trimmed
             * text, every farm is returned. Matches go into a new list, so m_fullList itself is
             * not changed.
             */
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                final FilterResults ret = new FilterResults();
                final String constraintStr = constraint.toString().toLowerCase().trim();
                final List<FarmInfo> resultList = new ArrayList<>();
                if (isNull(constraintStr)) {
                    resultList.addAll(m_fullList);
                } else {
                    final int originalItemsLength = m_fullList.size();
                    for (int i=0; i < originalItemsLength; i++) {
                        FarmInfo item = m_fullList.get(i);
                        if (item.getConnectString().toLowerCase().contains(constraintStr)
                                || item.getDisplayName().toLowerCase().contains(constraintStr)) {
                            resultList.add(item);
                        }
                    }
                }
                ret.count = resultList.size();
                ret.values = resultList;
                return (ret);
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Results that are null or not a List leave the shown list as it was.
                if (results.values == null || (!(results.values instanceof List))) {
                    return;
                }
                m_afterFilteringObjects = (List<FarmInfo>) results.values;
                // A non-empty result is reported as changed data; an empty one marks the data set
                // invalid instead.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
