/*
 * A selectable list of secondary market data rows, one per MarketDataItem constant, in the order
 * they are declared. A row's position is the index of its constant, and its selection data is that
 * item's market data flag. updateFromRecord has every item pull and store its string from the
 * record, then rebinds all rows. Each bind passes the item's label, value, remembered width and
 * color rule to ViewHolder.update, which returns the width that the item keeps for its next bind.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.MktDataField;

public class MarketDataAdapter extends SelectableAdapter<Integer, MarketDataAdapter.ViewHolder> {

    public final MarketDataItem[] m_dataItems;
    /**
     * One flag per item, in enum order. getMktSecondaryFlags returns this list itself, not a copy.
     */
    public final List<Integer> m_mkt_secondary_flags;
    public final LayoutInflater m_inflater;
    public final int m_changePositive;
    public final int m_changeNegative;

    public MarketDataAdapter(@NonNull Context context) {
        super(0, 0);
        m_mkt_secondary_flags = new ArrayList<>();
        m_dataItems = MarketDataItem.values();
        for (MarketDataItem item : m_dataItems) {
            m_mkt_secondary_flags.add(item.m_flag);
        }

        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Theme colors are resolved once here and passed to every holder for coloring change
        // values.
        m_changePositive = BaseUIUtil.getColorFromTheme(context, R.attr.positive);
        m_changeNegative = BaseUIUtil.getColorFromTheme(context, R.attr.negative);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = m_inflater.inflate(R.layout.market_data_recycler_view_item, parent, false);
        TextView label = view.findViewById(R.id.label);
        TextView value = view.findViewById(R.id.value);
        return new ViewHolder(view, label, value, this, m_changePositive, m_changeNegative);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes straight into the enum array, so positions run from 0 to the number of
        // constants minus one.
        m_dataItems[position].updateViewHolder(holder);
    }

    @Override
    public int getItemCount() {
        return m_dataItems.length;
    }

    @Override
    public Integer getData(int position) {
        return m_dataItems[position].m_flag;
    }

    @Override
    public int getPosition(Integer value) {
        // Linear search by flag. It returns -1 when no item has the flag, and value must not be
        // null because it is unboxed.
        for (int i = 0; i < m_dataItems.length; ++i) {
            if (m_dataItems[i].m_flag == value.intValue()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Stores the values first, then notifyDataSetChanged rebinds every visible row from them.
     */
    public void updateFromRecord(Record record) {
        for (MarketDataItem item : m_dataItems) {
            item.updateFromRecord(record);
        }

        notifyDataSetChanged();
    }

    public List<Integer> getMktSecondaryFlags() {
        return m_mkt_secondary_flags;
    }

    public static class ViewHolder extends SelectableAdapter.ViewHolder {

        public final TextView m_label;
        public final TextView m_value;
        /**
         * The default color and min width are captured from the value view at construction, before
         * any update changes them, so they can be restored later.
         */
        public final int m_changeColorPos, m_changeColorNeg, m_defaultTextColor, m_defaultMinWidth;

        public ViewHolder(View root, @NonNull TextView label, @NonNull TextView value, @NonNull SelectableAdapter ownerAdapter,
                   @ColorInt int changeWatchListColorPos, @ColorInt int changeWatchListColorNeg) {
            super(root, ownerAdapter);
            m_label = label;
            m_value = value;
            m_changeColorPos = changeWatchListColorPos;
            m_changeColorNeg = changeWatchListColorNeg;

            m_defaultTextColor = value.getCurrentTextColor();
            m_defaultMinWidth = value.getMinWidth();
        }

        /**
         * Returns the min width that the caller should pass on the next call, which is the larger
         * of the incoming minWidth and the measured width of a new value. For example, with
         * minWidth 0 and "12.34" measuring 40.6 px and paddings of 8 and 8, the width is
         * 40+1+16=57. If "9.1" then measures 25 px, its width is 42, so 57 is kept and the column
         * does not shrink.
         */
        public int update(@NonNull String label, String value, int minWidth, boolean setColorBasedOnValue) {
            // Label and value are written only when the text actually differs, which avoids
            // needless relayout on rebinds.
            if (!m_label.getText().toString().equals(label)) {
                m_label.setText(label);
            }
            if (!m_value.getText().toString().equals(value)) {
                int textWidth = 0;
                if (value != null) {
                    // The +1 makes up for the fraction that the int cast drops. A null value
                    // counts as width 0.
                    textWidth = (int) m_value.getPaint().measureText(value) + 1 + m_value.getPaddingLeft()
                            + m_value.getPaddingRight();
                }
                if (textWidth > minWidth) {
                    minWidth = textWidth;
                }

                m_value.setText(BaseUIUtil.forceLTRTextDirection(value));
                // "-" is the placeholder that updateFromRecord stores for a missing value, and it
                // always gets the default color.
                if (setColorBasedOnValue && !"-".equals(value)) {
                    int newTextColor = BaseUIUtil.isMarketValueDown(value) ? m_changeColorNeg : m_changeColorPos;
                    m_value.setTextColor(newTextColor);
                } else {
                    // Reset to default
                    m_value.setTextColor(m_defaultTextColor);
                }
                if (m_defaultMinWidth < minWidth) {
                    m_value.setMinWidth(minWidth);
                } else {
                    m_value.setMinWidth(m_defaultMinWidth);
                }
            } else {
                // When the text is unchanged, the remembered width is still applied, because a
                // recycled holder may carry another row's min width.
                m_value.setMinWidth(Math.max(m_defaultMinWidth, minWidth));
            }

            return minWidth;
        }
    }

    /**
     * Enum constants are single instances, so m_value and m_latestWidth are shared by every
     * adapter in the process. Each constant maps a market data flag to a label and to one Record
     * getter.
     */
    public enum MarketDataItem {
        VWAP(MktDataField.VWAP.intValue(), R.string.VWAP) {
            @Override
            public String getValue(Record r) {
                return r.vwap();
            }
        },
        OPT_VOLUME(MktDataField.OPT_VOLUME.intValue(), R.string.OPT_VOLUME) {
            @Override
            public String getValue(Record r) {
                return r.optVolume();
            }
        },
        IV_LAST(MktDataField.IV_LAST.intValue(), R.string.IV_LAST) {
            @Override
            public String getValue(Record r) {
                return r.ivLast();
            }
        },
        IV_LAST_HIST_VOL_PCT(MktDataField.IV_LAST_HIST_VOL_PCT.intValue(), R.string.IV_LAST_HIST_VOL_PCT) {
            @Override
            public String getValue(Record r) {
                return r.ivLastHistVolPct();
            }
        },
        PUT_CALL_INTEREST(MktDataField.PUT_CALL_INTEREST.intValue(), R.string.PUT_CALL_INTEREST) {
            @Override
            public String getValue(Record r) {
                return r.putCallInterest();
            }
        },
        PUT_CALL_VOLUME(MktDataField.PUT_CALL_VOLUME.intValue(), R.string.PUT_CALL_VOLUME) {
            @Override
            public String getValue(Record r) {
                return r.putCallVolume();
            }
        },
        IV_CLOSE(MktDataField.IV_CLOSE.intValue(), R.string.IV_CLOSE) {
            @Override
            public String getValue(Record r) {
                return r.ivClose();
            }
        },
        /**
         * The third argument true marks this value for up/down coloring.
         */
        IV_CHANGE(MktDataField.IV_CHANGE.intValue(), R.string.IV_CHANGE, true) {
            @Override
            public String getValue(Record r) {
                return r.ivChange();
            }
        },
        HIST_VOL_PCT(MktDataField.HISTORICAL_VOL_PCT.intValue(), R.string.HIST_VOL_PCT) {
            @Override
            public String getValue(Record r) {
                return r.histVolPct();
            }
        },
        HIST_VOL_CLOSE_PCT(MktDataField.HISTORICAL_VOL_CLOSE_PCT.intValue(), R.string.HIST_VOL_CLOSE_PCT) {
            @Override
            public String getValue(Record r) {
                return r.histVolClosePct();
            }
        },
        /**
         * Colored by direction like IV_CHANGE.
         */
        OPT_VOLUME_CHANGE_PCT(MktDataField.OPT_VOLUME_CHANGE_PCT.intValue(), R.string.OPT_VOLUME_CHANGE_PCT, true) {
            @Override
            public String getValue(Record r) {
                return r.optVolumeChange();
            }
        };

        protected final int m_flag;
        private final String m_label;
        private boolean m_colorValue = false;
        protected String m_value;

        private int m_latestWidth = 0;

        /**
         * Chains to the two-argument constructor first, then turns on coloring for the value.
         */
        MarketDataItem(int flag, int labelStringId, boolean colorValue) {
            this(flag, labelStringId);
            m_colorValue = colorValue;
        }

        MarketDataItem(int flag, int stringResId) {
            // The label string is resolved once, when the enum class is initialized.
            this(flag, L.getString(stringResId));
        }

        MarketDataItem(int flag, String label) {
            m_flag = flag;
            m_label = label;
        }

        /**
         * Missing values become "-", so update never receives null after the first record.
         */
        public void updateFromRecord(Record record) {
            m_value = getValue(record);
            if (m_value == null) {
                m_value = "-";
            }
        }

        public abstract String getValue(Record record);

        public void updateViewHolder(MarketDataAdapter.ViewHolder holder) {
            // Feeds the width back into the item, so the width only grows across updates of this
            // item.
            m_latestWidth = holder.update(m_label, m_value, m_latestWidth, m_colorValue);
        }
    }
}
