/*
 * Builds one collapsible section of a contract details screen. The constructor inflates a shared
 * section frame into the given parent, sets up the title row, runs the subclass's init hook, and
 * then inflates the section's own layout into a hidden container. Tapping the title of an
 * expandable section flips the expanded state and tells the section subscription. It then animates
 * the container's height between near zero and its measured height over 300 ms, notifying
 * registered listeners when the animation starts and ends. Record updates from updateFromRecord
 * are handed to onRecordChangedInUI on the UI thread.
 */
package com.lannelor.activity.contractdetails2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.md.IRecordListenableWithFlags;
import com.lannelor.shared.ui.AnimationEndListener;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;

import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;

import portfolio.PartitionAllocationFlagsHolder;

public abstract class BaseCdSectionWrapper implements IRecordListenableWithFlags {
    public final View m_sectionRoot;
	/**
	 * Taken from the helper's subscription in the constructor; every use checks subscription() for
	 * null first.
	 */
	public BaseCDSectionSubscription m_subscription;
	/**
	 * Starts false, so a new section is collapsed; only setExpandedInt changes it.
	 */
	public boolean m_expanded;
	public final ICdSectionHelper m_helper;
	/**
	 * Null until inflateIfNeeded first runs; once set it is never cleared, so the section layout
	 * is inflated at most once.
	 */
	public View m_sectionView;

	public final int m_sectionResId;

	public ChevronView m_indicator;
	public boolean m_expandable;
	public ContractInfo m_contractInfo;
	public final ViewGroup m_sectionContainer;
	public final String m_id;
	/**
	 * The helper's listener, when it is not null, is registered first; destroy empties the list.
	 */
	public final List<ICdSectionEventsListener> m_eventsListeners;

    //////////////////////////////////////////////
	//////////////  CONSTRUCTORS   ///////////////
    //////////////////////////////////////////////

	public BaseCdSectionWrapper(final String id, final ViewGroup root, final ICdSectionHelper helper,
            final ContractInfo contractInfo, final int sectionResId, final int titleResId)
	{
        // Resolves the title text through L and makes the section expandable.
        this(id, root, helper, contractInfo, sectionResId, L.getString(titleResId), true);
	}

    public BaseCdSectionWrapper(final String id, final ViewGroup root, final ICdSectionHelper helper,
            final ContractInfo contractInfo, final int sectionResId, final String title) {
        this(id, root, helper, contractInfo, sectionResId, title, true);
    }

    public BaseCdSectionWrapper(final String id, final ViewGroup root, final ICdSectionHelper helper,
            final ContractInfo contractInfo, final int sectionResId, final String title, boolean expnadable)
	{
		this(id, root, helper, contractInfo, sectionResId, title, expnadable, null);
	}

    /**
     * Order matters here: m_id is assigned before getSectionSubscription because that call reads
     * id(). init runs inside this constructor, before any subclass field initializers run.
     */
    public BaseCdSectionWrapper(final String id, final ViewGroup root, final ICdSectionHelper helper,
                                final ContractInfo contractInfo, final int sectionResId,
                                final String title, final boolean expandable, final Object param)
    {
        m_id = id;
        m_sectionResId = sectionResId;
        m_expandable = expandable;
        m_contractInfo = contractInfo;
        m_helper = helper;
        m_subscription = getSectionSubscription(m_helper);
        m_eventsListeners = new ArrayList<ICdSectionEventsListener>();
        final ICdSectionEventsListener l = m_helper.eventListener();
        if (l != null) {
            m_eventsListeners.add(l);
        }
        final LayoutInflater inflater = LayoutInflater.from(root.getContext());
        // Inflated with attachToRoot false so the parent's layout params apply, then added to the
        // parent explicitly.
        m_sectionRoot = inflater.inflate(R.layout.contract_details_section, root, false);
        root.addView(m_sectionRoot);

        initTitle(title);

        m_sectionContainer = (ViewGroup) m_sectionRoot.findViewById(R.id.sectionContainer);
        // The container starts empty and GONE, which matches m_expanded being false.
        m_sectionContainer.removeAllViews();
        m_sectionContainer.setVisibility(View.GONE);

        init(param);

        // The section layout is inflated right away, so its views exist even while the section is
        // collapsed.
        inflateIfNeeded();
    }

    /**
     * Asks the helper's subscription for the per-section subscription, keyed by the helper's
     * activity and this section's id.
     */
    public BaseCDSectionSubscription getSectionSubscription(final ICdSectionHelper helper) {
        return helper.getSubscription().getSectionSubscription(helper.activity(), id());
    }

    /////////////////////////////////////////////
	////////////  ABSTRACT METHODS   ////////////
    /////////////////////////////////////////////

    public abstract void init(final Object param);

	/**
	 * Lifecycle and state hooks do nothing by default; subclasses override the ones they need.
	 */
	public void onResume()   {}
    public void saveInstanceState(Bundle b) {}
    public void restoreInstanceState(Bundle b) {}

    /**
     * Hides the whole title row for flat sections and otherwise sets the title text and finds the
     * chevron. Non-expandable sections get no click listener and their chevron is hidden. This
     * runs from the constructor, before m_sectionContainer is assigned, which is why only the
     * click handler reads the container.
     */
    public View initTitle(final String title) {
        final View titleContainer = m_sectionRoot.findViewById(R.id.sectionTitleContainer);
        if (flatSection()) {
            titleContainer.setVisibility(View.GONE);
        }
        final TextView tv = (TextView) titleContainer.findViewById(R.id.sectionTitle);
        tv.setText(title);
        m_indicator = (ChevronView) titleContainer.findViewById(R.id.sectionIndicator);

        //  onClick
        if (m_expandable) {
            titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Checked again because expandable(false) can clear the flag after the
                    // listener is attached.
                    if (!m_expandable) {
                        return;
                    }

                    // Taps are ignored while an animation is still running, so a second tap cannot
                    // start another animation midway.
                    final Animation a = m_sectionContainer.getAnimation();
                    if ((a != null) && a.hasStarted() && !a.hasEnded()) {
                        return; // animation is running
                    }

                    // This is the state before the toggle, so true means the tap collapses the
                    // section.
                    final boolean expanded = isExpanded(); 
                    int h;
                    if (expanded) {
                        // Collapsing starts from the height currently on screen.
                        h = m_sectionContainer.getHeight();
                        setExpandedInt(false);
                    } else {
                        // Expanding measures the container at the section root's exact width with
                        // unbounded height to get its full content height. The height is then
                        // pinned to 1 so the animation grows from almost nothing.
                        setExpandedInt(true);
                        UIUtil.visibleOrGone(m_sectionContainer, true);

                        m_sectionContainer.measure(View.MeasureSpec.makeMeasureSpec(
                                m_sectionRoot.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        h = m_sectionContainer.getMeasuredHeight();
                        m_sectionContainer.getLayoutParams().height = 1;
                    }
                    // The subscription is told after the flag has already been flipped.
                    if (subscription() != null) {
                        subscription().resubscribeOnExpandedStateChange(BaseCdSectionWrapper.this);
                    }

                    final int staticHeight = h;
                    
                    //  animation
                    final Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // Collapsing uses h*(1-t) and expanding uses h*t. For h=400 and t=0.25
                            // that gives 300 and 100 pixels. The last frame at t=1 returns the
                            // height to WRAP_CONTENT.
                            m_sectionContainer.getLayoutParams().height = (interpolatedTime == 1)
                                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                                    : (int) (staticHeight * (expanded ? (1 - interpolatedTime) : interpolatedTime));
                            m_sectionContainer.requestLayout();
                        }
                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                        @Override
                        public boolean willChangeTransformationMatrix() {
                            return false;
                        }};
                    animation.setDuration(300);
                    animation.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(final Animation a) {
                            // A collapse must end by setting GONE, because the last frame restored
                            // WRAP_CONTENT and the full content would show again.
                            if (expanded) {
                                m_sectionContainer.setVisibility(View.GONE);
                            }
                            onAnimationFinished(!expanded);
                            notifyListeners(BaseCdSectionWrapper.Event.ANIMATION_FINISHED, !expanded);
                        }
                    });
                    m_sectionContainer.startAnimation(animation);

                    // The hooks and listeners receive the new state, which is the opposite of the
                    // captured flag.
                    setIndicatorDirection(!expanded);
                    onAnimationStarted(!expanded);
                    notifyListeners(BaseCdSectionWrapper.Event.ANIMATION_STARTED, !expanded);
                }
            });
        } else {
            m_indicator.setVisibility(View.GONE);
        }

        return titleContainer;
    }
    
    /**
     * UP means expanded and DOWN means collapsed.
     */
    public final void setIndicatorDirection(final boolean expanded) {
        m_indicator.direction(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
    }

    /**
     * Updates the flag, inflates the layout if needed, turns the chevron and syncs the
     * subscription. It leaves the container's visibility to the caller.
     */
    public void setExpandedInt(final boolean expanded) {
        m_expanded = expanded;
        inflateIfNeeded();
        setIndicatorDirection(expanded);
        if (subscription() != null) {
            subscription().setExpanded(expanded);
        }
    }

    /**
     * Switches state without animation and sets the container's visibility directly; no listeners
     * are notified.
     */
    public void setExpanded(final boolean expanded) {
        setExpandedInt(expanded);
        UIUtil.visibleOrGone(m_sectionContainer, expanded);
    }

    public final void inflateIfNeeded() {
        if (m_sectionView == null) {
            // With attachToRoot true, inflate returns the container it was given, so m_sectionView
            // refers to m_sectionContainer. onInflated follows so subclasses can look up the new
            // views.
            m_sectionView = LayoutInflater.from(
                m_sectionRoot.getContext()).inflate(m_sectionResId, m_sectionContainer, true);
            onInflated();
        }
    }

    public void onInflated() {}

    public enum Event { ANIMATION_STARTED, ANIMATION_FINISHED }


    /**
     * Calls each listener in registration order, mapping the event to the started or finished
     * callback.
     */
    public final void notifyListeners(final BaseCdSectionWrapper.Event event, final boolean expanded) {

        for (final ICdSectionEventsListener l: m_eventsListeners) {

            switch (event) {
            case ANIMATION_STARTED:
                l.onStateChangeStarted(m_id, this, expanded);
                break;

            case ANIMATION_FINISHED:
                l.onStateChangeFinished(m_id, this, expanded);
                break;
            }

        }
    }

    /**
     * Default of 120 sp converted to pixels.
     */
    public int minPostExpandViewportHeight() {
        return BaseUIUtil.convertSpToPx(120);
    }

    public void onAnimationStarted(final boolean expand)    {}
    public void onAnimationFinished(final boolean expand)    {}

    public boolean physicalDeliverable(final Record rec) {
        // All four conditions must hold: the record exists, it supports physical delivery, the
        // allowed features permit it, and the user is not a demo user. The null check comes first
        // so the record is never dereferenced when null.
        return rec != null &&
            rec.supportsPhysicalDelivery() &&
            control().allowedFeatures().allowPhysicalDelivery() &&
            !Client.instance().isDemoUser();
    }
    
    ///////////////////////////////////////////////////
    ////////////  IRecordListenableWithFlags   ////////////
    ///////////////////////////////////////////////////
    @Override
    public void updateFromRecord(final Record rec) {
    	// runOnUiThread runs the handler at once when already on the UI thread and otherwise posts
    	// it there.
    	m_helper.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	onRecordChangedInUI(rec);
            }
        });
    }

    public void onRecordChangedInUI(final Record rec) {}

    @Override
    public FlagsHolder flags() {
        // Returns a new empty holder on every call.
        return new FlagsHolder();
    }

	@Override
	public PartitionAllocationFlagsHolder partitionFlags() {
		return PartitionAllocationFlagsHolder.EMPTY_HOLDER;
	}

    public String id() {
		return m_id;
	}    

    public void onSecTypeUpdated(final SecType secType) {}

    ///////////////////////////////////////////////////
    ////////////////////  PROPERTIES   ////////////////
    ///////////////////////////////////////////////////
    public void expandable(boolean expandable) { m_expandable = expandable; }
    public boolean expandable()                { return m_expandable; }
    public boolean isExpanded()                { return m_expanded; }
    /**
     * Subclasses returning true lose the title row; initTitle reads this during construction.
     */
    public boolean flatSection()               { return false; }
    public ContractInfo contractInfo()         { return m_contractInfo; }
    public ICdSectionHelper helper()           { return m_helper; }
    /**
     * Only clears the listeners; the views stay in the parent.
     */
    public void destroy()                      { m_eventsListeners.clear(); }
    public ViewGroup sectionContainer()        { return m_sectionContainer; }
    public View sectionRoot()                  { return m_sectionRoot; }
    public BaseCDSectionSubscription subscription()    { return m_subscription; }

    public void showSection(boolean visible) {
        UIUtil.visibleOrGone(m_sectionRoot, visible);
    }

    /**
     * A root that is INVISIBLE or GONE both count as not visible.
     */
    public boolean sectionVisible() {
        return (m_sectionRoot != null) && (m_sectionRoot.getVisibility() == View.VISIBLE);
    }

    private Control control() {
        return Control.instance();
    }
}
