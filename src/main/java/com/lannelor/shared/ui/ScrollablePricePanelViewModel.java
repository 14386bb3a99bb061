/*
 * Binds a collapsible price panel inside an AppBarLayout to market-data records. The constructor
 * finds the last, change, bid and ask views and wires the listeners. When the subscription has no
 * price panel listener yet, it also registers a RecordListener for the main fields plus the
 * adapter's secondary fields. Record updates are posted to the UI thread, where the base class and
 * the adapter both refresh. Expansion state follows the app bar offset: the offset listener flips
 * m_expanded and notifies each OnExpandListener, and clicks only ask the app bar to toggle.
 */
package com.lannelor.shared.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.combo.IOptionChainSubscription;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.appbar.AppBarLayout;

import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.S;

public class ScrollablePricePanelViewModel extends BasePricePanelViewModel
    implements IRecordListenable {

  /**
   * Fields always requested for the panel; in the constructor the adapter's secondary fields are
   * merged into a new holder rather than into this shared one.
   */
  public static final FlagsHolder MKT_FLAGS = new FlagsHolder(MktDataField.LAST_PRICE,
      MktDataField.CHANGE_PRICE,
      MktDataField.CHANGE_PERCENT,
      MktDataField.BID_PRICE,
      MktDataField.ASK_PRICE);


  public final TextView m_price;
  public final TextView m_changePrice;
  public final TextView m_changePercent;
  public final TextView m_bidPrice;
  public final TextView m_askPrice;
  public final ChevronView m_expansion;
  public final RecyclerView m_additionalMarketData;
  public final MarketDataAdapter m_adapter;
  public final int m_minHeight;
  public final AppBarLayout m_appBarLayout;

  public final List m_listeners;
  /**
   * Mirrors whether the app bar sits at offset 0; it starts true and is changed only by
   * OffsetChangeListener.
   */
  public boolean m_expanded;

  public ScrollablePricePanelViewModel(AppBarLayout appBarLayout, View mainLayout,
      IOptionChainSubscription subscription) {
    super(mainLayout);

    m_listeners = new ArrayList(2);
    m_expanded = true;
    m_appBarLayout = appBarLayout;

    View mainData = mainLayout.findViewById(R.id.mainData);
    m_price = (TextView) mainData.findViewById(R.id.lastPrice);
    m_changePrice = (TextView) mainData.findViewById(R.id.changePrice);
    m_changePercent = (TextView) mainData.findViewById(R.id.changePercent);
    m_bidPrice = (TextView) mainData.findViewById(R.id.bidPrice);
    m_askPrice = (TextView) mainData.findViewById(R.id.askPrice);
    m_expansion = (ChevronView) mainData.findViewById(R.id.expansion);

    m_appBarLayout.addOnOffsetChangedListener(new OffsetChangeListener());
    // Registered first so the chevron follows every later expand or collapse reported by the
    // offset listener.
    addOnExpandListener(new ExpansionController());
    OnClickListener onClickListener = new OnClickListener();
    mainData.setOnClickListener(onClickListener);

    m_additionalMarketData = (RecyclerView) mainLayout.findViewById(R.id.additionalData);
    m_adapter = new MarketDataAdapter(mainLayout.getContext());
    m_additionalMarketData.setAdapter(m_adapter);
    m_adapter.setOnItemClickListener(onClickListener);
    m_minHeight = mainLayout.getMinimumHeight();
    mainData.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener());

    // A listener already set on the subscription is kept as is, so its flags are not recomputed
    // for this panel.
    if (subscription.pricePanelRecordListener() == null) {
      FlagsHolder mktFlags = MKT_FLAGS;
      List secondaryFlags = m_adapter.getMktSecondaryFlags();
      // Only when the adapter reports secondary fields is a combined FlagsHolder built; otherwise
      // MKT_FLAGS is used unchanged.
      if (!S.isNull(secondaryFlags)) {
        mktFlags = new FlagsHolder(mktFlags, secondaryFlags);
      }

      subscription.pricePanelRecordListener(new RecordListener(this, mktFlags));
    }
  }

  @Override public List getPricesFields() {
    return fieldsAsList(m_price);
  }

  @Override public List getChangePriceFields() {
    return fieldsAsList(m_changePrice);
  }

  @Override public List getChangePercentFields() {
    return fieldsAsList(m_changePercent);
  }

  public class OnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    @Override public void onGlobalLayout() {
      // Runs after each layout pass and drops bid and ask together when they would overlap the
      // change percent, e.g. bid left 180 against percent right 200 hides both.
      if (m_bidPrice.getLeft() < m_changePercent.getRight()) {
        m_bidPrice.setVisibility(View.GONE);
        m_askPrice.setVisibility(View.GONE);
      } else {
        m_bidPrice.setVisibility(View.VISIBLE);
        m_askPrice.setVisibility(View.VISIBLE);
      }
    }
  }

  public class ExpansionController implements OnExpandListener {

    @Override public void onExpanded(ScrollablePricePanelViewModel viewModel, boolean expanded) {
      m_expansion.direction(expanded
          ? Chevron.Direction.UP
          : Chevron.Direction.DOWN);
    }
  }

  public class OffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public void onOffsetChanged(AppBarLayout layout, int offset) {
      // Listeners fire once per transition, not per offset, e.g. offsets 0, -10, -40 flip
      // m_expanded to false only at -10.
      if (m_expanded != (offset == 0)) {
        m_expanded ^= true;
        // The list is raw, so it is cast here; every entry arrives through addOnExpandListener.
        for (OnExpandListener listener : (List<OnExpandListener>) m_listeners) {
          listener.onExpanded(ScrollablePricePanelViewModel.this, m_expanded);
        }
      }
    }
  }

  public class OnClickListener implements View.OnClickListener,
      SelectableAdapter.OnItemClickListener {

    @Override public void onItemClick(SelectableAdapter adapter, Object item, View view) {
      // Bridges the generic adapter callback to the Integer overload; an item of another type
      // would throw ClassCastException.
      onItemClick(adapter, (Integer) item, view);
    }

    @Override public void onClick(View v) {
      click();
    }

    public void onItemClick(SelectableAdapter adapter, Integer item, View view) {
      click();
    }

    public final void click() {
      // Only requests the opposite state; m_expanded itself changes when the resulting offset
      // change arrives.
      m_appBarLayout.setExpanded(!m_expanded);
    }
  }

  public void addOnExpandListener(OnExpandListener listener) {
    // Adding the same listener twice, by equals, has no effect, so it is never notified twice.
    if (!m_listeners.contains(listener)) {
      m_listeners.add(listener); }
  }

  public SavedState getSaveInstanceState() {
    LinearLayoutManager layoutManager =
        (LinearLayoutManager) m_additionalMarketData.getLayoutManager();
    // May be RecyclerView.NO_POSITION when no item is fully visible; the value is stored as is.
    int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    return new SavedState(m_expanded, visibleItem);
  }

  public void restoreInstanceState(SavedState state) {
    m_appBarLayout.setExpanded(state.m_expanded);
    LinearLayoutManager layoutManager =
        (LinearLayoutManager) m_additionalMarketData.getLayoutManager();
    // Puts the saved item at the top edge of the list with no extra offset.
    layoutManager.scrollToPositionWithOffset(state.m_firstVisibleItem, 0);
  }

  @Override public void updateFromRecord(final Record record) {
    // Posting moves both the base update and the adapter update onto the UI thread, whatever
    // thread delivers the record.
    m_price.post(new Runnable() {

      @Override public void run() {
        ScrollablePricePanelViewModel.super.updateFromRecord(record);
        m_adapter.updateFromRecord(record);
      }
    });
  }

  @Override public void updateTexts(final Record record, int limitedActionId) {
    super.updateTexts(record, limitedActionId);
    // Bid and ask are refreshed after the base texts, each formatted with the record's own price
    // rendering hint.
    setBidAsk(record);
  }

  public final void setBidAsk(Record record) {
    CharSequence bidStr = BaseUIUtil.createBidAskPrice(record.bidPrice(), record.priceRenderingHint());
    m_bidPrice.setText(bidStr);
    CharSequence askStr = BaseUIUtil.createBidAskPrice(record.askPrice(), record.priceRenderingHint());
    m_askPrice.setText(askStr);
  }

  @Override public String loggerName() {
    return "ScrollablePricePanelViewModel";
  }

  public interface OnExpandListener {
    void onExpanded(ScrollablePricePanelViewModel viewModel, boolean expanded);
  }

  public static class SavedState {
    public final boolean m_expanded;
    public final int m_firstVisibleItem;

    public SavedState(boolean expanded, int firstVisibleItem) {
      m_expanded = expanded;
      m_firstVisibleItem = firstVisibleItem;
    }
  }
}
