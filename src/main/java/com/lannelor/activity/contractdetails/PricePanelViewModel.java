/*
 * Binds a contract's price panel layout to market data records and keeps that panel's texts,
 * visibility and layout rules in step with the latest record. The constructor looks up every
 * price, change, high/low, bid/ask, yield, exchange and snapshot view once and creates the nested
 * collapsing-button model. updateFromRecord stores the record and its exchange keys before calling
 * the base class. The overrides setPriceText, updateTexts and updateDecorations then fill texts
 * and choose what shows, based on that record and the shared flags m_snapshotMode,
 * m_forceHiddenSnapshot and m_showExchanges. A global-layout listener runs after each layout pass,
 * checks whether views collide and hides labels or swaps layout rules to resolve it.
 */
package com.lannelor.activity.contractdetails;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.BBOExchangesDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.BasePricePanelViewModel;
import com.lannelor.shared.ui.TwsCollapsingLayout;
import com.lannelor.shared.ui.component.SnapshotAnimation;
import com.lannelor.shared.ui.table.ExpandContDetViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;

import contract.ConidEx;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.MktDataAvailability;
import control.Record;
import control.SnapshotRecordManager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import utils.NamedLogger;
import utils.S;

/**
 * Abstract, so each concrete panel subclasses it; setBondMktDataVisibility is the empty hook a
 * subclass can override to show or hide its own bond market data views.
 */
public abstract class PricePanelViewModel extends BasePricePanelViewModel
{
    /**
     * The prefix includes this instance's toString, so log lines from two panels alive at the same
     * time can be told apart.
     */
    public final NamedLogger                    m_log               = new NamedLogger( "PricePanelViewModel " + this + ":" );
    /**
     * Format pattern that takes one string argument, the exchange codes, which callers pass
     * through BaseUtils.notNull first; being static final it is fetched once, when the class is
     * initialised.
     */
    public static final String                  EXCHANGES           = L.getString( R.string.EXCHANGES_SHORT );
    public final Activity                       m_activity;
    public final View                           m_pricePanel;

    //price panel ViewPart
    public final TextView                       m_priceS;
    /**
     * Price, change, change-percent, bid and ask each have an S and a T view; the setters in this
     * class write the same text to both members of a pair.
     */
    public final TextView                       m_priceT;
    public final TextView                       m_changeS;
    public final TextView                       m_changeT;
    public final TextView                       m_changePercentS;
    public final TextView                       m_changePercentT;

    /**
     * Visibility of this panel has two writers: setHighLowPanel, from the record's data, and the
     * layout listener, which hides it on overlap and shows it again only while m_showHighLow is
     * true.
     */
    public final View                           m_highLowPanel;
    public final TextView                       m_highS;
    public final TextView                       m_lowS;

    public final TextView                       m_bidPriceS;
    public final TextView                       m_bidPriceT;
    public final TextView                       m_bidVolumeS;
    public final TextView                       m_bidVolumeT;
    public final View                           m_bidXS;
    public final View                           m_bidXT;
    /**
     * The bid and ask label views matter for the overlap checks in the layout listener, which hide
     * them when the volume text runs into them.
     */
    public final View                           m_bidLabelS;

    public final TextView                       m_askPriceS;
    public final TextView                       m_askPriceT;
    public final TextView                       m_askVolumeS;
    public final TextView                       m_askVolumeT;
    public final View                           m_askXS;
    public final View                           m_askXT;
    public final View                           m_askLabelS;

    public final ViewGroup                      m_lastYieldContainer;
    public final TextView                       m_lastYieldValue;

    public final ViewGroup                      m_askYieldContainer;
    public final TextView                       m_askYieldValue;
    public final View                           m_askYieldLabel;

    public final ViewGroup                      m_bidYieldContainer;
    public final TextView                       m_bidYieldValue;
    public final View                           m_bidYieldLabel;

    /**
     * Views shown and hidden as one group by setBidAskVisibility; it also holds the two background
     * views, which no field keeps, and the three yield containers.
     */
    public        View[]                        m_bidAskViews;

    // last exchanges / sizes ViewGroup
    public final ViewGroup                      m_lastExchangeContainer;
    /**
     * m_lastExchange, m_lastX and m_lastSize are looked up inside m_lastExchangeContainer, not in
     * the whole panel.
     */
    public final TextView                       m_lastExchange;
    public final TextView                       m_lastX;
    public final TextView                       m_lastSize;

    /**
     * Tapping any of the three exchange containers opens the BBO exchanges dialog for the matching
     * side of the current record.
     */
    public final ViewGroup                      m_bidExchangeContainer;
    public final TextView                       m_bidExchange;
    public final ViewGroup                      m_askExchangeContainer;
    public final TextView                       m_askExchange;

    public final TextView                       m_descriptionTV;
    /**
     * Written through BaseUIUtil.updateExtPosHolder only when the record's value differs from
     * m_lastExtPosHolder.
     */
    public final TextView                       m_extPosHolder;
    public final View                           m_infoIconS;

    /**
     * Shown by setPriceText while m_showSnapshotExchanges is true, and filled there with the
     * snapshot exchange and time texts.
     */
    public final View                           m_snapshotExchangesContainer;
    public final TextView                       m_snapshotExchangesS;
    public final TextView                       m_snapshotTimeS;

    /**
     * Drives the single collapsing button whose mode is picked in updateCollapsingButton.
     */
    public final CollapsingButtonViewModel      m_collapsingButtonVM;

    public final View                           m_snapshotRefreshText;
    public final View                           m_snapshotRefreshIcon;
    /**
     * Shown or hidden together by setSnapshotAnimationVisibility; the refresh icon and text can
     * then be hidden again on their own while an animation runs.
     */
    public final View[]                         m_snapshotViews;

    /**
     * Built at the end of the constructor from view ids, and used to start the snapshot icon
     * animation and report whether one is running.
     */
    public SnapshotAnimation                    m_snapshotAnimation;

    /**
     * Null until the first updateFromRecord; setDescription, getExchange, the click listeners and
     * updateSnapshotButton check it before use.
     */
    public          Record                      m_record;
    public final    ContractInfo                m_contractInfo;
    /**
     * Records what updatePricePanelScrollFlags last wrote, so the scroll flags are rewritten only
     * when the state flips. Starting at true means a first record that has prices changes nothing.
     */
    public          boolean                     m_exitUntilCollapsed                = true;
    public          boolean                     m_showExchanges;
    /**
     * Copied from every record; getExchange uses it to detect combos, and updateSnapshotDecoration
     * only decides a mode when it is non-null.
     */
    public          String                      m_conidEx;
    /**
     * Passed to BBOExchangesDialog by all three exchange click listeners, read at click time.
     */
    public          String                      m_bboExchangesKey;
    /**
     * Starts as "" rather than null, so even a first record whose extPosHolder is null differs
     * (Objects.equals("", null) is false) and triggers one updateExtPosHolder call.
     */
    public          String                      m_lastExtPosHolder                  = "";
    public          boolean                     m_snapshotMode;
    /**
     * setForceHiddenSnapshot is the only writer shown, and nothing shown clears it again.
     */
    public          boolean                     m_forceHiddenSnapshot               = false; // when set, snapshot and exchanges are not shown
    /**
     * Always equal to m_snapshotMode after setSnapshotMode runs; no other method shown writes it.
     */
    public          boolean                     m_showSnapshotExchanges;
    /**
     * Last description text written to m_descriptionTV; it starts null, so the first
     * setDescription call always sets the text.
     */
    public          String                      m_lastDescExch;

    /**
     * ALIGN_BOTTOM and BELOW anchors of the ask label, saved when setPriceText hides the price and
     * put back when it returns; both are 0 until a first hide happens.
     */
    public int m_askLabelSBelowId, m_askLabelSAlignBottomId;

    /**
     * Set by setHighLowPanel when both high and low exist; the layout listener reads it so it
     * never reveals a panel that has no data.
     */
    public boolean m_showHighLow = false;

    /**
     * Order matters here: every view must be found before setDescription and the layout listener
     * use them, and m_contractInfo must be set before setDescription, which falls back to it while
     * m_record is still null.
     */
    public PricePanelViewModel( Activity a_activity, View a_view, ContractInfo a_contractInfo, boolean a_snapshotMode )
    {
        super( a_view );

        m_activity = a_activity;
        m_pricePanel = a_view;

        // Each lookup is cast to its expected widget type, and most are given an accessibility
        // description through BaseUIUtil with null text and a fixed key.
        m_priceS= (TextView)a_view.         findViewById(R.id.priceS);
        BaseUIUtil.accessabilityDescription( m_priceS,             null, "PRICE_S" );
        m_priceT= (TextView)a_view.         findViewById(R.id.priceT);
        BaseUIUtil.accessabilityDescription( m_priceT,             null, "PRICE_T" );

        m_changeS= (TextView)a_view.        findViewById(R.id.changeS);
        BaseUIUtil.accessabilityDescription( m_changeS,            null, "CHANGE_S" );
        m_changeT = (TextView)a_view.       findViewById(R.id.changeT);
        BaseUIUtil.accessabilityDescription( m_changeT,            null, "CHANGE_T" );

        m_changePercentS = (TextView)a_view.findViewById(R.id.changePercentS);
        BaseUIUtil.accessabilityDescription( m_changePercentS,     null, "CHANGE_PERCENT_S" );
        m_changePercentT = (TextView)a_view.findViewById(R.id.changePercentT);
        BaseUIUtil.accessabilityDescription( m_changePercentT,     null, "CHANGE_PERCENT_T" );

        m_highLowPanel = a_view.            findViewById(R.id.highLowPanelS);
        BaseUIUtil.accessabilityDescription( m_highLowPanel,       null, "HIGH_LOW_PANEL_S" );

        m_highS = (TextView)a_view.         findViewById(R.id.highPriceS);
        BaseUIUtil.accessabilityDescription( m_highS,              null, "HIGH_PRICE_S" );
        m_lowS= (TextView)a_view.           findViewById(R.id.lowPriceS);
        BaseUIUtil.accessabilityDescription( m_lowS,               null, "LOW_PRICE_S" );

        m_bidPriceS = (TextView)a_view.     findViewById(R.id.bidPriceS);
        BaseUIUtil.accessabilityDescription( m_bidPriceS,          null, "BID_PRICE_S" );
        m_bidPriceT = (TextView)a_view.     findViewById(R.id.bidPriceT);
        BaseUIUtil.accessabilityDescription( m_bidPriceT,          null, "BID_PRICE_T" );

        m_bidVolumeS = (TextView)a_view.    findViewById(R.id.bidVolumeS);
        BaseUIUtil.accessabilityDescription( m_bidVolumeS,         null, "BID_VOLUME_S" );
        m_bidVolumeT = (TextView)a_view.    findViewById(R.id.bidVolumeT);
        BaseUIUtil.accessabilityDescription( m_bidVolumeT,         null, "BID_VOLUME_T" );

        m_bidXS = a_view.                   findViewById(R.id.bidXS);
        m_bidXT = a_view.                   findViewById(R.id.bidXT);
        m_bidLabelS = a_view.               findViewById(R.id.bidLabelS);

        m_askPriceS = (TextView)a_view.     findViewById(R.id.askPriceS);
        BaseUIUtil.accessabilityDescription( m_askPriceS,          null, "ASK_PRICE_S" );
        m_askPriceT = (TextView)a_view.     findViewById(R.id.askPriceT);
        BaseUIUtil.accessabilityDescription( m_askPriceT,          null, "ASK_PRICE_T" );

        m_askVolumeS = (TextView)a_view.    findViewById(R.id.askVolumeS);
        BaseUIUtil.accessabilityDescription( m_askVolumeS,         null, "ASK_VOLUME_S" );
        m_askVolumeT = (TextView)a_view.    findViewById(R.id.askVolumeT);
        BaseUIUtil.accessabilityDescription( m_askVolumeT,         null, "ASK_VOLUME_T" );

        BaseUIUtil.accessabilityDescription( m_bidXS,              null, "BID_X_S" );
        BaseUIUtil.accessabilityDescription( m_bidXT,              null, "BID_X_T" );

        m_askXS = a_view.findViewById(                    R.id.askXS);
        BaseUIUtil.accessabilityDescription( m_askXS,              null, "ASK_X_S" );
        m_askXT = a_view.findViewById(                    R.id.askXT);
        m_askLabelS = a_view.                             findViewById(R.id.askLabelS);

        BaseUIUtil.accessabilityDescription(m_askXT,               null, "ASK_X_T" );

        m_lastExchangeContainer = a_view.findViewById( R.id.lastExchangeContainer );
        BaseUIUtil.accessabilityDescription( m_lastExchangeContainer,null, "LAST_EXCHANGE_CONTAINER" );
        // Last, bid and ask containers each hold a child with the same id R.id.exchange, so each
        // is found inside its own container; searching a_view would return the same first match
        // for all three.
        m_lastExchange = (TextView)m_lastExchangeContainer.findViewById( R.id.exchange );
        BaseUIUtil.accessabilityDescription( m_lastExchange,       null, "LAST_EXCHANGE" );
        m_lastX  = (TextView)m_lastExchangeContainer.findViewById( R.id.lastX );
        BaseUIUtil.accessabilityDescription( m_lastX,              null, "LAST_X" );
        m_lastSize = (TextView)m_lastExchangeContainer.findViewById( R.id.lastSize );
        BaseUIUtil.accessabilityDescription( m_lastSize,           null, "LAST_SIZE" );

        m_lastYieldContainer = a_view.                  findViewById(R.id.lastYieldContainer);
        m_lastYieldValue = (TextView)a_view.            findViewById(R.id.lastYieldValue);
        BaseUIUtil.accessabilityDescription(m_lastYieldValue,      null, "LAST_YIELD");

        m_askYieldContainer = a_view.                   findViewById(R.id.askYieldContainer);
        m_askYieldValue = (TextView)a_view.             findViewById(R.id.askYieldValue);
        m_askYieldLabel = a_view.                       findViewById(R.id.askYieldLabel);
        BaseUIUtil.accessabilityDescription(m_askYieldValue,       null, "ASK_YIELD");

        m_bidYieldContainer = a_view.                   findViewById(R.id.bidYieldContainer);
        m_bidYieldValue = (TextView)a_view.             findViewById(R.id.bidYieldValue);
        m_bidYieldLabel = a_view.                       findViewById(R.id.bidYieldLabel);
        BaseUIUtil.accessabilityDescription(m_bidYieldValue,       null, "BID_YIELD");

        // Array order has no meaning beyond the index printed by setBidAskVisibility's error log;
        // a null entry comes from a lookup that found no view.
        m_bidAskViews = new View[]{ m_bidPriceS,
                                    m_bidPriceT,
                                    m_bidLabelS,
                                    m_bidVolumeS,
                                    m_bidVolumeT,
                                    m_bidXS,
                                    m_bidXT,
                                    a_view.findViewById( R.id.bidBackgroundS ),
                                    m_askPriceS,
                                    m_askPriceT,
                                    m_askLabelS,
                                    m_askVolumeS,
                                    m_askVolumeT,
                                    m_askXS,
                                    m_askXT,
                                    a_view.findViewById( R.id.askBackgroundS ),
                                    m_lastYieldContainer,
                                    m_askYieldContainer,
                                    m_bidYieldContainer
        };

        m_bidExchangeContainer = a_view.findViewById( R.id.bidExchangeContainer );
        BaseUIUtil.accessabilityDescription( m_bidExchangeContainer, null, "BID_EXCHANGE_CONTAINER" );
        m_bidExchange = (TextView)m_bidExchangeContainer.findViewById( R.id.exchange );
        BaseUIUtil.accessabilityDescription( m_bidExchange, null, "BID_EXCHANGE" );

        m_askExchangeContainer = a_view.findViewById( R.id.askExchangeContainer );
        BaseUIUtil.accessabilityDescription( m_askExchangeContainer, null, "ASK_EXCHANGE_CONTAINER" );
        m_askExchange = (TextView)m_askExchangeContainer.findViewById( R.id.exchange );
        BaseUIUtil.accessabilityDescription( m_askExchange, null, "ASK_EXCHANGE" );

        m_descriptionTV = a_view.           findViewById(R.id.descriptionS);
        m_extPosHolder = a_view.            findViewById(R.id.ext_pos_holder);
        m_infoIconS =  a_view.              findViewById(R.id.infoIconS );

        // The snapshot exchange and time texts are found by generic ids within the whole panel.
        m_snapshotExchangesContainer = a_view.  findViewById(R.id.snapshotExchangesContainerS );
        m_snapshotExchangesS = (TextView)a_view.findViewById(R.id.exchange_text);
        m_snapshotTimeS = (TextView)a_view.     findViewById(R.id.time_text);

        // Computes m_showExchanges from persistent storage and m_showSnapshotExchanges from the
        // mode; its return value, whether the mode changed, is not needed here.
        setSnapshotMode( a_snapshotMode );

        // The lambdas read m_record and m_bboExchangesKey when clicked, not when created, so they
        // always use the latest record; before any record they pass null codes.
        m_lastExchangeContainer.setOnClickListener( v -> BBOExchangesDialog.showDialog( m_activity, m_bboExchangesKey, m_record != null ? m_record.lastNBBOExchangeCodes() : null ));
        m_bidExchangeContainer.setOnClickListener(  v -> BBOExchangesDialog.showDialog( m_activity, m_bboExchangesKey, m_record != null ? m_record.bidNBBOExchangeCodes() : null ));
        m_askExchangeContainer.setOnClickListener(  v -> BBOExchangesDialog.showDialog( m_activity, m_bboExchangesKey, m_record != null ? m_record.askNBBOExchangeCodes() : null ));

        // The button model starts in Mode.GONE, set by its own constructor, so label and icon stay
        // hidden until updateCollapsingButton picks a mode.
        m_collapsingButtonVM = new CollapsingButtonViewModel((TextView)a_view.  findViewById(R.id.collapsingButtonLabelS),
                                                             (TextView)a_view.  findViewById(R.id.collapsingButtonLabelT),
                                                             (ImageView)a_view. findViewById(R.id.collapsingButtonIconS),
                                                             (ImageView)a_view. findViewById(R.id.collapsingButtonIconT));

        // The progress bar has no field of its own; it is shown or hidden only as part of
        // m_snapshotViews.
        final ProgressBar pb = (ProgressBar)a_view.     findViewById(R.id.snapshot_progress);
        m_snapshotRefreshText = a_view.                 findViewById(R.id.snapshot_refresh_text);
        m_snapshotRefreshIcon = a_view.                 findViewById(R.id.snapshot_refresh_iconS);
        m_snapshotViews = new View[]{ a_view.           findViewById(R.id.snapshot_progress_separator),
                                      m_snapshotRefreshIcon,
                                      m_snapshotRefreshText,
                                      pb,
                                      m_snapshotTimeS,
                                      a_view.           findViewById(R.id.snapshotRefreshIconT)};

        // Must be assigned before the next line, since setDescription falls back to the contract's
        // symbol and description when no record exists yet.
        m_contractInfo = a_contractInfo;
        setDescription();

        // The listener is attached to the tree observer of m_priceS and runs after every global
        // layout pass of that tree; no code shown removes it.
        m_priceS.getViewTreeObserver().addOnGlobalLayoutListener( new OnGlobalLayoutListener() );

        // Diagnostic only: at the first missing view it logs the whole array and the panel
        // hierarchy once, then stops checking.
        for ( View bidAskView : m_bidAskViews )
        {
            if ( bidAskView == null )
            {
                m_log.err( "Some view not found! Views:" + Arrays.toString( m_bidAskViews ) );
                logChildren( m_pricePanel );
                break;
            }
        }

        // The animation receives the panel and view ids and resolves the bid and ask views itself.
        m_snapshotAnimation = new SnapshotAnimation(    a_view,
                                                    R.id.bidBackgroundS,
                                                    R.id.askBackgroundS,
                                                    R.id.bidPriceS,
                                                    R.id.bidVolumeS,
                                                    R.id.bidXS,
                                                    R.id.bidLabelS,
                                                    R.id.bidPriceT,
                                                    R.id.askPriceS,
                                                    R.id.askVolumeS,
                                                    R.id.askXS,
                                                    R.id.askLabelS,
                                                    R.id.askPriceT  );
        }

    /**
     * Fixed name for the base class's logging, without the instance suffix used by m_log.
     */
    @Override
    public String loggerName()
    {
        return "PricePanelViewModel";
    }

    /**
     * Inner, not static, so it reads the outer panel's fields directly; onGlobalLayout runs the
     * S-view checks and then the T-view checks.
     */
    public class OnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Compares view edges measured in the layout pass that just finished; in RTL the panels
         * are mirrored, so the opposite edges are compared.
         */
        public final void updateSourceLayout()
        {
            // handleOverlapping in HighLow panel and change prices
            boolean isOverlap;
            if ( BaseUIUtil.isInRtl() )
            {
                // RTL example: high/low right edge 120, changeS left 100 and changePercentS left
                // 140 gives min 100, and 120 > 100 is an overlap.
                isOverlap = m_highLowPanel.getRight() > Math.min( m_changeS.getLeft(), m_changePercentS.getLeft() );
            }
            else
            {
                // LTR example: panel left 300, changeS right 280 and changePercentS right 320
                // gives max 320, and 300 < 320 is an overlap. INVISIBLE, not GONE, keeps the panel
                // in layout so its edges stay valid for the next check.
                isOverlap = m_highLowPanel.getLeft() < Math.max( m_changeS.getRight(), m_changePercentS.getRight() );
            }
            if ( isOverlap )
            {
                m_highLowPanel.setVisibility( View.INVISIBLE );
            }
            else
            {
                // Without this guard, a panel hidden by setHighLowPanel for missing high or low
                // data would be shown again by the next layout pass.
                if ( m_showHighLow )
                {
                    m_highLowPanel.setVisibility( View.VISIBLE );
                }
            }

            // handleOverlapping in askLabel and askVolume
            if ( m_askLabelS.getVisibility() != View.GONE )
            {
                // Ask volume grows toward the ask label; in LTR an overlap means its right edge
                // passes the label's left edge, and RTL checks the mirrored edges.
                isOverlap = BaseUIUtil.isInRtl() ? m_askVolumeS.getLeft() < m_askLabelS.getRight() :
                        m_askVolumeS.getRight() > m_askLabelS.getLeft();
                // Once the label is INVISIBLE it still keeps its bounds, so the next pass compares
                // against the same edges and can show it again when room returns.
                m_askLabelS.setVisibility( isOverlap ? View.INVISIBLE : View.VISIBLE );

                // if overlap, align to the background, else stay on the side
                if ( isOverlap )
                {
                    ((RelativeLayout.LayoutParams)m_askVolumeS.getLayoutParams()).addRule( RelativeLayout.ALIGN_END, R.id.askBackgroundS );
                }
                else
                {
                    ((RelativeLayout.LayoutParams)m_askVolumeS.getLayoutParams()).removeRule(RelativeLayout.ALIGN_END);
                }
                // Ask yield label follows the ask label, hidden under the same overlap.
                m_askYieldLabel.setVisibility(isOverlap ? View.INVISIBLE : View.VISIBLE);

                // handleOverlapping in bidLabel and bidVolume
                isOverlap = BaseUIUtil.isInRtl() ? m_bidVolumeS.getRight() > m_bidLabelS.getLeft() : m_bidVolumeS.getLeft() < m_bidLabelS.getRight();
                // Mirror of the ask check: the bid volume collides when its left edge, or its
                // right edge in RTL, crosses the bid label.
                m_bidLabelS.setVisibility( isOverlap ? View.INVISIBLE : View.VISIBLE );

                // if overlap, align to the background, else stay on the side
                if ( isOverlap )
                {
                    ((RelativeLayout.LayoutParams)m_bidVolumeS.getLayoutParams()).addRule( RelativeLayout.ALIGN_START, R.id.bidBackgroundS );
                }
                else
                {
                    ((RelativeLayout.LayoutParams)m_bidVolumeS.getLayoutParams()).removeRule(RelativeLayout.ALIGN_START);
                }
                // Bid yield label follows the bid label, hidden under the same overlap.
                m_bidYieldLabel.setVisibility(isOverlap ? View.INVISIBLE : View.VISIBLE);
            }
        }

        /**
         * Marks bidPriceS and askPriceS with the tag "transparent" while bidPriceT runs into
         * changePercentT, and copies the T views' tags back once they clear. Both branches compare
         * against the current state first, so a tag is written and a layout requested only when
         * the state flips. That stops every layout pass from requesting another one.
         */
        public final void updateTargetLayout()
        {
            // handleOverlapping in bidPrice and changePercent
            final boolean isOverlap = BaseUIUtil.isInRtl() ?
                m_changePercentT.getLeft() < m_bidPriceT.getRight() :
                        m_bidPriceT.getLeft() < m_changePercentT.getRight();

            if ( isOverlap )
            {
                // Tags still equal means the transparent state is not set yet; once set, later
                // overlapping passes skip this block.
                if ( m_bidPriceS.getTag().equals( m_bidPriceT.getTag() ) )
                {
                    m_bidPriceS.setTag("transparent");
                    m_askPriceS.setTag("transparent");
                    m_bidPriceS.requestLayout();
                    m_askPriceS.requestLayout();
                }
            }
            else if ( !m_bidPriceS.getTag().equals( m_bidPriceT.getTag() ) )
            {
                // Each S view gets the tag of its own T counterpart, bid from bid and ask from
                // ask.
                m_bidPriceS.setTag(m_bidPriceT.getTag());
                m_askPriceS.setTag(m_askPriceT.getTag());
                m_bidPriceS.requestLayout();
                m_askPriceS.requestLayout();
            }
        }

        /**
         * The S-view pass runs before the T-view pass; the two touch separate views, so neither
         * reads a result of the other.
         */
        @Override
        public void onGlobalLayout()
        {
            updateSourceLayout();
            updateTargetLayout();
        }
    }

    /**
     * m_record is stored first because updateSnapshotButton, called just below, reads it through
     * getSnapshotRecord.
     */
    @Override
    public void updateFromRecord( Record a_record, int a_changedFields )
    {
        m_record = a_record;
        if ( m_snapshotMode && SnapshotRecordManager.isSnapshotRecord( m_record ) )
        {
            updateSnapshotButton();
        }
        // Set before super.updateFromRecord, so getExchange and updateSnapshotDecoration read this
        // record's values if the super call reaches them.
        m_conidEx = a_record.conidExch();
        m_bboExchangesKey = a_record.bboExchangeKeys();

        super.updateFromRecord( a_record, a_changedFields );

        // Runs after the super call so the description reflects the record just stored.
        setDescription();
    }

    /**
     * Returns true only when the mode actually changes. Example: from false to true, sameMode is
     * false, so it returns true, m_showExchanges becomes false and m_showSnapshotExchanges true. A
     * null storage instance also leaves exchanges hidden.
     */
    public boolean setSnapshotMode( boolean a_isSnapshotMode )
    {
        boolean sameMode = a_isSnapshotMode == m_snapshotMode;
        m_snapshotMode = a_isSnapshotMode;
        IUserPersistentStorage st = UserPersistentStorage.instance();
        m_showExchanges = !m_forceHiddenSnapshot && !m_snapshotMode && st != null && st.showExchanges();
        m_showSnapshotExchanges = m_snapshotMode;
        return !sameMode;
    }

    /**
     * Builds the description from the record when one exists, else from m_contractInfo, else "".
     * It then strips a trailing exchange and combines the two for display, writing the view only
     * when the shown text changes.
     */
    public void setDescription()
    {
        String description = null;
        String extPosHolder = null;
        if ( m_record != null )
        {
            // A record with a missing description leaves description null or empty, which sends
            // control into the contract-info fallback below.
            description = BaseUIUtil.getDescription( ContractInfo.getDescription( m_record ), m_record.secType() );
            extPosHolder = m_record.extPosHolder();
        }
        if ( BaseUtils.isNull( description ) )
        {
            if ( m_contractInfo != null )
            {
                // CFD contracts with a symbol get it as a prefix. Example: symbol "ABC" and
                // description "Foo" give "ABC Foo".
                if ( BaseUtils.equals(SecType.CFD.key(), m_contractInfo.secType()) && BaseUtils.isNotNull( m_contractInfo.symbol() ) )
                {
                    description = m_contractInfo.symbol() + " " + BaseUIUtil.getDescription( m_contractInfo );
                }
                else
                {
                    description = BaseUIUtil.getDescription( m_contractInfo );
                }
            }
            else
            {
                // Neither record nor contract info yields "", so the code below never works on a
                // null string.
                description = "";
            }
        }

        // we should show combo name as description
        CharSequence tSec = getExchange( m_descriptionTV.getContext() );
        String descriptionText = BaseUtils.notNull( description );
        CharSequence descriptionExchange = descriptionText;
        if ( BaseUtils.isNotNull( tSec ) )
        {
            // Avoids showing the exchange twice. Example: "Foo EXCH" with tSec "EXCH" becomes "Foo
            // " before being combined with the exchange for display.
            if ( descriptionText.endsWith( tSec.toString() ) )
            {
                descriptionText = descriptionText.substring( 0, descriptionText.length() - tSec.length() );
            }
            descriptionExchange = BaseUIUtil.getDescriptionExchangeForDisplay( descriptionText, tSec );
        }
        String desc = descriptionExchange.toString();
        // Comparing plain strings skips redundant setText and accessibility updates on every
        // record tick.
        if ( !desc.equals(m_lastDescExch) )
        {
            m_lastDescExch = desc;
            m_descriptionTV.setText( descriptionExchange );
            BaseUIUtil.accessabilityDescription(m_descriptionTV, desc, "CONTRACT_DESC");
        }
        // Null-aware comparison, since extPosHolder stays null when there is no record.
        if (!Objects.equals(m_lastExtPosHolder, extPosHolder) )
        {
            m_lastExtPosHolder = extPosHolder;
            BaseUIUtil.updateExtPosHolder( m_extPosHolder, extPosHolder );
        }
    }

    /**
     * The three getters hand the S and T views of each value to the base class as lists via
     * fieldsAsList.
     */
    @Override
    public List getPricesFields()
    {
        return fieldsAsList( m_priceS, m_priceT );
    }

    @Override
    public List getChangePriceFields()
    {
        return fieldsAsList( m_changeS, m_changeT );
    }

    @Override
    public List getChangePercentFields()
    {
        return fieldsAsList( m_changePercentS, m_changePercentT );
    }

    /**
     * Returns null for combos, for records with an external position holder, and when there is
     * neither record nor contract info. Since && binds tighter than ||, the first test reads as
     * (record is BAG) or (conidEx is a combo).
     */
    public CharSequence getExchange( Context a_context )
    {
        if( m_record != null && SecType.BAG.equals( SecType.get( m_record.secType())) ||
            m_conidEx != null && new ConidEx( m_conidEx ).isCombo() )
        {
            return null;
        }
        if ( m_record != null && m_record.extPosHolder() != null )
        {
            return null;
        }
        // Prefers the live record over the static contract info when both are present.
        return m_record != null ? BaseUIUtil.getExchangeForDisplayWithOvernightTrading( a_context, m_record ) : m_contractInfo != null ? BaseUIUtil.getExchangeForDisplayWithOvernightTrading( a_context, m_contractInfo ) : null;
    }

    /**
     * No last price and no change hides both price views and moves the ask label below the
     * last-yield container. A price returning restores the saved anchors, then updates the
     * last-exchange and snapshot rows.
     */
    @Override
    public void setPriceText( Record a_record, int a_changedFields )
    {
        if ( a_record.lastPrice() == null && a_record.changePrice() == null )
        {
            // hide price panel elements
            if ( m_priceS != null && m_priceS.getVisibility() != View.GONE )
            {
                m_priceS.setVisibility( View.GONE );
                m_priceT.setVisibility( View.GONE );
                if ( m_askLabelS == null )
                {
                    View askLabelS = m_pricePanel.findViewById( R.id.askLabelS );
                    m_log.err( "askLabelS is null, additional search:" + askLabelS );
                    logChildren( m_pricePanel );
                }
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)m_askLabelS.getLayoutParams();
                // getRules is indexed by rule verb, and each entry holds the anchor view id, with
                // 0 meaning no anchor.
                m_askLabelSAlignBottomId = lp.getRules()[RelativeLayout.ALIGN_BOTTOM];
                m_askLabelSBelowId = lp.getRules()[RelativeLayout.BELOW];
                // An anchor of 0 removes the ALIGN_BOTTOM rule, so BELOW alone places the label.
                lp.addRule( RelativeLayout.ALIGN_BOTTOM , 0 );
                lp.addRule( RelativeLayout.BELOW, R.id.lastYieldContainer );
            }
            // With no last price there is nothing to report an exchange for, so the last-exchange
            // row is hidden whatever m_showExchanges says.
            m_lastExchangeContainer.setVisibility( View.GONE );
        }
        else
        {
            // show price panel elements
            super.setPriceText( a_record, a_changedFields );
            // Restores the anchors only on the hidden-to-visible transition; if the price was
            // never hidden, the saved ids are still 0 and this block does not run.
            if ( m_priceS != null && m_priceS.getVisibility() != View.VISIBLE )
            {
                m_priceS.setVisibility( View.VISIBLE );
                m_priceT.setVisibility( View.VISIBLE );
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)m_askLabelS.getLayoutParams();
                lp.addRule( RelativeLayout.ALIGN_BOTTOM , m_askLabelSAlignBottomId );
                lp.addRule( RelativeLayout.BELOW, m_askLabelSBelowId );
            }

            // Exchange display depends on the flag from setSnapshotMode or showExchanges, which is
            // false in snapshot mode and when forced hidden.
            if ( m_showExchanges )
            {
                m_lastExchangeContainer.setVisibility( View.VISIBLE );
                // Null codes become "" before formatting, so the pattern still renders rather than
                // inserting null.
                m_lastExchange.setText( String.format(EXCHANGES, BaseUtils.notNull(a_record.lastNBBOExchangeCodes()) ) );
                String s = a_record.lastSize();
                // The size and its separator are shown or removed together, so no separator
                // appears next to an empty size.
                if ( BaseUtils.isNotNull( s ) )
                {
                    m_lastSize.setText( s );
                    m_lastSize.setVisibility( View.VISIBLE );
                    m_lastX.setVisibility( View.VISIBLE );
                }
                else
                {
                    m_lastSize.setVisibility( View.GONE );
                    m_lastX.setVisibility( View.GONE );
                }
            }
            else
            {
                m_lastExchangeContainer.setVisibility(View.GONE);
            }

            // Mirrors m_snapshotMode, so this row appears only in snapshot mode.
            if ( m_showSnapshotExchanges )
            {
                m_snapshotExchangesContainer.setVisibility( View.VISIBLE );
                BaseUIUtil.setSnapshotDataPanelTexts( m_activity, m_snapshotExchangesS, m_snapshotTimeS, a_record );
            }
            else
            {
                m_snapshotExchangesContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the info icon only outside snapshot and forced-hidden modes, and only when
     * BaseUIUtil.getMktDataShowMode returns 8 for the record's exchange or listing exchange.
     */
    public void setMarketDataShowMode( Record a_record )
    {
        boolean snapShot = m_snapshotMode || m_forceHiddenSnapshot;
        setMarketDataShowMode( ! snapShot &&  BaseUIUtil.getMktDataShowMode( a_record, a_record.getExchangeOrListingExchange(), false ) == 8 );
    }

    /**
     * The click listener is cleared when hidden, so the icon and its handler always change
     * together.
     */
    public void setMarketDataShowMode( boolean a_show )
    {
        BaseUIUtil.visibleOrGone( m_infoIconS, a_show );
        m_infoIconS.setOnClickListener( a_show ? m_infoClickListener : null );
    }

    /**
     * Shows or hides every snapshot view at once. On show, it re-hides refresh icon and text while
     * an animation runs, then starts the icon animation if the snapshot record needs it.
     */
    public final void setSnapshotAnimationVisibility( boolean a_isVisible )
    {
        BaseUIUtil.visibleOrGone( a_isVisible, m_snapshotViews );
        if ( a_isVisible )
        {
            if ( m_snapshotAnimation.isAnimationRunning()) // do not show Snapshot button, because animation is running
            {
                BaseUIUtil.visibleOrGone( m_snapshotRefreshIcon, false );
                BaseUIUtil.visibleOrGone( m_snapshotRefreshText, false );
            }
            // Its result, whether the button should be enabled, is not used here;
            // updateSnapshotButton is where it counts.
            startSnapshotIconAnimationIfNeeded( getSnapshotRecord() );
        }
    }

    /**
     * Dereferences m_record, so callers must hold a record; updateSnapshotButton checks this
     * first.
     */
    private Record getSnapshotRecord()
    {
        return Control.instance().getSnapshotRecord( m_record.conidExch() );
    }

    /**
     * One listener serves the refresh text and the collapsing button's snapshot and details modes.
     */
    public void setSnapshotOnClickListener( View.OnClickListener l )
    {
        m_snapshotRefreshText.setOnClickListener( l );
        m_collapsingButtonVM.setSnapshotAndDetailsClickListener( l );
    }

    public void setBondReportOnClickListener( View.OnClickListener listener )
    {
        m_collapsingButtonVM.setBondReportClickListener(listener);
    }

    /**
     * runOnUiThread runs the body at once on the UI thread and posts it otherwise, so this is
     * callable from the animation finish callback and from updateFromRecord. With no record the
     * button stays enabled; outside snapshot mode startSnapshotIconAnimationIfNeeded also returns
     * true.
     */
    public void updateSnapshotButton()
    {
        m_activity.runOnUiThread( () ->
        {
            final boolean isEnabled = m_record != null ? startSnapshotIconAnimationIfNeeded( getSnapshotRecord() ) : true;
            m_collapsingButtonVM.setEnabled( isEnabled, CollapsingButtonViewModel.Mode.SNAPSHOT );
         } );
    }

    /**
     * The base decorations run first, then the collapsing button mode and the app-bar scroll flags
     * are derived from the same record.
     */
    @Override
    public void updateDecorations( Record a_record, int a_changedFields )
    {
        super.updateDecorations( a_record, a_changedFields );
        updateCollapsingButton(a_record);
        updatePricePanelScrollFlags(a_record);
    }

    /**
     * After the base texts, the high/low, bid/ask and info-icon states are refreshed for the same
     * record.
     */
    @Override
    public void updateTexts( Record a_record, int a_changedFields )
    {
        super.updateTexts( a_record, a_changedFields );
        setHighLowPanel( a_record );
        setBidAskPanel( a_record );
        setMarketDataShowMode( a_record );
    }

    public final void updateCollapsingButton(final Record record)
    {
        // Both deciders are always called because each has side effects: snapshot-view visibility
        // and bond data visibility. A null result means no opinion, while GONE is a real decision
        // that still wins over the other.
        CollapsingButtonViewModel.Mode snapshotMode = updateSnapshotDecoration(record);
        CollapsingButtonViewModel.Mode bondReportMode = updateBondRecordDecoration(record);

        // So far we could not have Snapshot and Bond Decoration in the same time in CollapsingButton
        if (snapshotMode != null && bondReportMode != null)
        {
            S.err("We could not have Snapshot and BondRecord decorations in PricePanel in the same time, because both represented in the same CollapsingButtonViewHolder. Fallback to Snapshot decoration.");
            m_collapsingButtonVM.setMode(snapshotMode);
        }
        else if (snapshotMode != null)
        {
            m_collapsingButtonVM.setMode(snapshotMode);
        }
        else if (bondReportMode != null)
        {
            m_collapsingButtonVM.setMode(bondReportMode);
        }
        else
        {
            // Reached only when neither decider has an opinion, for example no bond report and no
            // conidEx yet.
            m_collapsingButtonVM.setMode(CollapsingButtonViewModel.Mode.GONE);
        }
    }

    /**
     * Returns GONE where no button may appear, SNAPSHOT or DETAILS from the record's market data
     * availability, and null when no decision can be made yet. Example: availability "X", with
     * length 1, returns null and leaves the choice to the bond decider.
     */
    public final CollapsingButtonViewModel.Mode updateSnapshotDecoration(final Record record)
    {
        if (m_snapshotMode)
        {
            setSnapshotAnimationVisibility(true);
            return CollapsingButtonViewModel.Mode.GONE;  // We don't show any decoration inside snapshot activity
        }
        else
        {
            setSnapshotAnimationVisibility(false);
        }

        if (m_forceHiddenSnapshot)
        {
            return CollapsingButtonViewModel.Mode.GONE; // We can not snapshot at this point
        }

        // With this feature off, the snapshot side always returns null here, after the visibility
        // work above.
        if (Control.instance().allowedFeatures().allowShowExchanges())
        {
            if (BaseUtils.isNotNull(m_conidEx))
            {
                final String mktDataAvailability = record.mktDataAvailability();
                // A null availability skips this length test and goes straight to the
                // MktDataAvailability checks below.
                if (mktDataAvailability != null && mktDataAvailability.length() < 2)
                {
                    // So we can not make a final decision. just Return.
                    return null;
                }

                if (MktDataAvailability.isIncomplete(mktDataAvailability))
                {
                    // means it's still loading
                    return null;
                }

                if (MktDataAvailability.isSnapshot(mktDataAvailability))
                {
                    return CollapsingButtonViewModel.Mode.SNAPSHOT;
                }

                if (MktDataAvailability.isDetails(mktDataAvailability))
                {
                    return CollapsingButtonViewModel.Mode.DETAILS;
                }
            }
        }

        return null;
    }

    /**
     * A report starting with "http", which also covers "https", selects BOND_REPORT. Any other
     * non-null value selects GONE and logs an error, and null returns no opinion; each case also
     * sets the bond data visibility.
     */
    public final CollapsingButtonViewModel.Mode updateBondRecordDecoration(final Record record)
    {
        if (record.bondReport() != null)
        {
            if (record.bondReport().startsWith("http"))
            {
                setBondMktDataVisibility(true);
                return CollapsingButtonViewModel.Mode.BOND_REPORT;
            }
            else
            {
                S.err("bond report link is invalid");
                setBondMktDataVisibility(false);
                return CollapsingButtonViewModel.Mode.GONE;
            }
        }
        else
        {
            setBondMktDataVisibility(false);
            return null;
        }
    }

    // This method intended to be override in inheritors. Need to hide appropriate view with Bond Market Data inside.
    public void setBondMktDataVisibility(boolean isVisible) {}

    /**
     * INVISIBLE rather than GONE keeps the panel's space, so the change views and the overlap test
     * see a stable layout.
     */
    public final void setHighLowPanel( Record a_record )
    {
        m_showHighLow = BaseUtils.isNotNull( a_record.high() ) && BaseUtils.isNotNull( a_record.low() );
        if ( ! m_showHighLow )
        {
            m_highLowPanel.setVisibility( View.INVISIBLE );
        }
        else
        {
            m_highLowPanel.setVisibility( View.VISIBLE );
            // Both prices go through the same rendering hint, so high and low match in format.
            CharSequence charSequence = BaseUIUtil.createPipsPrice( a_record.high(), a_record.priceRenderingHint() );
            m_highS.setText( charSequence );

            charSequence = BaseUIUtil.createPipsPrice( a_record.low(), a_record.priceRenderingHint() );
            m_lowS.setText( charSequence );
        }
    }

    /**
     * No bid and no ask hides the whole bid/ask group. Otherwise both sides, volumes, separators,
     * exchange rows and, for allowed security types, yields are filled.
     */
    public final void setBidAskPanel( Record a_record )
    {
        final boolean hasBidAskData = a_record.bidPrice() != null || a_record.askPrice() != null;

        // This first call may show the exchange rows, but when data is present the rows are set
        // again below and end up visible only if some exchange codes exist.
        setExchangesPanels( hasBidAskData );

        if ( hasBidAskData )
        {
            // bid and ask prices and labels> make sure it's visible
            setBidAskVisibility( View.VISIBLE );
            CharSequence charSequence = BaseUIUtil.createBidAskPrice( a_record.bidPrice(), a_record.priceRenderingHint() );
            String sizeBidText = a_record.bidSize();

            m_bidPriceS.setText( charSequence );
            m_bidPriceT.setText( charSequence );
            m_bidVolumeS.setText( sizeBidText );
            m_bidVolumeT.setText( sizeBidText );

            String bidExchCodes = a_record.bidNBBOExchangeCodes();
            m_bidExchange.setText( String.format(EXCHANGES, BaseUtils.notNull(bidExchCodes)) );


            // Example: a bid price with an empty size still shows the separator; it becomes
            // INVISIBLE, keeping its space, only when both are empty.
            boolean showX = BaseUtils.isNotNull( charSequence ) || BaseUtils.isNotNull( sizeBidText );
            BaseUIUtil.visibleOrInvisible( m_bidXS, showX );
            BaseUIUtil.visibleOrInvisible( m_bidXT, showX );

            charSequence = BaseUIUtil.createBidAskPrice( a_record.askPrice(), a_record.priceRenderingHint() );
            String sizeAskText = a_record.askSize();
            m_askPriceS.setText( charSequence );
            m_askPriceT.setText( charSequence );
            m_askVolumeS.setText( sizeAskText );
            m_askVolumeT.setText( sizeAskText );

            String askExchCodes = a_record.askNBBOExchangeCodes();
            m_askExchange.setText( String.format(EXCHANGES, BaseUtils.notNull(askExchCodes)) );

            // Exchange rows need the exchange flag and at least one side with codes; both rows
            // share one visibility, so they stay aligned.
            int exchangeVis = m_showExchanges && ( BaseUtils.isNotNull( bidExchCodes ) || BaseUtils.isNotNull( askExchCodes ) ) ? View.VISIBLE : View.GONE;
            showX = BaseUtils.isNotNull( charSequence ) || BaseUtils.isNotNull( sizeAskText );
            m_bidExchangeContainer.setVisibility( exchangeVis );
            m_askExchangeContainer.setVisibility( exchangeVis );
            m_askXS.setVisibility( showX ? View.VISIBLE : View.INVISIBLE );
            m_askXT.setVisibility( showX ? View.VISIBLE : View.INVISIBLE );

            // Uses the stored m_record's security type, not a_record's, to decide whether yields
            // are shown.
            boolean allowInfo = ContractDetailsData.isBondDataAllowed( m_record != null ? m_record.secType() : null );
            BaseUIUtil.visibleOrGone(m_lastYieldContainer, allowInfo);
            BaseUIUtil.visibleOrGone(m_bidYieldContainer, allowInfo);
            BaseUIUtil.visibleOrGone(m_askYieldContainer, allowInfo);

            // Yield texts are written only when shown, so hidden yields keep their old values.
            if (allowInfo)
            {
                m_lastYieldValue.setText(a_record.lastYield());
                m_bidYieldValue.setText(a_record.bidYield());
                m_askYieldValue.setText(a_record.askYield());
            }
        }
        else
        {
            setBidAskVisibility( View.GONE );
        }
    }

    /**
     * m_bidPriceS stands for the whole group: when it already has the target visibility, nothing
     * is touched and false is returned.
     */
    public final boolean setBidAskVisibility( final int visibility )
    {
        boolean stateChanged = m_bidPriceS.getVisibility() != visibility;
        if ( stateChanged )
        {
            for ( int i = 0; i < m_bidAskViews.length; i++ )
            {
                if ( m_bidAskViews[i] == null )
                {
                    m_log.err("bidAskViews[" + i + "] is null");
                    logChildren(m_pricePanel);
                }
                m_bidAskViews[i].setVisibility( visibility );
            }
        }
        return stateChanged;
    }

    /**
     * Both containers share one flag, so the bid and ask exchange rows always appear together.
     */
    public final void setExchangesPanels( final boolean a_isVisible )
    {
        int visibilityFlag = m_showExchanges && a_isVisible ? View.VISIBLE : View.GONE;

        m_bidExchangeContainer.setVisibility( visibilityFlag );
        m_askExchangeContainer.setVisibility( visibilityFlag );
    }

    /**
     * Clears SCROLL_FLAG_EXIT_UNTIL_COLLAPSED when the record has no last, bid or ask price, and
     * sets it again once any of them appears. The other scroll flags are kept, and
     * m_exitUntilCollapsed stops repeated writes.
     */
    public final void updatePricePanelScrollFlags( Record a_record )
    {
        if ( a_record.lastPrice() == null && a_record.bidPrice() == null && a_record.askPrice() == null )
        {
            if ( m_exitUntilCollapsed )
            {
                m_exitUntilCollapsed = false;
                AppBarLayout.LayoutParams params = ( AppBarLayout.LayoutParams ) m_pricePanel.getLayoutParams();
                // AND with the complement clears just this bit. Example: flags 0b0011 with the bit
                // 0b0010 gives 0b0001.
                params.setScrollFlags( params.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED );
                m_pricePanel.requestLayout();
            }
        }
        else if ( !m_exitUntilCollapsed )
        {
            m_exitUntilCollapsed = true;
            AppBarLayout.LayoutParams params = ( AppBarLayout.LayoutParams ) m_pricePanel.getLayoutParams();
            params.setScrollFlags( params.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED );
            m_pricePanel.requestLayout();
        }
    }

    /**
     * The cast requires the panel's root view to be a TwsCollapsingLayout.
     */
    public void setExpanded( boolean a_expand, boolean a_animate )
    {
        ((TwsCollapsingLayout)m_pricePanel).setExpanded( a_expand, a_animate );
    }

    /**
     * Forced-hidden and snapshot modes override the request, then the stored record is replayed so
     * the rows reflect the new flag.
     */
    public void showExchanges( boolean a_show )
    {
        m_showExchanges = !m_forceHiddenSnapshot && !m_snapshotMode && a_show;
        if ( m_record != null )
        {
            updateFromRecord( m_record );
        }
    }

    /**
     * Sets the flag with no forced-hidden or snapshot checks and toggles only the last-exchange
     * row; the bid and ask rows change on the next setBidAskPanel.
     */
    public void updateExchangesContainerVisibility( boolean a_show )
    {
        m_showExchanges = a_show;
        BaseUIUtil.visibleOrGone( m_lastExchangeContainer, m_showExchanges );
    }

    public void showOrHide( boolean a_show )
    {
        BaseUIUtil.visibleOrGone( m_pricePanel, a_show );
    }

    public TextView getDescription()
    {
        return m_descriptionTV;
    }

    public TextView getExtPosHolder()
    {
        return m_extPosHolder;
    }

    /**
     * Depth-first dump of the view tree to the error log; the checks here call it as a diagnostic
     * when an expected view is missing.
     */
    public final void logChildren( View root )
    {
        if ( root instanceof ViewGroup == false )
        {
            return;
        }
        ViewGroup vg = (ViewGroup)root;
        m_log.err( root + "getChildCount() == " + vg.getChildCount() );
        for ( int i = 0; i < vg.getChildCount(); i++ )
        {
            View childAt = vg.getChildAt( i );
            m_log.err( "childAt[" + i + "] == " + childAt );
            logChildren( childAt );
        }
    }

    /**
     * Static, so it holds no panel reference. It shows one mode at a time on a pair of labels and
     * icons, and routes clicks on the S views to the listener for that mode.
     */
    public static class CollapsingButtonViewModel
    {
        public final TextView  m_labelS;
        public final TextView  m_labelT;
        public final ImageView m_iconS;
        public final ImageView m_iconT;

        /**
         * Null only until the constructor's setMode(GONE) runs.
         */
        public Mode m_mode;

        public View.OnClickListener m_snapshotAndDetailsClickListener;
        public View.OnClickListener m_bondReportClickListener;

        /**
         * Each mode carries a label and an icon; GONE carries none, which tells setupViews to hide
         * everything.
         */
        public enum Mode
        {
            GONE,
            SNAPSHOT(ExpandContDetViewHolder.SNAPSHOT, R.drawable.refresh),
            DETAILS(ExpandContDetViewHolder.DETAILS, R.drawable.help_vec),
            /**
             * The bond report label is resolved once, when the enum is initialised.
             */
            BOND_REPORT(L.getString(R.string.BOND_REPORT), R.drawable.bond_report);

            private final String                m_text;
            private final int                   m_iconId;

            /**
             * A null label with icon 0 makes setupViews hide all four views.
             */
            Mode() { this(null, 0); }

            Mode(String a_text, int a_iconId)
            {
                m_text = a_text;
                m_iconId = a_iconId;
            }

            /**
             * Shows and fills all four views only when the mode has both a label and an icon, and
             * otherwise hides them all.
             */
            private void setupViews(TextView a_labelS, TextView a_labelT, ImageView a_iconS, ImageView a_iconT)
            {
                if (m_text != null && m_iconId != 0)
                {
                    a_labelS.setVisibility(View.VISIBLE);
                    a_labelT.setVisibility(View.VISIBLE);
                    a_labelS.setText(m_text);
                    a_labelT.setText(m_text);

                    a_iconS.setVisibility(View.VISIBLE);
                    a_iconT.setVisibility(View.VISIBLE);
                    a_iconS.setImageResource(m_iconId);
                    a_iconT.setImageResource(m_iconId);
                }
                else
                {
                    a_labelS.setVisibility(View.GONE);
                    a_labelT.setVisibility(View.GONE);

                    a_iconS.setVisibility(View.GONE);
                    a_iconT.setVisibility(View.GONE);
                }
            }
        }

        public CollapsingButtonViewModel(TextView a_labelS,
                                  TextView a_labelT,
                                  ImageView a_iconS,
                                  ImageView a_iconT )
        {
            m_labelS = a_labelS;
            m_labelT = a_labelT;
            m_iconS = a_iconS;
            m_iconT = a_iconT;
            // m_mode is still null here, so the inequality in setMode holds and GONE really is
            // applied.
            setMode( Mode.GONE );
        }

        /**
         * A same-mode call is a no-op. A real change re-enables the S views, so a button disabled
         * in one mode does not carry that into the next.
         */
        public void setMode( Mode a_mode )
        {
            if ( m_mode != a_mode )
            {
                m_mode = a_mode;
                m_labelS.setEnabled( true );
                m_iconS.setEnabled( true );
                m_mode.setupViews( m_labelS, m_labelT, m_iconS, m_iconT );
                setupClickListeners( a_mode );
            }
        }

        /**
         * Ignores requests meant for a mode that is no longer current. Example: a late SNAPSHOT
         * disable after the mode switched to BOND_REPORT leaves the button enabled and logs a
         * warning.
         */
        public void setEnabled(boolean a_b, Mode a_mode)
        {
            if ( m_mode == a_mode)
            {
                m_labelS.setEnabled( a_b );
                m_iconS.setEnabled( a_b );
            }
            else
            {
                S.warning( "CollapsingButtonViewModel.setEnabled(...) is skipped, because current Mode != incoming Mode parameter." );
            }
        }

        /**
         * Re-applies listeners for the current mode, so it works whether it is called before or
         * after setMode.
         */
        public void setSnapshotAndDetailsClickListener( View.OnClickListener a_l)
        {
            m_snapshotAndDetailsClickListener = a_l;
            setupClickListeners( m_mode );
        }

        public void setBondReportClickListener( View.OnClickListener a_l)
        {
            m_bondReportClickListener = a_l;
            setupClickListeners( m_mode );
        }

        /**
         * Only the S label and icon receive click listeners; GONE clears them so a hidden button
         * has no handler.
         */
        public final void setupClickListeners( Mode a_mode )
        {
            switch ( a_mode )
            {
                case SNAPSHOT:
                case DETAILS:
                {
                    m_labelS.setOnClickListener( m_snapshotAndDetailsClickListener );
                    m_iconS.setOnClickListener( m_snapshotAndDetailsClickListener );
                    break;
                }
                case BOND_REPORT:
                {
                    m_labelS.setOnClickListener( m_bondReportClickListener );
                    m_iconS.setOnClickListener( m_bondReportClickListener );
                    break;
                }
                default:
                {
                    m_labelS.setOnClickListener( null );
                    m_iconS.setOnClickListener( null );
                }
            }
        }
    }

    /**
     * Attached to the info icon by setMarketDataShowMode; clicking opens the activity's managed
     * dialog with id 162.
     */
    public final View.OnClickListener m_infoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View a_v )
        {
            m_activity.showDialog( 162 );
        }
    };

    /**
     * Hides exchange rows at once and blocks snapshot decoration; setSnapshotMode and
     * showExchanges keep m_showExchanges false from then on.
     */
    public void setForceHiddenSnapshot()
    {
        m_forceHiddenSnapshot = true;
        m_showExchanges = false;
    }

    /**
     * Bound to this panel, so when the snapshot animation finishes the button's enabled state is
     * recomputed.
     */
    public final Runnable m_snapshotAnimationFinishCallback = this::updateSnapshotButton;

    /**
     * Outside snapshot mode there is no animation, and it returns true, which keeps the snapshot
     * button enabled.
     */
    public final boolean startSnapshotIconAnimationIfNeeded( Record a_record )
    {
        return m_snapshotMode ? m_snapshotAnimation.startSnapshotIconAnimationIfNeeded( a_record, m_snapshotAnimationFinishCallback )  : true;
    }
}
