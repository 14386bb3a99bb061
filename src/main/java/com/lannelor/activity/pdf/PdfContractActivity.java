/*
 * Lets the user type an underlying symbol and pick an expiry before opening the PDF chart.
 * Submitting the symbol calls queryDates on the subscription, which asks APdfManager. When dates
 * arrive, onDatesLoaded rebuilds the spinner from the manager's expiries and selects either a
 * saved expiry or the manager's current one. The Next button proceeds only when the manager's
 * symbol matches the typed text and expiries are loaded; otherwise it queries again. When it
 * proceeds, it clears chart state and starts PdfChartActivity with the chosen expiry. The edited
 * symbol and the selection are kept on the subscription across recreation. Standalone mode changes
 * startup checks, the back key and the navigation menu.
 */
package com.lannelor.activity.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.INavigationRootActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import pdf.PdfChartUserChanges;
import pdf.PdfExpiry;

import utils.S;

@Deprecated
public class PdfContractActivity extends BaseActivity<PdfContractSubscription> implements INavigationRootActivity {

	private EditText m_symbol;
	private Button m_nextButton;
	private Spinner m_datesSpinner;
	private PdfContractSubscription m_subscription;
	private PdfConfigLogic m_configLogic;
	
	@Override
	public boolean allowShowNavMenu() {
		return !Control.standaloneProbLab();
	}
	
	/**
	 * Reuses the cached field, or else a subscription that locateSubscription finds, and only
	 * creates a new one when neither exists, so repeated calls return the same object.
	 */
	@Override
	public PdfContractSubscription getSubscription() {
		if (m_subscription != null)
			return m_subscription;
		
		final PdfContractSubscription subscription = locateSubscription();
		if (subscription != null) {
			m_subscription = subscription;
		} else
			m_subscription = new PdfContractSubscription(this);
		
		return m_subscription;
	}
	
	@Override
	public boolean allowedToCreate(final boolean restoring) {
		// In standalone mode, auto-logout state is cleared and TwsApp.correctStartUp() replaces
		// the base startup check.
		if (Control.standaloneProbLab())
			AutoLogoutMgr.clearState();
		
		return Control.standaloneProbLab() ? TwsApp.correctStartUp() : super.allowedToCreate(restoring); 
	}
	
	@Override
	public void onSaveInstanceStateGuarded(Bundle outState) {
		// Both values are read before the super call and stored on the subscription, not in the
		// bundle, so getSubscription can find them again after recreation.
		final String symbolEdited = m_symbol.getText().toString();
		final PdfExpiry selectedItem = (PdfExpiry)m_datesSpinner.getSelectedItem();
		super.onSaveInstanceStateGuarded(outState);
		m_subscription.saveSelectedItem(symbolEdited, selectedItem);
	}
	
	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		setFullscreen();
		setDarkTheme();
	    APdfManager.init();
		
		// Called here so that m_subscription is set before onCreate and the later callbacks use
		// the field directly.
		getSubscription();
		
		setContentView(BaseUIUtil.createLayeredLayout(this, R.layout.pdf_contract, Control.standaloneProbLab()));

        m_nextButton = (Button) findViewById(R.id.next_btn);
        m_nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	onNextBtn();
            }
        });
        
        m_datesSpinner = (Spinner)findViewById(R.id.date);
        // Stays disabled until showDates receives a non-empty list.
        m_datesSpinner.setEnabled(false);
        
        m_symbol = (EditText)findViewById(R.id.symbol);
        BaseUIUtil.accessabilityDescription(m_symbol, m_subscription.symbolEdited(), "SYMBOL");
        // The OR keeps the existing input type bits and only adds the no-suggestions flag.
        m_symbol.setInputType(m_symbol.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        // The keyboard's editor action hides the keyboard and looks up expiries for the typed
        // symbol.
        BaseUIUtil.setEditorAction(this, m_symbol, new Runnable() {
        	@Override
        	public void run() {
        		BaseUIUtil.hideVK(PdfContractActivity.this, m_symbol.getWindowToken());
            	queryDates();
        	}
        });
        
        if (Control.whiteLabeled()) {
        	((TextView)findViewById(R.id.coName)).setText(Control.instance().whiteLabeledShortName());
        }
        
        m_configLogic = new PdfConfigLogic(this, R.id.options);
        
        findViewById(R.id.about).setVisibility(View.GONE);
        
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				showPdfIntro(PdfContractActivity.this);
			}
		});
        
		// Runs only on a fresh start with no saved state, and only when
		// Config.INSTANCE.pdfIntroShown() returns true.
		if (savedInstanceState == null)
			if (Config.INSTANCE.pdfIntroShown())
				showPdfIntro(this);
		
		if (Control.standaloneProbLab())
			TwsUncaughtExceptionHandler.deleteCrashReport();
	}
	
	@Override
	public boolean installFifthClick() {
		return Control.standaloneProbLab() ? true : super.installFifthClick();
	}

	@Override
	public View fifthClickView() {
		return Control.standaloneProbLab() ? getWindow().findViewById(R.id.coIcon) : super.fifthClickView();
	}

	@Override
	public void onResumeGuarded() {
	    super.onResumeGuarded();
	    
	    final PdfExpiry selectedItem = m_subscription.savedSelectedItem();
	    final String symbolEdited = m_subscription.symbolEdited(); 
	    // A symbol saved on the subscription wins over the field text. Either way a non-null
	    // string is passed, so the manager's symbol is not used on this path.
	    showSymbolAndDates(symbolEdited == null ? m_symbol.getText().toString() : symbolEdited, selectedItem);		
		
	    if (Control.standaloneProbLab())
	    	Client.instance().loginSubscription().showDelayedMessageIfExists();
	}
	
	@Override
	public void onDestroyGuarded() {
		super.onDestroyGuarded();
		// Skipped when states().saveInstanceState() is true, which keeps the manager subscribed
		// while the activity is being recreated.
		if (!states().saveInstanceState())
			APdfManager.instance().unsubscribe();
	}
	
	/**
	 * A null symbol falls back to the manager's symbol. If that is also null, the field keeps its
	 * text. The spinner is rebuilt in every case.
	 */
	public void showSymbolAndDates(String symbolEdited, PdfExpiry selectedItem) {

		if (symbolEdited == null) {
			final APdfManager pdfManager = APdfManager.instance();
			symbolEdited = pdfManager.symbol();
		}

		if (symbolEdited != null)
			m_symbol.setText(symbolEdited);

		this.showDates(selectedItem);
	}

	/**
	 * The activity proceeds only when the manager has expiries, the spinner has items, and the
	 * field text equals the manager's symbol exactly. Example: the manager holds "ABC" and the
	 * field reads "ABC ", so this is not a match and queryDates runs again with the trimmed "ABC".
	 */
	public void onNextBtn() {
		
		final APdfManager pdfManager = APdfManager.instance();

		final List<PdfExpiry> expiries = pdfManager.expiries();

		final boolean validDates = 
			expiries != null && 
			!expiries.isEmpty() && 
			m_datesSpinner.getCount() > 0;

		boolean validSymbol = BaseUtils.equals(m_symbol.getText().toString(), pdfManager.symbol());

		if (!validDates || !validSymbol) {
			queryDates();
			return;
		}
		
		final Intent intent = new Intent(this, PdfChartActivity.class);
		final PdfExpiry pdfExpiry = (PdfExpiry)m_datesSpinner.getSelectedItem();
		intent.putExtra("com.lannelor.intent.expiry", pdfExpiry.expiry());
		
		final APdfManager pdfMan = APdfManager.instance();
		// When a chart is cached for the same expiry, a RESET_ALL custom query is sent with no
		// callback to drop earlier user adjustments; resetChart runs in every case.
		if (pdfMan.chartData() != null && BaseUtils.equals(pdfMan.expiry(), pdfExpiry.expiry())) {
			S.log("PdfChart reset", true);			
			APdfManager.instance().queryCustomPdfChart(PdfChartUserChanges.RESET_ALL, null);
		}
		pdfMan.resetChart();
		
		startActivity(intent);
		// Marks the subscription as canceled, so late date replies are ignored once the chart
		// screen is open.
		m_subscription.inactivate();
	}

	/**
	 * The expiry to select is the saved item's expiry, or else the manager's current one. The
	 * first matching index is selected; if nothing matches, the spinner keeps the adapter's
	 * default selection.
	 */
	private void showDates(PdfExpiry selectedItem) {
		final APdfManager pdfManager = APdfManager.instance();

		final List<PdfExpiry> expiries = pdfManager.expiries();

		showDates(expiries);

		final String selectedExpiry = selectedItem == null ? null : selectedItem.expiry();
		final String expiry = selectedExpiry == null ? pdfManager.expiry() : selectedExpiry; 
		
		if (expiry != null && expiries != null) {
			int index = -1;
			for (int i = 0; i < expiries.size(); i++) {
				final PdfExpiry e = expiries.get(i);
				if (BaseUtils.equals(e.expiry(), expiry)) {
					index = i;
					break;
				}
			}

			if (index != -1)
				m_datesSpinner.setSelection(index);
		}
	}
	
	/**
	 * A null list counts as empty. The spinner is enabled only when at least one expiry is listed.
	 */
	public void showDates(List<PdfExpiry> expiries) {
		if (expiries == null)
			expiries = new ArrayList<PdfExpiry>();
		final PdfExpiry[] dateArray = expiries.toArray(new PdfExpiry[expiries.size()]);
		PdfExpiryAdapter adapter = new PdfExpiryAdapter(dateArray);
		
		m_datesSpinner.setAdapter(adapter);
		m_datesSpinner.setEnabled(!expiries.isEmpty());
	}

	/**
	 * When BaseUtils.isNotNull rejects the trimmed text, a toast asks for a symbol. Otherwise the
	 * spinner is emptied first, so expiries from the previous symbol cannot be picked while the
	 * query runs.
	 */
	private void queryDates() {
		final String symbol = m_symbol.getText().toString().trim();
		if (BaseUtils.isNotNull(symbol)) {
			showDates(new ArrayList<PdfExpiry>());
			m_subscription.queryDates(symbol);
		} else {
			Toast.makeText(this, R.string.ENTER_SYMBOL, Toast.LENGTH_SHORT).show();
		}
	}

	public void onDatesLoaded() {
		// The work is posted to the UI thread because showSymbolAndDates changes views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing null for both arguments takes the symbol and the selected expiry from
				// the manager.
				showSymbolAndDates(null, null);
			}
		});
	}
	
	public void onDatesCancelled() {
		showSymbolAndDates(null, null);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// dialog id 2 is the exit-app dialog
		if (Control.standaloneProbLab() && keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(2);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		if (id == 2)
			return UIUtil.createExitAppDialog(this);

		return super.onCreateDialog(id);
	}

	/**
	 * Shows each expiry as its text, in bold when regular() is true, and uses different padding
	 * for the closed spinner and the dropdown.
	 */
	public class PdfExpiryAdapter extends ArrayAdapter<PdfExpiry> {
		public final LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		public PdfExpiryAdapter(final PdfExpiry[] dateArray) {
			super(PdfContractActivity.this, android.R.layout.simple_spinner_item, dateArray);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Closed view: 1 px left padding and 2 px top and bottom; the dropdown uses 8 on those
			// sides.
			return createView(position, convertView, parent, 1, 2);
		}

		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			return createView(position, convertView, parent, 8, 8);
		}

		public final View createView(final int position, View convertView,
				final ViewGroup parent, final int left, final int other) {
			if (convertView == null)
				convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);

			final TextView tv = (TextView) convertView;
			final PdfExpiry item = getItem(position);
			tv.setText(item.expiry());
			tv.setTypeface(item.regular() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// The right padding is always 0; top and bottom both use the same value.
			convertView.setPadding(left, other, 0, other);
			return convertView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return m_configLogic.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return m_configLogic.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// PdfConfigLogic gets the first chance; any item it does not handle goes to the base
		// activity.
		if (m_configLogic.onOptionsItemSelected(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}

	public static void showPdfIntro(final Activity activity) {
		activity.startActivity(new Intent(activity, PdfIntroActivity.class));
	}

}
