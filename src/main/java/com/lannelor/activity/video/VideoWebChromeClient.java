package com.lannelor.activity.video;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.lannelor.shared.web.IGen2WebappProcessor;
import com.lannelor.shared.web.WebChromeClientWithInjections;

import utils.S;

/**
 * A variant of {@link WebChromeClientWithInjections} that moves the video
 * view of the web page into a full-screen container when it asks to be shown
 * full screen, and puts the normal view back when it is hidden again.
 *
 * @see WebChromeClientWithInjections
 */
public abstract class VideoWebChromeClient extends WebChromeClientWithInjections {

	/**
	 * @param nonFullScreenView view hidden while the video is full screen
	 * @param fullScreenView container the video view is added to, matching its parent in width and height
	 * @param processor web app processor passed to the base class
	 */
	public VideoWebChromeClient(final View nonFullScreenView, final ViewGroup fullScreenView, final IGen2WebappProcessor processor) {
		super(processor);
		S.debug("VideoWebChromeClient<> nonFullScreenView=" + nonFullScreenView + "; " + "fullScreenView=" + fullScreenView);
		m_nonFullScreenView = nonFullScreenView;
		m_fullScreenView = fullScreenView;
	}

	/**
	 * See {@link WebChromeClient#onShowCustomView(View, CustomViewCallback)}
	 *
	 * @see WebChromeClient#onShowCustomView(View, CustomViewCallback)
	 */
	@Override
	public void onShowCustomView(final View view, final CustomViewCallback callback) {
		// Errors raised here or in the posted runnable are logged and never reach the WebView
		// caller.
		try {
			S.debug("onShowCustomView: "+ view);
			// Only a FrameLayout is moved into the full-screen container; any other view is
			// ignored, and the callback is then neither stored nor notified.
			if(view instanceof FrameLayout){
				// the switch to full screen is posted to the handler
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						try {
							final FrameLayout frameLayout = (FrameLayout) view;
							S.debug(" focusedChild: "+frameLayout.getFocusedChild()
									 +"; m_nonFullScreenView: "+m_nonFullScreenView
									 +"; m_fullScreenView: "+m_fullScreenView
									 );
							/*
							 * Hide the normal view, then show the full-screen
							 * one holding the video
							 */
							m_nonFullScreenView.setVisibility(View.GONE);
							// A view can have only one parent, so showing a second custom view
							// before hiding the first may throw here; the error is logged and the
							// state flag is not set.
							m_fullScreenView.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							// The callback and container are kept so onHideCustomView can notify
							// and detach exactly the view added here.
							m_callback = callback;
							m_videoViewContainer = frameLayout;
							m_fullScreenView.setVisibility(View.VISIBLE);
							// The flag is set only after the view was added, so onHideCustomView
							// stays a no-op if adding failed.
							m_isVideoFullScreen = true;
							onToggledFullScreen(true);
						} catch (Exception e) {
							S.err("onShowCustomView.post error: "+e,e);
						}
					}
				});
			}
		} catch (Exception e) {
			S.err("onShowCustomView error: "+e,e);
		}
	}

	/**
	 * See {@link WebChromeClient#onShowCustomView(View, int, CustomViewCallback)}
	 */
	@Override
	public void onShowCustomView(final View view, final int requestedOrientation, final CustomViewCallback callback) {
		// The requested orientation is dropped, and the call goes to this class's two-argument
		// override.
		onShowCustomView(view, callback);
	}

	/**
	 * Returns the {@linkplain #m_videoViewContainer video element} from full
	 * screen to normal size. Does nothing unless the video is full screen.
	 */
	@Override
	public void onHideCustomView() {
		S.debug("onHideCustomView() m_isVideoFullScreen="+m_isVideoFullScreen);
		// The check runs before posting and again in the runnable, so of two quick calls while
		// full screen only the first restores the view and fires onToggledFullScreen(false).
		if (!m_isVideoFullScreen)
			return;
		// the switch back to normal size is posted to the handler
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!m_isVideoFullScreen)
					return;
				// notify the callback only while the full-screen view is still attached
				if (m_fullScreenView.isAttachedToWindow() && m_callback != null) {
					try {
						m_callback.onCustomViewHidden();
					} catch (Exception e) {
						S.err("Error calling callback.onCustomViewHidden(): "+e,e);
					}
				}
				// Restoring runs even when the callback was skipped, so the layout always returns
				// to normal once this runnable runs.
				m_nonFullScreenView.setVisibility(View.VISIBLE);
				m_fullScreenView.removeView(m_videoViewContainer);
				m_fullScreenView.setVisibility(View.GONE);
				m_isVideoFullScreen = false;
				// Clearing the callback stops a later hide from notifying a callback for a custom
				// view that has already been hidden.
				m_callback = null;
				onToggledFullScreen(false);
			}
		});
	}

	/**
	 * Handles the back press while the video is full screen by hiding it.
	 *
	 * @return true if user's back-press is processed here
	 */
	public boolean onBackPressed() {
		S.log("VideoWebChromeClient.onBackPressed() m_isVideoFullScreen="+m_isVideoFullScreen);
		if (m_isVideoFullScreen) {
			// The hide is posted, so isVideoFullScreen() still returns true right after this call.
			onHideCustomView();
			return true;
		}
		return false;
	}

	/**
	 * @return true while video is full screen
	 */
	public boolean isVideoFullScreen() {
		return m_isVideoFullScreen;
	}

	/**
	 * Called after the video has been switched to or from full screen.
	 *
	 * @param full true if the video is now full screen, false if it is back to normal size
	 */
	public abstract void onToggledFullScreen(boolean full);

	public final View m_nonFullScreenView;
	public final ViewGroup m_fullScreenView;

	// stored upon video being shown, up until video has been hidden:
	public boolean m_isVideoFullScreen;
	public CustomViewCallback m_callback;
	public FrameLayout m_videoViewContainer;
}
