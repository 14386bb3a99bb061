/*
 * Colors a price row in a drop-down according to whether its text equals the stored ask, bid or
 * mid string. It shows a matching ASK, BID or MID label and a diamond hint for the market data
 * status. The quote strings and the selected price come in through updatePrice. repaintPrice runs
 * both then and on every change to the price text, comparing the trimmed text by string equality.
 * A row equal to the selected price gets the gray selection background and the original text color
 * instead of the quote colors.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.MktDataAvailability;

/**
 * Textview shows selected price. In case if selected price is in ask/mid/bid the background and the ASK, MID, BID label on right side should be set accordingly
 */
public class PriceWheelTextViewContainer extends RelativeLayout {
  public static final int SELECTION_BG =  L.getColor(R.color.semi_transparent_gray);
  public static final int TRANSPARENT =  L.getColor(android.R.color.transparent);

  public TextView m_priceTextView;
  public TextView m_bidAskLabel;
  public TextView m_bidAskDiamond;

  public int m_askBgColor;
  public int m_midBgColor;
  public int m_bidBgColor;

  public int m_askFgColor;
  public int m_midFgColor;
  public int m_bidFgColor;

  public String m_askPrice;
  public String m_midPrice;
  public String m_bidPrice;
  public String m_selectePrice;
  public String m_mktDataAvailability;

  public int m_originalTextColor;

  public static final String BID = L.getString(R.string.BID).toUpperCase();
  public static final String MID = L.getString(R.string.MID).toUpperCase();
  public static final String ASK = L.getString(R.string.ASK).toUpperCase();

  public PriceWheelTextViewContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    // The layout preview skips theme lookups and child views, leaving all fields unset.
    if (isInEditMode()) {
      return;
    }

    m_askBgColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.common_red_10);
    m_bidBgColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.buy_blue_10);
    m_midBgColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.mid_price_background);

    m_askFgColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.common_red_100);
    m_bidFgColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.buy_blue_100);
    m_midFgColor = BaseUIUtil.getColorFromTheme(getContext(), R.attr.mid_price_text);

    setBackgroundColor(TRANSPARENT);
    // The inflated layout must contain these three child ids, since the following calls use them
    // directly.
    m_priceTextView = ((TextView) findViewById(R.id.price_text_view));
    m_bidAskLabel = ((TextView) findViewById(R.id.bid_ask_label));
    m_bidAskDiamond = ((TextView) findViewById(R.id.bid_ask_diamond));
    m_bidAskLabel.setText("");
    m_bidAskLabel.setVisibility(View.GONE);
    m_bidAskDiamond.setVisibility(View.GONE);
    // Captured before the first repaint changes the text color, so later repaints can restore it.
    m_originalTextColor  = m_priceTextView.getTextColors().getColorForState(m_priceTextView.getDrawableState(), 0);

    m_priceTextView.addTextChangedListener(new TextWatcherAdapter() {
      @Override
      public void afterTextChanged(Editable s) {
        repaintPrice();
      }
    });

    repaintPrice();
  }

  /**
   * Update TextView container with with given prices and change the background, text color, label, etc accordingly
   */
  public void updatePrice(String ask, String bid, String mid, String selectedPrice, String mktDataAvailability) {
    m_askPrice = ask;
    m_bidPrice = bid;
    m_midPrice = mid;
    m_mktDataAvailability = mktDataAvailability;
    m_selectePrice = selectedPrice;
    repaintPrice();
  }

  /**
   * Repaint textview taking into account if value is ask, bid etc
   */
  public final void repaintPrice() {
    // Ask is tested before bid and bid before mid, so text equal to more than one quote gets the
    // first match; with ask 10.5 and selected 10.5, the text 10.5 shows ASK on the gray selection
    // background in the original color.
    String text = m_priceTextView.getText().toString().trim();
    String caption = null;
    int fgColor;
    int bgColor;
    if (BaseUtils.equals(m_askPrice, text)) {
      caption = ASK;
      fgColor = BaseUtils.equals(text, m_selectePrice)? m_originalTextColor : m_askFgColor;
      bgColor =  BaseUtils.equals(text, m_selectePrice)?  SELECTION_BG : m_askBgColor;
    } else if (BaseUtils.equals(m_bidPrice, text)) {
      caption = BID;
      fgColor = BaseUtils.equals(text, m_selectePrice)? m_originalTextColor : m_bidFgColor;
      bgColor =  BaseUtils.equals(text, m_selectePrice)?  SELECTION_BG : m_bidBgColor;
    } else if (BaseUtils.equals(m_midPrice, text)) {
      caption = MID;
      fgColor =  BaseUtils.equals(text, m_selectePrice)? m_originalTextColor : m_midFgColor;
      bgColor =  BaseUtils.equals(text, m_selectePrice)?  SELECTION_BG : m_midBgColor;
    } else {
      fgColor = TRANSPARENT;
      bgColor =  BaseUtils.equals(text, m_selectePrice)?  SELECTION_BG : TRANSPARENT;
    }
    if (BaseUtils.isNotNull(caption)) {
      m_bidAskLabel.setText(caption);
      m_priceTextView.setTextColor(fgColor);
      m_bidAskLabel.setTextColor(fgColor);
      setBackgroundColor(bgColor);
      m_bidAskLabel.setVisibility(View.VISIBLE);

      // diamond hint for market data that is not realtime
      decorateMktDataHintIfNeeded(m_mktDataAvailability, m_bidAskDiamond);
    } else {
      // With no quote match, both the label and the diamond are hidden, and the background shows
      // the selection gray only when the text equals the selected price.
      m_bidAskLabel.setVisibility(View.GONE);
      m_bidAskDiamond.setVisibility(View.GONE);
      setBackgroundColor(bgColor);
      m_priceTextView.setTextColor(m_originalTextColor);
    }
  }

  public static void decorateMktDataHintIfNeeded(String mktDataAvailability, TextView hintView) {
    if (hintView == null) {
      return;
    }

    // Integer.MAX_VALUE marks no hint color; real-time data keeps it, so the diamond text is
    // cleared instead of colored.
    int color = Integer.MAX_VALUE;
    if (MktDataAvailability.isRealtime(mktDataAvailability)) {
      color = Integer.MAX_VALUE;
    } else if (MktDataAvailability.isDelayed(mktDataAvailability)) {
      color = L.getColor(R.color.order_entry_drop_down_md_delay);
    } else {
      // Any availability that is neither real-time nor delayed gets the theme's secondary text
      // color.
      color = BaseUIUtil.getColorFromTheme(hintView, R.attr.secondary_text);
    }

    if (color != Integer.MAX_VALUE) {
      // Only this branch makes the hint visible; clearing the text leaves its visibility as it
      // was.
      hintView.setVisibility(View.VISIBLE);
      hintView.setText("\u25C6");
      hintView.setTextColor(color);
    } else {
      hintView.setText("");
    }
  }

  public TextView priceTextView() {
    return m_priceTextView;
  }
}
