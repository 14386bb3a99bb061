/*
 * Shows the bulletins kept by the shared bulletins handler one at a time in a WebView, with Next
 * and Previous buttons and a position index. While resumed, the fragment registers itself as the
 * handler's viewer, and the handler pushes the bulletin to display through
 * updateFromBulletinHandler. A bulletin left on screen for 500 ms is marked read through a
 * main-thread Handler message. The bulletin to reopen is carried in the saved state and the
 * fragment arguments under one key; NO_BULLETIN means the handler chooses.
 */
package com.lannelor.activity.bulletin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.bulletin.BulletinsMessageHandler;
import com.lannelor.shared.bulletin.IBulletinDetailsViewer;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.IDismissListener;
import com.lannelor.shared.util.WebHtmlUtil;

import notify.NotifyBulletinMessage;

import utils.BaseLinkUtil;

public class BulletinDetailsFragment extends BaseFragment implements IBulletinDetailsViewer {
	
	private static final int READ_MSG = 1;
	private static final int NO_BULLETIN = -1;
	private IDismissListener m_listener;
	private BulletinsMessageHandler m_bulletinsHandler;
	private boolean m_onScreen;
	private WebView m_webView;
	private Button m_nextButton;
	private Button m_prevButton;
	private TextView m_bulletinCountIndex;
	private View m_noBulletinText;
	private String m_bulletinStyle;
	private View m_warningImage;
	/**
	 * Server id of the bulletin to show on resume, or NO_BULLETIN to take the handler's current
	 * one.
	 */
	private int m_bulletinToShow = NO_BULLETIN;

	/**
	 * Bound to the main looper, so the delayed read mark reaches the bulletins handler on the UI
	 * thread; only READ_MSG messages carrying a bulletin are posted to it.
	 */
	private final Handler m_readHandler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
			NotifyBulletinMessage bulletin = (NotifyBulletinMessage)msg.obj;
			m_bulletinsHandler.markAsRead(bulletin);
		}
	};

	@Override
	public void onScreen(boolean onScreen) {
		m_onScreen = onScreen;
		if (onScreen && m_bulletinsHandler != null) {
			markAsReadIfNeeded(m_bulletinsHandler.currentBulletin());
		}
	}

	/**
	 * If the WebView cannot be inflated, no views or listeners are set and m_webView stays null,
	 * which makes updateFromBulletinHandler do nothing. A saved bulletin id is read once and then
	 * overwritten with NO_BULLETIN. The arguments are consulted only when nothing was saved and
	 * all bulletins are already read.
	 */
	@Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		Pair<Boolean, View> pair = WebHtmlUtil.inflateWebView(inflater, R.layout.bulletin_details, container, false);
		View root = pair.second;
		m_bulletinsHandler = SharedFactory.getClient().loginSubscription().asyncNotificationManager().bulletinsMessageHandler();
		final boolean webViewResolved = pair.first;
		if (webViewResolved) {
			m_bulletinStyle = WebHtmlUtil.createCssStyleTws(getContext());
			m_prevButton = (Button) root.findViewById(R.id.prev_button);
			m_nextButton = (Button) root.findViewById(R.id.next_button);
			m_webView = (WebView) root.findViewById(R.id.bulletin_web_view);
			// At the last bulletin, Next acts as Done and closes the host through the dismiss
			// listener, if one is set.
			View.OnClickListener nextListener = v -> {
                if (m_bulletinsHandler.hasNextBulletin()) {
                    m_bulletinsHandler.showNextPrevBulletin(BulletinsMessageHandler.Action.NEXT);
                } else {
                    if(m_listener != null){
                        m_listener.dismiss();
                    }
                }
            };
			View.OnClickListener prevListener = v -> m_bulletinsHandler.showNextPrevBulletin(BulletinsMessageHandler.Action.PREVIOUS);
			m_nextButton.setOnClickListener(nextListener);
			m_prevButton.setOnClickListener(prevListener);
			m_bulletinCountIndex = (TextView) root.findViewById(R.id.bulletin_count_index);
			m_noBulletinText = root.findViewById(R.id.no_bulletin_text);
			m_warningImage = root.findViewById(R.id.warning_image);
			configureWebView();
			if (bundle != null) {
				m_bulletinToShow = bundle.getInt("com.lannelor.act.order.orderId", NO_BULLETIN);
				bundle.putInt("com.lannelor.act.order.orderId", NO_BULLETIN);
			}
			if (m_bulletinToShow == NO_BULLETIN && m_bulletinsHandler.allBulletinsRead()) {
				Bundle arguments = getArguments();
				m_bulletinToShow = arguments != null ? arguments.getInt("com.lannelor.act.order.orderId", NO_BULLETIN)
						: NO_BULLETIN;
			}
		}
		return root;
	}

	/**
	 * Registering as viewer lets the handler call back on navigation. The flag is set before the
	 * first update, so the shown bulletin's read timer starts.
	 */
	@Override public void onResumeGuarded() {
		super.onResumeGuarded();
		m_onScreen = true;
		m_bulletinsHandler.viewer(this);
		if (m_bulletinToShow == NO_BULLETIN) {
			updateFromBulletinHandler(m_bulletinsHandler.currentBulletin(true));
		} else {
			updateFromBulletinHandler(m_bulletinsHandler.getAndSetCurrentBulletin(m_bulletinToShow));
		}
	}

	@Override public void onPauseGuarded() {
		super.onPauseGuarded();
		// Dropping the pending message means a bulletin seen for less than the delay is not marked
		// read.
		m_readHandler.removeMessages(READ_MSG);
		m_bulletinsHandler.viewer(null);
		m_onScreen = false;
	}
	
	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		
	}

	@Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
		return BaseSubscription.NULL_SUBSCRIPTION;
	}
	
	@Override public void onSaveInstanceGuarded(Bundle bundle) {
		NotifyBulletinMessage currentBulletin = m_bulletinsHandler.currentBulletin();
		if (currentBulletin != null) {
			bundle.putInt("com.lannelor.act.order.orderId", currentBulletin.serverId());
		}
	}	
	
	/**
	 * Cancels any earlier pending mark first, so only the bulletin that stays on screen counts.
	 * Flipping past one after 300 ms leaves it unread, while staying 500 ms marks the current one.
	 */
	private void markAsReadIfNeeded(NotifyBulletinMessage bulletin){
		m_readHandler.removeMessages(READ_MSG);
		if (bulletin != null && m_onScreen) {
			//User read the message, schedule a mark as read in the future
			Message msg = m_readHandler.obtainMessage(READ_MSG, bulletin);
			m_readHandler.sendMessageDelayed(msg, 500);
		}
	}
	
	@Override public void updateFromBulletinHandler(NotifyBulletinMessage bulletin) {
		if (m_webView != null) {
			markAsReadIfNeeded(bulletin);
			if (bulletin != null) {
				String htmlText = WebHtmlUtil.injectCssStyle(bulletin.text(), getCustomStyle(bulletin.text()));
				m_webView.loadDataWithBaseURL(null, WebHtmlUtil.injectDocumentDirection(htmlText), "text/html", "UTF-8", null);
			}
			// currentBulletinInd is zero-based: index 1 of 5 bulletins fills the title with 2 and
			// 5.
			int bulletinCount = m_bulletinsHandler.bulletinsCount();
			if(bulletinCount > 0){
				m_bulletinCountIndex.setText(String.format(L.getString(R.string.BULLETIN_TITLE), m_bulletinsHandler.currentBulletinInd() + 1, bulletinCount));
				m_noBulletinText.setVisibility(View.GONE);
				m_warningImage.setVisibility(View.VISIBLE);
				m_webView.setVisibility(View.VISIBLE);
			}else{
				m_noBulletinText.setVisibility(View.VISIBLE);
				m_warningImage.setVisibility(View.GONE);
				m_webView.setVisibility(View.GONE);
			}
			// Next stays visible while a later bulletin exists or a dismiss listener can act on
			// Done. Otherwise it is INVISIBLE, keeping its layout space while bulletins exist, and
			// GONE when there are none. Previous uses the same fallback.
			m_nextButton.setVisibility(m_bulletinsHandler.hasNextBulletin() || m_listener != null ? View.VISIBLE : (bulletinCount > 0 ? View.INVISIBLE : View.GONE));
			m_nextButton.setText(L.getString(m_bulletinsHandler.hasNextBulletin() ? R.string.NEXT : R.string.DONE));
			m_prevButton.setVisibility(m_bulletinsHandler.hasPrevtBulletin() ? View.VISIBLE : (bulletinCount > 0 ? View.INVISIBLE : View.GONE));

			saveLastSelectedBulletin();
		}
	}

	/**
	 * Once every bulletin is read, the current one's server id is kept so a reopened screen
	 * returns to it. While unread ones remain, NO_BULLETIN lets the handler pick. The value is
	 * also written into the arguments, which onCreateViewGuarded reads.
	 */
	private void saveLastSelectedBulletin() {
		boolean allRead = m_bulletinsHandler.allBulletinsRead();
		if (allRead) {
			NotifyBulletinMessage bulletin = m_bulletinsHandler.currentBulletin();
			if (bulletin != null) {
				m_bulletinToShow = bulletin.serverId();
			}
		} else {
			m_bulletinToShow = NO_BULLETIN;
		}

		Bundle arguments = getArguments();
		if (arguments != null) {
			arguments.putInt("com.lannelor.act.order.orderId", m_bulletinToShow);
		}
	}

	public String getCustomStyle(String text) {
		//Only inject our own style when the bulletin html brings no styling or colors of its own
		return (text.indexOf("<style") >= 0 || text.indexOf("<TABLE style") >= 0 || text.indexOf(" color=") >= 0 || text.indexOf(" style=") >= 0) ? "" : m_bulletinStyle;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(){
		// Pages come from the cache when present. JavaScript is allowed for the bulletin HTML, and
		// link loads go through BulletinsWebClient.
		WebSettings settings = m_webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);  //Cache first!!!
		settings.setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new BulletinsWebClient());
	}

	public class BulletinsWebClient extends WebViewClient {

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if(BaseLinkUtil.isSSOLinkURLBased(url)){
				return AssoAuthenticator.openBrowserForSSOLink(m_webView.getContext(), url);
			}
			return super.shouldOverrideUrlLoading(view, request);
		}
	}

	/**
	 * Setting a listener also keeps Next visible on the last bulletin, labelled Done.
	 */
	public void dismissListener(IDismissListener listener){
		m_listener = listener;
	}
}
