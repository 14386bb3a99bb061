/*
 * Shows a selectable list of phone numbers. Through a listener, it lets the user send an SMS to
 * the chosen number or ask to add a new one. The numbers arrive through init, either before or
 * after the view exists; whichever of init and view creation runs second attaches the adapter,
 * applies the selection and enables the SMS button only for a non-empty list. The selected
 * position lives in the fragment's m_selectedItem, which is copied into the adapter on each tap.
 * It is saved with the instance state and read back when the view is recreated.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.ib.ibkey.model.enableuser.PhoneNumber;

import java.util.List;
import java.util.Locale;

public class IbKeyEnableUserPhoneFragment extends IbKeyBaseFragment {
    /**
     * Saved-state key for the selected position.
     */
    private static final String SELECTED_ITEM = "selected_item";
    private OnIbKeyEnableUserPhoneFragmentListener m_listener;
    private View m_content;
    private ListView m_phoneNumberList;
    private PhoneNumberListAdapter m_listAdapter;
    private Button m_sendSmsButton;
    private Button m_addPhoneNumberButton;
    /**
     * A list position, not a phone number, and it starts at the first row.
     */
    private int m_selectedItem = 0;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.ibkey_enable_user_phone_fragment, container, false);
        m_phoneNumberList = m_content.findViewById(R.id.number_selector_list);
        final View emptyListView = m_content.findViewById(R.id.emptyListView);
        // The ListView shows this view instead of rows whenever the adapter reports zero items.
        m_phoneNumberList.setEmptyView(emptyListView);
        m_sendSmsButton = m_content.findViewById(R.id.sms_btn);
        m_addPhoneNumberButton = m_content.findViewById(R.id.add_phone_btn);
        m_sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a position past the end of the list; for example, a restored
                // position 3 with two numbers sends nothing.
                if (m_selectedItem < m_listAdapter.getCount()) {
                    m_listener.onActivationClicked((PhoneNumber) m_listAdapter.getItem(m_selectedItem));
                }
            }
        });
        m_addPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.addPhoneNumber();
            }
        });
        m_phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                PhoneNumberListAdapter adapter = (PhoneNumberListAdapter) parent.getAdapter();
                // The fragment and the adapter each keep the position. notifyDataSetChanged
                // redraws the visible rows so the tick and highlight move to the tapped row.
                m_selectedItem = position;
                adapter.selectItem(position);
                adapter.notifyDataSetChanged();
            }
        });
        // The restored position replaces the default before the adapter is attached below, so it
        // is the one shown.
        if (savedInstanceState != null) {
            m_selectedItem = savedInstanceState.getInt(SELECTED_ITEM);
        }
        // This branch covers init having run before the view existed.
        if (m_listAdapter != null) {
            m_listAdapter.selectItem(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);
            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }
        return m_content;
    }

    /**
     * Each call builds a new adapter. The adapter keeps a reference to the given list rather than
     * a copy.
     */
    public void init(List<PhoneNumber> phoneNumbers) {
        m_listAdapter = new PhoneNumberListAdapter();
        m_listAdapter.addItems(phoneNumbers);
        // With no view yet, attaching is deferred to onCreateViewGuarded.
        if (m_phoneNumberList != null) {
            m_listAdapter.selectItem(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);
            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }
    }

    /**
     * Wraps the number list and the selected position. getView highlights the row whose position
     * equals that selection.
     */
    public class PhoneNumberListAdapter extends BaseAdapter {

        public List m_items;
        /**
         * This is separate from the fragment's field of the same name, and selectItem keeps it in
         * step.
         */
        public int m_selectedItem;

        public void addItems(List items) {
            m_items = items;
        }

        public void selectItem(int selectedItem) {
            m_selectedItem = selectedItem;
        }

        @Override
        public int getCount() {
            return m_items.size();
        }

        @Override
        public Object getItem(int position) {
            return m_items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row gets id 0. Selection in this fragment works by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A row view is inflated once and its holder is cached in the tag. Recycled rows reuse
            // the holder instead of repeating the lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ibkey_phone_number_element, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.update((PhoneNumber) m_items.get(position), m_selectedItem == position);
            return convertView;
        }
    }

    /**
     * Caches a row's sub-views and redraws them for the number the row currently shows.
     */
    public class ViewHolder {
        public final View m_contentView;
        public final TextView m_numberText;
        public final TextView m_addInfoText;
        public final ImageView m_tickImage;

        public ViewHolder(View cv) {
            m_contentView = cv;
            m_numberText = cv.findViewById(R.id.number);
            m_addInfoText = cv.findViewById(R.id.add_info);
            m_tickImage = cv.findViewById(R.id.tick);
        }

        public void update(PhoneNumber phone, final boolean isSelected) {
            m_numberText.setText(BaseUIUtil.forceLTRTextDirection(phone.number()));
            // A Locale with an empty language and phone.locale() as its region. getDisplayCountry
            // names the region in the default locale; for example, "DE" gives "Germany - " plus
            // the phone type in English. An unrecognised code is shown as it is.
            String addInfo = new Locale("", phone.locale()).getDisplayCountry() + " - " + phone.phoneType();
            m_addInfoText.setText(addInfo);
            BaseUIUtil.visibleOrInvisible(m_tickImage, isSelected);
            // Both branches set a colour because a recycled row may still carry the highlight from
            // a previously selected number.
            m_contentView.setBackgroundColor(isSelected ? BaseUIUtil.getColorFromTheme(m_contentView, R.attr.accent_color_10) : Color.TRANSPARENT);
        }
    }

    public interface OnIbKeyEnableUserPhoneFragmentListener {
        void onActivationClicked(PhoneNumber number);
        void addPhoneNumber();
    }

    public void setOnIbKeyEnableUserPhoneFragmentListener(OnIbKeyEnableUserPhoneFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Kept so that onCreateViewGuarded can restore the same row after recreation.
        outState.putInt(SELECTED_ITEM, m_selectedItem);
    }
}
