/*
 * Static helpers shared by the app's screens, covering view lookup and visibility, keyboard and
 * editor wiring, text fitting, span-based price and exchange text, market-data show modes,
 * dialogs, theme resources, bitmap sizing, intent and URL launching, and masking of log text. The
 * integer show mode from getMktDataShowMode (1 delayed, 2 rejected, 3 realtime, 4 no data, 5
 * halted, 6 frozen, 7 and 8 non-consolidated, -1 undefined) feeds the description, color,
 * indicator and price-decoration helpers. Shared static state matters to callers. s_density must
 * be set through density(float) before the adjustText overloads and companyLogoSizer give
 * density-scaled results. N_A and s_currentHomePackage are filled lazily on first use, and
 * SECRET_LOG_ENTRIES holds encrypted values that registerNewSecret adds and the log-masking method
 * reads.
 */
package com.lannelor.shared.util;

import account.Account;

import amc.connection.LoginParameters;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Annotation;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.contractdetails.BBOExchangesDialog;
import com.lannelor.shared.app.AutoLogoutMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.crypto.CryptoBadgeDescriptor;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.log.TLogImplementation;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.msg.DetailedErrorDialog;
import com.lannelor.shared.msg.IconDialog;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.msg.SuppressibleInfoDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.ExternalStorageUtility;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.BrowserNavigationHelper;
import com.lannelor.shared.ui.component.UnderlineOnPressTextView;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.ui.table.BaseTableWithEmptyViewAdapter;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.google.android.material.snackbar.Snackbar;
import com.ib.utils.IbCommonUtils;

import contract.ComboLegSecType;
import contract.ConidEx;
import contract.ContractInfo;
import contract.Currency;
import contract.SecType;
import contract.TypeGroupSection;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.MktDataAvailability;
import control.PriceRule;
import control.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import login.UserCredentials;

import notify.SuppressedIdsNotifyMessage;

import orders.OrderDataRecord;

import portfolio.Position;

import trades.Trade;

import utils.AdvErrorDialogData;
import utils.BaseDeviceInfo;
import utils.BaseLinkUtil;
import utils.DateFormatHelper;
import utils.NamedLogger;
import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

public abstract class BaseUIUtil {

	/**
	 * Package whose context createIntent builds intents against; setAppPackageName switches it
	 * between the two hard-coded package names.
	 */
	public static String APP_PACKAGE_NAME = "com.lannelor.handydsa";
	/**
	 * Cached localized "not available" text, filled by getNA on first call; frozenDecorationNeeded
	 * compares prices against it ignoring case.
	 */
	public static String N_A;
	public static String s_closeWebAppAfterDownloadUrl;
	/**
	 * Home-screen package cached by getCurrentLauncherPackage after its first lookup; nothing here
	 * refreshes it.
	 */
	public static String s_currentHomePackage;
	/**
	 * Display density set through density(float). While it is 0, the adjustText overloads fall
	 * back to a fixed 14 px minimum, and dp-based minimums and the logo floor in companyLogoSizer
	 * convert to 0 px.
	 */
	public static float s_density;
	public static boolean s_isPrivateHotKeyManagerInaccessible;
	/**
	 * When true, allowedToShow returns false.
	 */
	public static boolean s_simulateCollapseAll;
	/**
	 * Zero-width lookahead split. Text is cut just before each hyphen or whitespace character, so
	 * each separator stays at the start of the following token; for example, "A-B C" splits into
	 * "A", "-B" and " C".
	 */
	public static final Pattern PATTERN_WORDSPLIT = Pattern.compile("(?=(\\-|\\s))");
	/**
	 * Encrypted values masked out of log text. The set is copy-on-write, so registerNewSecret and
	 * clearSecrets can run while the masking loop iterates over it.
	 */
	public static final Set<String> SECRET_LOG_ENTRIES = new CopyOnWriteArraySet<>();
	/**
	 * Logger used by the autofill helpers near the end of the class.
	 */
	public static NamedLogger AFLL_LOG = new NamedLogger("AFLL", 10, 20000L);

	/**
	 * Paired getter and setter for s_density; the value should be set once the display metrics are
	 * known, before text fitting runs.
	 */
	public static float density() { return s_density; }
	public static void density(float density) { s_density = density; }

	/**
	 * The cast is unchecked at compile time. A view with that id that is not a TextView throws
	 * ClassCastException, and a missing id gives null.
	 */
	public static TextView findTextView(View view, int idRes) {
		return (TextView)view.findViewById(idRes);
	}

	/**
	 * Searches the view's own subtree first, then repeats the search in each ancestor's subtree
	 * while walking up. A match nearer the starting branch therefore wins, and null comes back
	 * once the root has been searched without a hit.
	 */
	public static View findDeepView(View view, int idRes) {
		View deepView = view.findViewById(idRes);
		if (deepView == null) {
			ViewParent parent = view.getParent();
			if (parent != null && parent instanceof View) {
				deepView = findDeepView((View)parent, idRes);
			}
		}
		return deepView;
	}

	public static View findParent(View view, Class parentClazz) {
		// The starting view itself counts: if it is already an instance of parentClazz, it is
		// returned unchanged.
		if (parentClazz.isAssignableFrom(view.getClass())) return view;
		ViewParent parent = view.getParent();
		if (parent != null && parent instanceof View)
			return findParent((View)parent, parentClazz);
		else
			return null;
	}

	/**
	 * The consumer runs only when the id is found. The returned view, or null, tells the caller
	 * whether the task ran, and the cast to T is unchecked.
	 */
	public static <T extends View> View findViewAndApply(View container, int idRes, Consumer<T> task) {
		View view = container.findViewById(idRes);
		if (view != null) {
			task.accept((T) view);
		}
		return view;
	}

	public static <T extends View> View findViewAndApply(AppCompatActivity activity, int idRes, Consumer<T> task) {
		View view = activity.findViewById(idRes);
		if (view != null) {
			task.accept((T) view);
		}
		return view;
	}

	/**
	 * For ids a layout must contain. It throws at lookup instead of returning null, so a missing
	 * view fails here and not later as a NullPointerException.
	 */
	public static View findViewOrThrowException(View container, int idRes) {
		View view = container.findViewById(idRes);
		if (view == null) {
			throw new RuntimeException("Can not find view " + idRes + " in container " + container);
		}
		return view;
	}

	public static View findViewOrThrowException(AppCompatActivity activity, int idRes) {
		View view = activity.findViewById(idRes);
		if (view == null) {
			throw new RuntimeException("Can not find view " + idRes + " in activity " + activity);
		}
		return view;
	}

	/**
	 * Hides the soft keyboard attached to the window that owns binder.
	 */
	public static void hideVK(Context context, IBinder binder) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(binder, 0);
	}

	/**
	 * @return text size
	 */
	public static float adjustText(TextView tv, CharSequence text, int width, int mode) {
		// if density is set than minSize equals to 9 * density otherwise to 14
		return adjustText(tv, text, width, s_density > 0 ? (int) ( 9 * s_density + 0.5f ) : 14, mode);
	}

	/**
	 * Here the literal 1 binds to the int mode parameter, not to a float minSize. The text is
	 * therefore measured line by line (mode 1) against the default minimum size.
	 */
	public static void adjustText(TextPaint tv, String text, int width) {
		adjustText(tv, text, width, 1);
	}

	/**
	 * Same overload resolution: 1 is taken as the mode, so the density-based default minimum
	 * applies.
	 */
	public static void adjustText(TextView tv, CharSequence text, int width) {
		adjustText(tv, text, width, 1);
	}

	public static float adjustText(TextView tv, CharSequence text, int width, float minSize) {
		// The float minSize is in dp. It goes to the five-argument float overload, which converts
		// it to pixels.
		return adjustText(tv, text, width, minSize, 1);
	}

	public interface TextEditorCommitCallBack {
		void commitText(EditText editText);
	}

	/**
	 * Two routes commit the edit: a hardware Enter key-down on the view whose id is editorId, and
	 * the IME Done action. Both hide the keyboard, call commitText and drop focus. If
	 * hiddenFocusRequester is given, focus moves there so the editor does not take it back.
	 */
	public static void configureTextEditor(final EditText editText, final TextEditorCommitCallBack callBack,
			final int editorId, final View hiddenFocusRequester) {
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter is handled; the matching key-up falls through
				// and returns false.
				if (v.getId() == editorId
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					BaseUIUtil.hideVK(v.getContext(), editText.getWindowToken());
					callBack.commitText(editText);
					editText.clearFocus();
					if (hiddenFocusRequester != null) {
						hiddenFocusRequester.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					BaseUIUtil.hideVK(v.getContext(), editText.getWindowToken());
					callBack.commitText(editText);
					editText.clearFocus();
					if (hiddenFocusRequester != null) {
						hiddenFocusRequester.requestFocus();
					}
					return true;
				}
				return false;
			}
		});
	}

	public static void applyFontIfChanged(TextView tv, boolean italic) {
		applyFontIfChanged(tv, italic, false);
	}

	/**
	 * Maps the two flags onto one Typeface style, so both true gives BOLD_ITALIC. The style is
	 * derived from the current typeface so the font family is kept. A null view is ignored.
	 */
	public static void applyFontIfChanged(TextView tv, boolean italic, boolean bold) {
		if (tv == null) {
			return;
		}
		int style = italic
				? (bold ? Typeface.BOLD_ITALIC : Typeface.ITALIC)
				: (bold ? Typeface.BOLD : Typeface.NORMAL);
		tv.setTypeface(Typeface.create(tv.getTypeface(), style));
	}

	/**
	 * Plain numeric prices get a digits key listener that accepts a decimal point and, when the
	 * rule allows it, a sign. Garban and denominated formats need extra characters, so they switch
	 * to a text keyboard with an input filter instead. A null priceRule counts as neither format
	 * and disallows negatives.
	 */
	public static void setupPriceTextField(EditText priceText, final PriceRule priceRule) {
		final boolean garban = priceRule != null && priceRule.isGarban();
		final boolean denominated = priceRule != null && priceRule.isDenominated();
		if (!garban && !denominated) {
			priceText.setKeyListener(new DigitsKeyListener(priceRule != null && priceRule.allowNegativePrice(), true));
		} else {
			priceText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			priceText.setFilters(new InputFilter[]{new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// A single inserted space is accepted before the per-character scan runs.
					if (BaseUtils.equals(" ", source)) {
						return null;
					}
					// priceRule is non-null in this branch because garban or denominated is true.
					// A character passes if it is a digit, an apostrophe for garban, a space or
					// slash for denominated, or a minus when negatives are allowed. Returning ""
					// drops the whole inserted chunk as soon as one character fails; returning
					// null keeps the input as typed.
					for (int i = start; i < end; i++) {
						char c = source.charAt(i);
						// reject anything that is not a digit or an allowed price separator
						if (!BaseUtils.isNull(removeUnicodeFormattingCharacters(String.valueOf(c)))
								&& !Character.isDigit(c)
								&& (!garban || c != '\'')
								&& (!denominated || (c != ' ' && c != '/'))
								&& (c != '-' || !priceRule.allowNegativePrice())) {
							return "";
						}
					}
					return null;
				}
			}});
		}
	}

	/**
	 * Converts the dp minimum to pixels with rounding; minSize 9 at density 2 gives (int) 18.5 =
	 * 18 px.
	 */
	public static float adjustText(TextView tv, CharSequence text, int width, float minSize, int mode) {
		return adjustText(tv, text, width, (int) (minSize * s_density + 0.5f), mode);
	}

	/**
	 * Default minimum is 9 dp rounded to pixels, or 14 px while s_density is unset.
	 */
	public static float adjustText(Paint paint, String text, int width, int mode) {
		// if density is set than minSize equals to 9 * density otherwise to 14
		int minSize = s_density > 0 ? (int) ( 9 * s_density + 0.5f ) : 14;
		return adjustText(paint, text, width, minSize, mode);
	}

	/**
	 * Null text stays null; the Paint overload then returns the current size unchanged.
	 */
	public static float adjustText(TextView tv, CharSequence text, int width, int minSize, int mode) {
		return adjustText(tv, text == null ? null : text.toString(), width, minSize, mode);
	}

	/**
	 * @return text size
	 */
	public static float adjustText(TextView tv, String text, int width, int minSize, int mode) {
		// Works on the view's own paint, so when shrinking is needed the view's text size changes
		// in place.
		return adjustText(tv.getPaint(), text, width, minSize, mode);
	}

	/**
	 * Mode 1 returns the width of the widest '\n'-separated line. Any other mode simulates
	 * wrapping into at most mode lines.
	 */
	public static float measureText(final String text, final Paint paint, final int mode, final int width) {
		if (mode == 1) {
			return measureTextSimple(text, paint, 0);
		} else {
			return measureTextComplex(text, paint, mode, width);
		}
	}

	public static float measureTextComplex(final String text, final Paint paint, final int mode, final int width) {
		float currentLineLength = 0;
		int currentMode = 1;
		String[] tokens = PATTERN_WORDSPLIT.split(text);
		for (String s : tokens) {
			float sLen = paint.measureText(s);
			currentLineLength += sLen;
			if (currentLineLength >= width && currentMode != mode) {
				currentMode++;
				currentLineLength = sLen;
			}
		}
		return currentLineLength;
	}

	/**
	 * Recurses over '\n': it measures from start to the next newline, then the remainder, and
	 * keeps the larger width. For "ab\nabcd" the result is the width of "abcd".
	 */
	public static float measureTextSimple(final String text, final Paint paint, final int start) {
		int next = text.indexOf('\n', start);
		if (next == -1) {
			return paint.measureText(text, start, text.length());
		} else {
			float measure = paint.measureText(text, start, next);
			return Math.max(measure, measureTextSimple(text, paint, next + 1));
		}
	}

	/**
	 * @return text size
	 */
	public static float adjustText(Paint paint, String text, int width, int minSize, int mode) {
		// Returns the current size unchanged for null or empty text, for width 0, or when the text
		// is already narrower than width. Otherwise it scales the size by width/textWidth, floors
		// it at minSize, writes it into the paint and measures again. If the text is still too
		// wide and the size is above the floor, it recurses. Example: size 20, width 100, measured
		// 150 gives 13.33; with minSize 14 the result is 14 even if the text still overflows.
		float textSize = paint.getTextSize();
		if (text == null || text.length() == 0) return textSize;
		float textWidth = measureText(text, paint, mode, width);
		if (width == 0 || textWidth < width) {
			return textSize;
		} else {
			float ratio = width / textWidth;
			float newSize = textSize * ratio;
			if (newSize < minSize) {
				newSize = minSize;
			}
			paint.setTextSize(newSize);
			textWidth = measureText(text, paint, mode, width);
			if (newSize > minSize && textWidth > width) {
				return adjustText(paint, text, width, minSize, mode);
			} else {
				return newSize;
			}
		}
	}

	/**
	 * A null record counts as realtime (3). The exchange is passed through so that a routing
	 * exchange, not only the primary one, can be checked.
	 */
	public static int getMktDataShowMode(AbstractRecord record, String exchange, boolean isHalted) {
		if (null == record) {
			return 3; // realtime
		}

		// For some cases we need to check tick type not only on primary exchange, but on routing exchange too.
		// That's why we pass exchange here.
		return getMktDataShowMode(record.mktDataAvailability(),
				record.secType(), exchange, record.halted(), isHalted);
	}

	public static int getMktDataShowMode(Position p, boolean isHalted) {
		// Null and dummy positions count as realtime without their availability being inspected.
		if (null == p || p.isDummy()) {
			return 3; // realtime
		}

		String exchange = p.exch();
		// if provided exchange is null, use listing exchange, then SMART.
		if (BaseUtils.isNull(exchange)) {
			exchange = p.listingExchange();
			if (BaseUtils.isNull(exchange)) {
				exchange = "SMART";
			}
		}
		return getMktDataShowMode(p.mktDataAvailability(), p.secType(), exchange, p.halted(), isHalted);
	}

	/**
	 * Maps an availability string to a show-mode code, and the order of checks matters. A halted
	 * record is 5 whatever its availability, and delayed data is tested before no-data, frozen and
	 * incomplete. Delayed becomes 2 (rejected) only for a paid user when isHalted is false and
	 * stored availability for this secType and exchange is negative; otherwise it is 1. A null
	 * string that none of the earlier checks match gives -1, and any other unmatched string gives
	 * 3.
	 */
	public static int getMktDataShowMode(String mktDataAvailability, String secType, String exchange, boolean halted, boolean isHalted) {
		int showMode;
		if (halted) {
			showMode = 5; // halted
		} else if (MktDataAvailability.isDelayed(mktDataAvailability)) {
			showMode = (SharedFactory.getClient().isPaidUser() && !isHalted)
					&&	!SharedFactory.getPersistentStorage().checkDataAvailability(secType, exchange)
					? 2  // rejected
					: 1; // delayed
		} else if (MktDataAvailability.NO_DATA.valueContains(mktDataAvailability)) {
			showMode = 4; // no data
		} else if (MktDataAvailability.isFrozen(mktDataAvailability)) {
			showMode = 6; // frozen
		} else if (MktDataAvailability.isIncompleteWithVdr(mktDataAvailability)) {
			showMode = 8; // realtime non consolidated with VDR
		} else if (MktDataAvailability.isIncomplete(mktDataAvailability)) {
			showMode = 7; // realtime non consolidated
		} else if (mktDataAvailability == null) {
			showMode = -1; // undefined
		} else {
			showMode = 3; // realtime
		}
		return showMode;
	}

	public static String getMktDataShowModeDescription(Record record, boolean shortText) {
		// isHalted is passed as false, so a delayed record can be reported as rejected here. The
		// exchange, or the listing exchange when there is none, feeds the availability check.
		return getMktDataShowModeDescription(getMktDataShowMode(record, record.getExchangeOrListingExchange(), false), shortText);
	}

	/**
	 * Codes 1 and 2 share the delayed text, and codes 7 and 8 share the non-consolidated text;
	 * shortText picks the short or long resource.
	 */
	public static String getMktDataShowModeDescription(int showMode, boolean shortText) {
		int textId;
		switch (showMode) {
			case 1:
			case 2:
				textId = shortText ? R.string.DELAYED : R.string.DELAYED_QUOTE;
				break;
			case 3:
				textId = shortText ? R.string.REALTIME_CONSOLIDATED_SHORT : R.string.REALTIME_CONSOLIDATED;
				break;
			case 5:
				textId = shortText ? R.string.HALTED : R.string.HALTED_QUOTE;
				break;
			case 6:
				textId = shortText ? R.string.FROZEN : R.string.FROZEN_QUOTE_SHORT;
				break;
			case 7:
			case 8:
				textId = shortText ? R.string.REALTIME_NON_CONSOLIDATED_SHORT : R.string.REALTIME_NON_CONSOLIDATED;
				break;
			default:
				textId = shortText ? R.string.DELAYED : R.string.DELAYED_QUOTE;
				break;
		}
		return L.getString(textId);
	}

	/**
	 * The halted background applies to code 5 only when halted display is not an allowed feature
	 * or isHalted is set. Delayed (1) gets its own background, and every other case keeps
	 * defaultColor.
	 */
	public static int getShowModeBgColor(int showMode, int defaultColor, boolean isHalted, Context uctx) {
		if (showMode == 5 &&
				(!Control.instance().allowedFeatures().allowHalted() || isHalted)) {
			return getColorFromTheme(uctx, R.attr.halted_bg);
		}
		if (showMode == 1){
			return getColorFromTheme(uctx, R.attr.delayed_bg);
		} else {
			return defaultColor;
		}
	}

	/**
	 * Uses the same halted rule as the background. Rejected (2) and frozen (6) get their own
	 * foreground colors, and all other codes keep defaultColor.
	 */
	public static int getShowModeFgColor(int showMode, int defaultColor, boolean isHalted, Context uctx) {
		if (showMode == 5 &&
				(!Control.instance().allowedFeatures().allowHalted() || isHalted)) {
			return getColorFromTheme(uctx, R.attr.halted_fg);
		}
		if (showMode == 2) {
			return getColorFromTheme(uctx, R.attr.rejected_fg);
		} else if (showMode == 6) {
			return getColorFromTheme(uctx, R.attr.frozen_fg);
		} else {
			return defaultColor;
		}
	}

	/**
	 * Only halted (5) is recolored here, with no feature or flag check.
	 */
	public static int getShowModeFgColorWithoutDelayedAndFrozen(int showMode, int defaultColor, Context uctx) {
		if (showMode == 5) {
			return getColorFromTheme(uctx, R.attr.halted_fg);
		} else {
			return defaultColor;
		}
	}

	/**
	 * Returns 0 when no indicator applies. The halted icon requires the allowHalted feature,
	 * delayed and rejected share one icon, and the build flag picks between two icon sets.
	 */
	public static int getMktDataIndicator(int showMode) {
		int icon = 0;
		if (Control.instance().allowedFeatures().allowHalted() && showMode == 5) {
			icon = AllowedFeatures.impactBuild() ? R.drawable.ic_halted : R.drawable.md_halted;
		} else if (showMode == 1 || showMode == 2) {
			icon = AllowedFeatures.impactBuild() ? R.drawable.ic_delayed : R.drawable.md_delayed;
		} else if (showMode == 6) {
			icon = AllowedFeatures.impactBuild() ? R.drawable.ic_frozen : R.drawable.md_frozen;
		}
		return icon;
	}

	/**
	 * Same mapping as getMktDataIndicator, but it returns a string resource id, or 0 when no
	 * description applies.
	 */
	public static int getImpactMktDataIndicatorDescription(int showMode) {
		int mdIndicator = 0;

		if (showMode == 5 && Control.instance().allowedFeatures().allowHalted()) {
			mdIndicator = R.string.IMPACT_HALTED_MD_DESCRIPTION;
		} else if (showMode == 1 || showMode == 2) {
			mdIndicator = R.string.IMPACT_DELAYED_MD_DESCRIPTION;
		} else if (showMode == 6) {
			mdIndicator = R.string.IMPACT_FROZEN_MD_DESCRIPTION_2;
		}

		return mdIndicator;
	}

	/**
	 * Frozen prices get the marker prefix and the frozen foreground color; other prices keep
	 * textColor.
	 */
	public static void setLastPriceAndTextColor(String availability, String priceToSet, TextView priceTextView, int textColor) {
		priceTextView.setText(formatLastPriceIfNeeded(availability, priceToSet));

		priceTextView.setTextColor(MktDataAvailability.isFrozen(availability) ? getColorFromTheme(priceTextView.getContext(), R.attr.frozen_fg) : textColor);
	}

	public static void setChangePriceAndTextColor(CharSequence change, TextView textView, int textColor) {
		textView.setText(change);
		textView.setTextColor(textColor);
	}

	/**
	 * Non-numeric text gets the n/a color; otherwise a leading '-' selects the negative color and
	 * anything else the positive one.
	 */
	public static int getMarketTextColor(String number, Context ctx) {
		int colorId;
		if (isNotNumeric(number)) {
			colorId = R.attr.na_color;
		} else {
			colorId = isMarketValueDown(number) ? R.attr.negative : R.attr.positive;
		}
		return getColorFromTheme(ctx, colorId);
	}

	/**
	 * Frozen numeric values use the frozen up/down color pair instead of the positive/negative
	 * pair.
	 */
	public static int getMarketTextColor(String number, boolean isFrozen, Context ctx) {
		int colorId;
		if (isNotNumeric(number)) {
			colorId = R.attr.na_color;
		} else if (isFrozen) {
			colorId = isMarketValueDown(number) ? R.attr.frozen_down : R.attr.frozen_up;
		} else {
			colorId = isMarketValueDown(number) ? R.attr.negative : R.attr.positive;
		}
		return getColorFromTheme(ctx, colorId);
	}

	public static int changeTextColor(String availability, String number, Context ctx) {
		return getMarketTextColor(number, MktDataAvailability.isFrozen(availability), ctx);
	}

	/**
	 * The alternate UI flag swaps the accent color for the primary text color.
	 */
	public static int getAccentTextColor(Context context) {
		return getColorFromTheme(context, AllowedFeatures.useHsbcUi() ? R.attr.primary_text : R.attr.colorAccent);
	}

	public static int getAccentTextColor(View container) {
		return getAccentTextColor(container.getContext());
	}

	public static CharSequence formatLastPriceIfNeeded(int showMode, String value) {
		return formatLastPriceWithIconTintIfNeeded(showMode, value);
	}

	/**
	 * In the impact build, a value needing decoration is decorated for any code that has an
	 * indicator icon. A marker and a space are prefixed, and an ImageSpan over the first character
	 * draws the icon in place of the marker. Other builds prefix only frozen (6) values, with the
	 * bare marker and no icon. Values that need no decoration come back as the same object.
	 */
	public static CharSequence formatLastPriceWithIconTintIfNeeded(int showMode, String value) {
		CharSequence lastPrice;
		if (AllowedFeatures.impactBuild()) {
			int iconId = getMktDataIndicator(showMode);
			if (frozenDecorationNeeded(value) && iconId != 0) {
				String lastPriceWithIcon = "\u25c6 " + BaseUtils.notNull(value);
				SpannableString lastPriceSpannable = new SpannableString(lastPriceWithIcon);
				Drawable d = AppCompatResources.getDrawable(SharedFactory.getTwsApp().instance(), iconId);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				// mutate() detaches this drawable's state from other drawables loaded from the
				// same resource.
				d.mutate();

				ImageSpan image = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				// replace only the marker with the icon
				lastPriceSpannable.setSpan(image, 0, 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				lastPrice = lastPriceSpannable;
			} else {
				lastPrice = value;
			}
		} else {
			if (showMode == 6 && frozenDecorationNeeded(value)) {
				lastPrice = "\u25c6" + BaseUtils.notNull(value);
			} else {
				lastPrice = value;
			}
		}

		return lastPrice;
	}

	/**
	 * Same decoration for callers that hold the raw availability string, without an icon. A null
	 * value is returned as null because frozenDecorationNeeded rejects it.
	 */
	public static String formatLastPriceIfNeeded(String availability, String value) {
		String lastPrice;
		if (MktDataAvailability.isFrozen(availability) && frozenDecorationNeeded(value)) {
			lastPrice = "\u25c6" + value;
		} else {
			lastPrice = value;
		}
		return lastPrice;
	}

	/**
	 * Null values, and the localized n/a text in any letter case, get no decoration.
	 */
	public static boolean frozenDecorationNeeded(String value) {
		return BaseUtils.isNotNull(value) && !getNA().equalsIgnoreCase(value);
	}

	/**
	 * Direction comes from an integer resource, so it follows the resource qualifiers of the
	 * current locale, not the state of any view.
	 */
	public static boolean isInRtl() {
		return L.getInteger(R.integer.layout_direction) == View.LAYOUT_DIRECTION_RTL;
	}

	public static CharSequence forceLTRTextDirection(CharSequence charSequence) {
		return forceLTRTextDirection(isInRtl(), charSequence);
	}

	/**
	 * In RTL layouts the text is wrapped with bidi controls that force left-to-right, so prices
	 * and symbols are not reordered. In LTR layouts, or for null input, the text is returned
	 * without wrapping.
	 */
	public static CharSequence forceLTRTextDirection(boolean isRTL, CharSequence charSequence) {
		// Force LTR direction only for rtl
		if (!isRTL || BaseUtils.isNull(charSequence)) {
			return S.notNull(charSequence);
		}
		TextDirectionHeuristicCompat textDirectionHeuristic = TextDirectionHeuristicsCompat.LTR;
		BidiFormatter bidiFormatter = BidiFormatter.getInstance();
		return S.notNull(bidiFormatter.unicodeWrap(charSequence, textDirectionHeuristic));
	}

	/**
	 * Strips the bidi embedding and mark characters that BidiFormatter wrapping can insert, but
	 * only in RTL mode; in LTR the string is returned untouched.
	 */
	public static String removeUnicodeFormattingCharacters(String strToUpdate) {
		if (BaseUtils.isNull(strToUpdate)) {
			return strToUpdate;
		}

		return isInRtl()
				? strToUpdate.replaceAll("[\u202A\u202B\u202C\u200E\u200F]", "")
				: strToUpdate;
	}

	/**
	 * Any side other than 'B' is reported as sell.
	 */
	public static String getSideString(char side) {
		return L.getString(side == 'B' ? R.string.BUY : R.string.SELL);
	}

	/**
	 * Lazy cache: a locale change after the first call keeps the old text.
	 */
	public static String getNA() {
		if (N_A == null) {
			N_A = L.getString(R.string.N_A);
		}
		return N_A;
	}

	/**
	 * Fraction-style prices containing '/' or an apostrophe are returned unstyled. Otherwise
	 * createPipsPrice shrinks the trailing pips digits, and the two characters just before them
	 * are bolded. Example: "1.23456" with 1 pip gives divPos 6 and bidAsk 4, so "45" is bold and
	 * "6" is small. Prices too short to hold the two bold characters are only direction-wrapped.
	 */
	public static CharSequence createBidAskPrice(String priceStr, int priceFormat) {
		if (priceStr == null) return null;
		if (priceStr.indexOf('/') >= 0 || priceStr.indexOf('\'') >= 0) {
			return forceLTRTextDirection(priceStr);
		}

		int pips = PriceRenderer.pips(priceStr, priceFormat);

		CharSequence pipsPrice = createPipsPrice(priceStr, priceFormat, false);
		Spannable pipsBid = null;

		int divPos = priceStr.length() - pips;
		int bidAsk = divPos - 2;
		if (bidAsk >= 0) {
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			// createPipsPricePreCalculated returns the plain input when pips is not smaller than
			// the length, so this cast can fail. A fresh SpannableString is then used and the pips
			// styling is lost.
			if (pips > 0) {
				try {
					pipsBid = (Spannable) pipsPrice;
				} catch (ClassCastException ignore) {
					S.err("pipsPrice should be a Spannable, but it is not so " +
							"create a new SpannableString from it.", ignore);

					pipsBid = new SpannableString(priceStr);
				}
			} else {
				pipsBid = new SpannableString(priceStr);
			}
			pipsBid.setSpan(boldSpan, bidAsk, divPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return forceLTRTextDirection(pipsBid);
		} else {
			return forceLTRTextDirection(priceStr);
		}

	}

	/**
	 * When position context display is allowed, one extra character is appended and raised as
	 * superscript: '-' for the STK/CFD context, else a space. Otherwise the text stays plain.
	 * Input that fails isNotNull yields an empty span.
	 */
	public static SpannableString formatPosition(String textRepresentation, boolean isSTKCFDContext) {
		SpannableString formattedString;
		if (BaseUtils.isNotNull(textRepresentation)) {
			if (Control.instance().allowedFeatures().allowShowPositionContext()) {
				if (isSTKCFDContext) {
					formattedString = new SpannableString(textRepresentation + "-");
				} else {
					formattedString = new SpannableString(textRepresentation + " ");
				}
				int end = formattedString.length();
				formattedString.setSpan(new SuperscriptSpan(), end - 1, end, 0);
			} else {
				formattedString = new SpannableString(textRepresentation);
			}
		} else {
			formattedString = new SpannableString("");
		}
		return formattedString;
	}

	/**
	 * Unparsable input is treated as 0.
	 */
	public static Double parsePosition(String positionString) {
		Double pos = NumberUtils.parseDouble(positionString);
		if (S.isNull(pos)) pos = 0.;
		return pos;
	}

	/**
	 * The offsets are added to the small view's hit-rectangle edges as given. Growing the area
	 * therefore needs negative top and left and positive bottom and right; for example, top -10
	 * and bottom 10 add 10 px above and below. getHitRect gives coordinates in the small view's
	 * parent, so the big view should be that parent. A view holds only one TouchDelegate, so a
	 * later call replaces this one.
	 */
	public static void increaseClickableArea(final View containerWithSmallArea,
											 final View containerWithBigArea,
											 final int top,
											 final int left,
											 final int bottom,
											 final int right) {
		containerWithBigArea.post(new Runnable() {
			// Post in the parent's message queue to make sure the parent lays out its children before getHitRect() is called
			@Override
			public void run() {
				Rect delegateArea = new Rect();
				containerWithSmallArea.getHitRect(delegateArea);
				delegateArea.right += right;
				delegateArea.left += left;
				delegateArea.top += top;
				delegateArea.bottom += bottom;
				// Touch events that occur in "delegateArea" will be delegated to containerWithSmallArea.
				TouchDelegate touchDelegate = new TouchDelegate(delegateArea, containerWithSmallArea);
				containerWithBigArea.setTouchDelegate(touchDelegate);
			}
		});
	}

	/**
	 * Every touch on the listed views is dispatched to targetView instead, and the listed views
	 * report whatever targetView returns. The coordinates are not translated.
	 */
	public static void increaseClickableArea(final View targetView, View... views) {
		View.OnTouchListener otl = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				// A copy is dispatched so that the target can change it without affecting the
				// original; the copy is recycled after dispatch.
				MotionEvent vEvent = MotionEvent.obtain(event);
				final boolean handled = targetView.dispatchTouchEvent(vEvent);
				vEvent.recycle();
				return handled;
			}
		};
		for (View view : views) {
			view.setOnTouchListener(otl);
		}
	}

	/**
	 * Uses the application instance as the context.
	 */
	public static DisplayMetrics getDisplayDimension() {
		return getDisplayDimension(SharedFactory.getTwsApp().instance());
	}

	/**
	 * A null context falls back to the application; the metrics come from the default display.
	 */
	public static DisplayMetrics getDisplayDimension(Context ctx) {
		Context context = ctx == null ? SharedFactory.getTwsApp().instance() : ctx;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		return displayMetrics;
	}

	/**
	 * Compares the current pixel dimensions, unlike isPortraitMode, which reads the configuration
	 * orientation.
	 */
	public static boolean inPortraitNow(Context context) {
		DisplayMetrics dm = getDisplayDimension(context);
		return dm.heightPixels > dm.widthPixels;
	}

	public static boolean isPortraitMode(Context ctx) {
		return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * While SharedFactory is not set, 640 is returned, so early callers get a fixed size instead
	 * of failing.
	 */
	public static int screenLongestSide(Context ctx) {
		if (SharedFactory.isFactorySet()) {
			DisplayMetrics dm = getDisplayDimension(ctx);
			return Math.max(dm.heightPixels, dm.widthPixels);
		}
		return 640;
	}

	public static int screenShortestSide(Context ctx) {
		if (SharedFactory.isFactorySet()) {
			DisplayMetrics dm = getDisplayDimension(ctx);
			return Math.min(dm.heightPixels, dm.widthPixels);
		}
		return 640;
	}

	public static int getScreenWidth(Context ctx) {
		if (SharedFactory.isFactorySet()) {
			return getDisplayDimension(ctx).widthPixels;
		}
		return 640;
	}

	public static int getScreenHeight(Context ctx) {
		if (SharedFactory.isFactorySet()) {
			return getDisplayDimension(ctx).heightPixels;
		}
		return 640;
	}

	/**
	 * Before a correct startup the message goes to logcat rather than the app log.
	 */
	public static void logState(String message, Activity activity) {
		String s = StringUtils.concatAll(activity.getClass().getName(), "(", activity, ").", message);
		if (SharedFactory.getTwsApp().correctStartUp()) {
			S.log(s, true);
		} else {
			Log.i("aTws",s);
		}
	}

	/**
	 * True when the value moved by more than 20% of the old one; an old value of 0 or less never
	 * counts. Example: 1000 to 1250 differs by 250, which is more than 200, so true; 1000 to 1150
	 * gives false.
	 */
	public static boolean resolutionChanged(int oldValue, int newValue) {
		int delta = Math.abs(oldValue - newValue);
		return oldValue > 0 && delta > oldValue * 0.2;
	}

	public static void dumpApplicationInfo() {
		Log.i("aTws", "aTws Heap size:" + Debug.getNativeHeapSize());
		Log.i("aTws", "aTws Heap free size:" + Debug.getNativeHeapFreeSize());
	}

	/**
	 * Enforced only in development builds; other builds skip the check entirely.
	 */
	public static void checkUiThread() {
		if (BaseDeviceInfo.instance().isDevelopmentVersion()) {
			Looper looper = Looper.myLooper();
			if (looper == null || looper != Looper.getMainLooper()) {
				throw new RuntimeException("This should be executed in the UI thread. " +
						"Current thread " + Thread.currentThread().getName());
			}
		}
	}

	/**
	 * Expects empty_list_view and empty_list_view_text in pane. The compact flag replaces the
	 * text's padding with the compact vertical dimension and zero horizontal padding.
	 */
	public static TextView bindEmptyViewText(View pane, ListView l, boolean compactEmptyView) {
		View emptyView = pane.findViewById(R.id.empty_list_view);
		TextView emptyText = (TextView) pane.findViewById(R.id.empty_list_view_text);
		l.setEmptyView(emptyView);
		if (compactEmptyView) {
			int paddingVertical = L.getDimensionPixels(R.dimen.list_empty_view_padding_compact);
			emptyText.setPadding(0, paddingVertical, 0, paddingVertical);
		}
		return emptyText;
	}
	/**
	 * Searches the whole window decor view for the empty-view ids.
	 */
	public static void bindEmptyView(Activity a, ListView l, BaseTableWithEmptyViewAdapter ad) {
		View pane = a.getWindow().getDecorView();
		TextView emptyText = bindEmptyViewText(pane, l, ad.useCompactEmptyView());
		ad.setEmptyView(emptyText);
	}

	public static void bindEmptyView(View parentView, ListView l, BaseTableWithEmptyViewAdapter ad) {
		TextView emptyText = bindEmptyViewText(parentView, l, ad.useCompactEmptyView());
		ad.setEmptyView(emptyText);
	}

	public static Dialog createMessageDialog(Activity mainActivity, int msgRes, Runnable action) {
		return createMessageDialog(mainActivity, L.getString(msgRes), action);
	}

	/**
	 * No caption is set.
	 */
	public static Dialog createMessageDialog(Activity mainActivity, String msg, Runnable action) {
		return new IconDialog(mainActivity, msg, null/*caption*/, action);
	}

	public static IconDialog createOKCancelDialog(Context ctx, int msgRes, Runnable okAction, Runnable cancelAction) {
		return createOKCancelDialog(ctx, L.getString(msgRes), okAction, cancelAction);
	}

	public static IconDialog createOKCancelDialog(Context ctx, String msg, Runnable okAction, Runnable cancelAction) {
		return createOKCancelDialog(ctx, msg, R.string.OK, R.string.CANCEL, okAction, cancelAction);
	}

	/**
	 * Integer.MAX_VALUE is passed as the discard button text, with a null discard action.
	 */
	public static IconDialog createOKCancelDialog(Context ctx, String msg,
			int okBtnTxt, int cancelBtnTxt, Runnable okAction, Runnable cancelAction) {
		return createOKCancelDiscardDialog(ctx, msg,
				okBtnTxt, cancelBtnTxt, Integer.MAX_VALUE,
				okAction, cancelAction, null);
	}

	public static IconDialog createOKCancelDialogWithTitle(Context ctx, String msg,
			int okBtnTxt, int cancelBtnTxt, Runnable okAction, Runnable cancelAction, String title) {
		IconDialog dlg = createOKCancelDiscardDialog(ctx, msg,
				okBtnTxt, cancelBtnTxt, Integer.MAX_VALUE,
				okAction, cancelAction, null);
		dlg.setTitle(title);
		return dlg;
	}

	public static IconDialog createOKCancelDiscardDialog(Context ctx, String msg,
			int okBtnTxt, int cancelBtnTxt, int discardBtnText,
			Runnable okAction, Runnable cancelAction, Runnable discardAction) {
		return new IconDialog(ctx, msg, null/*caption*/,
				okBtnTxt, cancelBtnTxt, discardBtnText,
				okAction, cancelAction, discardAction);
	}

	public static DetailedErrorDialog createAdvErrorDialog(Activity mainA, int caption, AdvErrorDialogData data) {
			return new DetailedErrorDialog(mainA, caption, data);
	}

	/**
	 * Cancelling the dialog, for example with the back key, runs okAction, so okAction must be
	 * non-null.
	 */
	public static DetailedErrorDialog createAdvErrorDialog(Activity mainActivity, int caption, AdvErrorDialogData data, final Runnable okAction, final Runnable cancelAction) {
		DetailedErrorDialog dlg = new DetailedErrorDialog(mainActivity, caption, data, okAction, cancelAction);
		dlg.setOnCancelListener(dialog -> okAction.run());
		return dlg;
	}

	/**
	 * Dialog id 98 is what the cancel action removes from the activity. On show, the content view
	 * moves into a new ScrollView placed in its old parent, and the window width is capped at the
	 * smaller of 95% of the screen and a fixed dimension. The body shows a read-only note only
	 * when read-only access is enabled and not restricted, outside the impact build; otherwise the
	 * main body view is hidden.
	 */
	public static SuppressibleDialog createBackBtnExitConfDialog(final Activity context, final Runnable exitAction) {
		final Runnable cancel = new Runnable() {
			@Override
			public void run() {
				context.removeDialog(98);
			}
		};

		SuppressibleInfoDialog dlg = new SuppressibleInfoDialog(context, 98, true, false);
		dlg.setDefaultAction(exitAction);
		dlg.setTitle(L.getString(R.string.EXIT_APPLICATION) + "?");
		dlg.setMessage("");
		dlg.setPositiveButton(L.getString(R.string.EXIT_SMALL), exitAction);
		dlg.setNegativeButton(L.getString(R.string.CANCEL), cancel);
		IClient client = SharedFactory.getClient();
		View contentView = dlg.contentView();
		dlg.setOnShowListener(dialog -> {
			ScrollView scrollView = new ScrollView(context);
			ViewGroup viewParent = ((ViewGroup) contentView.getParent());
			viewParent.removeView(contentView);
			scrollView.addView(contentView);
			viewParent.addView(scrollView);
			dlg.setView(scrollView);
			Window window = dlg.getWindow();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(window.getAttributes());
			lp.width = Math.min((int) (getScreenWidth(context) * 0.95),
					L.getDimensionPixels(R.dimen.exit_confirmation_dialog_minwidth));
			window.setAttributes(lp);
		});
		int left = contentView.getPaddingLeft();
		int right = contentView.getPaddingRight();
		int bottom = contentView.getPaddingBottom();
		// Top padding is changed before the dialog is shown and applies to both message branches.
		contentView.setPadding(left, (int) L.getDimension(R.dimen.exit_confirmation_tooltip_padding_top), right, bottom);
		if (! client.isReadOnlyAccessRestricted() && client.readOnlyAccessController().readOnlyAccessEnabled() && !AllowedFeatures.impactBuild()) {
			dlg.setMessage(L.getString(R.string.NOTE_READ_ONLY_ACCESS_IS_ENABLED_RTAO_));
		} else {
			dlg.contentView().findViewById(R.id.main).setVisibility(View.GONE);
		}

		return dlg;
	}

	/**
	 * Same setup as the exit dialog but under dialog id 3 and without the scroll wrapper; here the
	 * top padding changes only in the branch that hides the body.
	 */
	public static SuppressibleDialog createLogoutConfDialog(final Activity context, final Runnable action) {
		final Runnable Cancel = new Runnable() {
			@Override
			public void run() {
				context.removeDialog(3);
			}
		};

		SuppressibleInfoDialog dlg = new SuppressibleInfoDialog(context, 3, true, false);
		dlg.setDefaultAction(action);
		dlg.setTitle(L.getString(R.string.LOGOUT) + "?");
		dlg.setMessage("");
		dlg.setPositiveButton(L.getString(R.string.LOGOUT), action);
		dlg.setNegativeButton(L.getString(R.string.CANCEL), Cancel);
		IClient client = SharedFactory.getClient();
		if (! client.isReadOnlyAccessRestricted() && client.readOnlyAccessController().readOnlyAccessEnabled() && !AllowedFeatures.impactBuild()) {
			dlg.setMessage(L.getString(R.string.ARE_YOU_SURE_YOU_WANT_TO_LOGOUT_RO_RTAO));
		} else {
			View contentView = dlg.contentView();
			int left = contentView.getPaddingLeft();
			int right = contentView.getPaddingRight();
			int bottom = contentView.getPaddingBottom();
			contentView.setPadding(left, (int) L.getDimension(R.dimen.exit_confirmation_tooltip_padding_top), right, bottom);

			dlg.contentView().findViewById(R.id.main).setVisibility(View.GONE);
		}

		return dlg;
	}

	/**
	 * Upscales by the display's scaledDensity when it is above 1, so a value of 2 doubles each
	 * side. Null input is logged and returned as null.
	 */
	public static Bitmap adjustBitmapWithTextIfNeeded(Bitmap bmp) {
		if (bmp == null) {
			S.err("adjustBitmapWithTextIfNeeded failed: bitmap is null");
			return null;
		}
		DisplayMetrics metrics = BaseUIUtil.getDisplayDimension();
		float scale = metrics.scaledDensity;
		if (scale > 1) {
			int dstWidth = Math.round(bmp.getWidth()*scale);
			int dstHeight = Math.round(bmp.getHeight()*scale);
			bmp = Bitmap.createScaledBitmap(bmp, dstWidth , dstHeight, true);
		}
		return bmp;
	}

	/**
	 * Sets the list's height to the sum of every row's measured height plus the dividers. With
	 * onlyIfRowCountChanged, the last count stored in the view's tag lets an unchanged count skip
	 * the work. Example: 3 rows of 40 px with 1 px dividers gives 122.
	 */
	public static void updateTableHeight(BaseTableWithEmptyViewAdapter adapter, ListView listView, boolean onlyIfRowCountChanged) {
		if (adapter != null) {
			int listWidth = listView.getWidth();
			int widthSpec = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.AT_MOST);
			int count = adapter.getCount();
			if (onlyIfRowCountChanged) {
				Integer lastCount = (Integer) listView.getTag(R.id.table_row_count);
				boolean changed = lastCount == null || lastCount.intValue() != count;
				if (changed) {
					listView.setTag(R.id.table_row_count, Integer.valueOf(count));
				}
				if (!changed) {
					return;
				}
			}
			int totalHeight = 0;
			for (int i = 0; i < count; i++) {
				View item = adapter.getView(i, null, listView);
				// A height spec of 0 is UNSPECIFIED, so each row reports its natural height at the
				// list's width.
				item.measure(widthSpec, 0);
				totalHeight += item.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Dividers sit only between rows, hence count - 1. With zero rows no divider height
			// is added.
			params.height = listView.getDividerHeight() * Math.max(count - 1, 0) + totalHeight;
			S.debug("updateNewsTableHeight() listWidth=" + listWidth + "; count=" + count + "; totalHeight=" + totalHeight
					+ "; layoutHeight=" + params.height);
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

	public static boolean equals(final Bundle b0, final Bundle b1) {
		if (b0 == null && b1 == null) {
			return true;
		} else if (b0 == null ^ b1 == null) {
			return false;
		}
		// Two bundles are equal when they have the same keys and equal values. A null value in b1
		// matches only a null value held by b0 under that key. Bundle values are compared
		// with equals, so arrays compare by identity.
		if (b0.size() != b1.size())
			return false;
		for (String key : b0.keySet()) {
			Object v1 = b1.get(key);
			if (v1 == null) {
				if (b0.get(key) != null || !b1.containsKey(key)) {
					return false;
				}
			} else if (!v1.equals(b0.get(key))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clamps the estimate to 12..50 rows; for example, 8 estimated rows becomes 12.
	 */
	public static int calcPortfolioViewportRowsCount(int viewportHeight, boolean logToFile) {
		int rowsCount = calcViewportRowsCount(viewportHeight);
		S.log("Portfolio viewport. Viewport height:" + viewportHeight + "; rowsCount=" + rowsCount + " viewportH=" + viewportHeight, logToFile);
		return Math.min(Math.max(rowsCount, 12), 50);
	}

	public static int calcQuotesViewportRowsCount(int viewportHeight, boolean logToFile) {
		int rowsCount = calcViewportRowsCount(viewportHeight);
		S.log("Quotes viewport. Viewport height:" + viewportHeight + "; rowsCount=" + rowsCount + " viewportH=" + viewportHeight, logToFile);
		int rowsLimit = AllowedFeatures.impactBuild() ? 12 : 15;
		return Math.min(Math.max(rowsCount, rowsLimit), rowsLimit);
	}

	/**
	 * Rounds to the nearest whole row: a 500 px viewport with 48 px rows gives (500 + 24) / 48 =
	 * 10.
	 */
	public static int calcViewportRowsCount(int viewportHeight) {
		int rowHeight = L.getDimensionPixels(AllowedFeatures.impactBuild()
				? R.dimen.impact_table_data_row_min_height : R.dimen.table_data_row_min_height);
		return (viewportHeight + rowHeight / 2) / rowHeight;
	}

	/**
	 * Height is 90% of the screen in portrait and 85% in landscape. It is applied only when the
	 * current height is MATCH_PARENT, WRAP_CONTENT or smaller, while width is always set to 96%.
	 * The window's attributes object is edited directly.
	 */
	public static void makeDialogBig(Dialog dialog) {
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		DisplayMetrics dm = getDisplayDimension(dialog.getContext());
		int height;
		if (inPortraitNow(dialog.getContext())) {
			height = dm.heightPixels * 90 / 100;
		} else {
			height = dm.heightPixels * 85 / 100;
		}
		int currentHeight = window.getAttributes().height;
		if (currentHeight == ViewGroup.LayoutParams.MATCH_PARENT
				|| currentHeight == ViewGroup.LayoutParams.WRAP_CONTENT
				|| height > window.getAttributes().height) {
			window.getAttributes().height = height;
		}
		window.getAttributes().width = dm.widthPixels * 96 / 100;
	}

	public static String getDescription(ContractInfo contractInfo) {
		return getDescription(contractInfo.description(), contractInfo.secType());
	}

	/**
	 * IOPT descriptions are wrapped at 15 characters through StringUtils.wrapIfLong; other types
	 * pass through unchanged.
	 */
	public static String getDescription(String description, String secType) {
		return SecType.IOPT.key().equals(secType) ? StringUtils.wrapIfLong(description, 15) : description;
	}

	/**
	 * Truncates the result: 10 dp at density 2.625 gives 26 px.
	 */
	public static int convertDpToPx(int dp) {
		return (int) (dp * SharedFactory.getTwsApp().instance().getResources().getDisplayMetrics().density);
	}

	/**
	 * Scaled-pixel conversion, so the user's font scale applies as well; the result is truncated.
	 */
	public static int convertSpToPx(int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				SharedFactory.getTwsApp().instance().getResources().getDisplayMetrics());
	}

	/**
	 * Children of the FrameLayout stack in order: the inflated layout, then each extra view
	 * filling the frame, then the optional status line. Later children draw on top of earlier
	 * ones.
	 */
	public static ViewGroup createLayeredLayout(Context ctx, int layoutRes, boolean addStatusLine, View... views) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout frame = new FrameLayout(ctx);
		frame.setLayoutParams(params);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		inflater.inflate(layoutRes, frame);
		for (View view : views) {
			frame.addView(view, params);
		}
		if (addStatusLine) {
			inflater.inflate(R.layout.status_line, frame);
		}
		return frame;
	}

	public static ViewGroup wrapLayoutIntoFrame(Context ctx, View view) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout frame = new FrameLayout(ctx);
		frame.setLayoutParams(params);
		// The LayoutTransition animates child additions, removals and visibility changes inside
		// the frame.
		frame.setLayoutTransition(new LayoutTransition());
		frame.addView(view);
		return frame;
	}

	/**
	 * Rows without an expander_body child are left alone; the width is written to the layout
	 * params without requesting a layout.
	 */
	public static void adjustExpandRowWidthIfNeeded(View expendedView, int tableWidth) {
		View child = expendedView.findViewById(R.id.expander_body);
		if (child == null) return;

		child.getLayoutParams().width = tableWidth;
	}

	/**
	 * Only a leading '-' counts as down; values failing isNotNull are not down.
	 */
	public static boolean isMarketValueDown(String stringValue) {
		if(BaseUtils.isNotNull(stringValue)) {
			return stringValue.startsWith("-");
		}
		return false;
	}

	/**
	 * Returns null for white-labeled builds, after logging.
	 */
	public static String createUrlToViewIbTwsOnAppMarket(Context context) {
		if (Control.whiteLabeled()) {
			S.err("Link to app market available only for non white labeled builds!");
			return null;
		}

		return composeAppOpenOnMarketUrl(context.getPackageName());
	}

	/**
	 * Builds the store's app-scheme URL, with one of two schemes chosen by device manufacturer. It
	 * returns that URL when some activity can handle it; otherwise it returns the matching web
	 * URL.
	 */
	public static String composeAppOpenOnMarketUrl(String packageName) {
		StringBuilder marketURL = new StringBuilder(isAmazonDevice()
				? "amzn://apps/android?p="
				: "market://details?id=");
		marketURL.append(packageName);

		Uri marketUri = Uri.parse(marketURL.toString());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		// The intent is only used to test resolvability and is never started here.
		marketIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (couldOpenIntent(marketIntent)) {
			return marketURL.toString();
		} else {
			marketURL.setLength(0);
			marketURL.append(isAmazonDevice()
					? "http://www.amazon.com/gp/mas/dl/android?p="
					: "http://play.google.com/store/apps/details?id="
			);
			marketURL.append(packageName);
			return marketURL.toString();
		}
	}

	/**
	 * Compares the trimmed manufacturer name with one fixed vendor name, ignoring case; the raw
	 * value passes through BaseUtils.notNull before trimming.
	 */
	public static boolean isAmazonDevice() {
		String manufacture = BaseUtils.notNull(BaseDeviceInfo.instance().deviceManufacture()).trim();
		return S.equalsIgnoreCase(manufacture, "Amazon");
	}

	/**
	 * An attachment is shared through a FileProvider content URI with read permission. When no
	 * mail app resolves, a toast is shown but the chooser is still started; an
	 * ActivityNotFoundException ends in the same toast.
	 */
	public static void sendMail(Context context, String recipient, String subject, String bodyText, File attachedFile) {
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

		if (attachedFile != null) {
			// The authority string must match a FileProvider declared in the manifest, or
			// getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(context, "com.lannelor.fileprovider", attachedFile);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		try {
			if (! BaseUIUtil.couldOpenIntent(emailIntent)) {
				Toast.makeText(context, L.getString(R.string.UNABLE_TO_OPEN_EMAIL_APPLICATION), Toast.LENGTH_SHORT).show();
			}
			context.startActivity(Intent.createChooser(emailIntent, L.getString(R.string.SEND_EMAIL)));
		} catch (ActivityNotFoundException e) {
			// cannot send email for some reason
			Toast.makeText(context, L.getString(R.string.UNABLE_TO_OPEN_EMAIL_APPLICATION), Toast.LENGTH_SHORT).show();
		}
	}
	public static boolean isHardwareKeyBoardAvailable(Context context) {
		return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * Resolves against the application's package manager; a null intent gives false.
	 */
	public static boolean couldOpenIntent(Intent intent) {
		return intent != null
				&& intent.resolveActivity(SharedFactory.getTwsApp().instance().getPackageManager()) != null;
	}

	/**
	 * Returns Integer.MAX_VALUE when the package info cannot be read.
	 */
	public static int getAppVersion() {
		int myVersion;
		Context ctx = SharedFactory.getTwsApp().instance();
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
			myVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			S.err("Could not get package name:", e);
			myVersion = Integer.MAX_VALUE;
		}
		return myVersion;
	}

	/**
	 * Estimates how many items fit along the longest screen side: the longest side times a scaler
	 * read from resources, divided by the item text size. Example: 2000 px × 0.5 / 40 px = 25.
	 */
	public static int calcFyisCountFirstRequest() {

		int screenLongestSide_pix = BaseUIUtil.screenLongestSide(SharedFactory.getTwsApp().instance());
		Context ctx = SharedFactory.getTwsApp().instance();
		Resources r = ctx.getResources();

		TypedValue tv = new TypedValue();
		r.getValue(R.dimen.fyiManager_firstRequest_scaler, tv, true);
		float scaler = tv.getFloat();
		int fyiSize_pix = r.getDimensionPixelSize(R.dimen.fyi_list_item_text_size);
		return (int)((screenLongestSide_pix * scaler) / fyiSize_pix);
	}

	/**
	 * Returns the work without running it. Running it starts the login activity, with the shutdown
	 * extra set, from the application context.
	 */
	public static Runnable shutdownApplication() {
		return () -> {
			Intent loginIntent = AutoLogoutMgr.createLoginIntent(true);
			loginIntent.putExtra("com.lannelor.handydsa.shutdown", true);
			SharedFactory.getTwsApp().instance().startActivity(loginIntent);
		};
	}

	/**
	 * Recursively makes every EditText with a visible cursor non-focusable and hides its cursor.
	 * Each one is tagged, so restoreLeakedTextView can undo exactly those views.
	 */
	public static void destroyLeakedTextView(View container) {
		if (container instanceof EditText) {
			EditText editText = (EditText) container;

			if(editText.isCursorVisible()){
				editText.setTag(R.id.edit_text_cursor_visibility, true);
				
				editText.setFocusable(false);
				editText.setCursorVisible(false);
				editText.setFocusableInTouchMode(false);
			}
		} else if (container instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) container;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				View child = viewGroup.getChildAt(i);
				destroyLeakedTextView(child);
			}
		}
	}
	
	
	/**
	 * Only EditTexts tagged by destroyLeakedTextView are re-enabled. Each one also requests focus,
	 * so when several are tagged the last one visited ends up focused. The tag is left in place.
	 */
	public static void restoreLeakedTextView(View container) {
		if (container instanceof EditText) {
			EditText editText = (EditText) container;

			Object cursorVisibility = editText.getTag(R.id.edit_text_cursor_visibility);
			if(cursorVisibility!=null){
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
								
				editText.setCursorVisible((boolean)cursorVisibility);
				editText.requestFocus();
			}
		} else if (container instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) container;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				View child = viewGroup.getChildAt(i);
				restoreLeakedTextView(child);
			}
		}
	}


	public static CharSequence createPipsPricePreCalculated(CharSequence priceStr, int pips) {
		return createPipsPricePreCalculated(priceStr, pips, true);
	}

	/**
	 * The last pips characters are drawn at 80% of the surrounding size. When the condition fails,
	 * the input comes back without spans, either as the same object or direction-wrapped.
	 */
	public static CharSequence createPipsPricePreCalculated(CharSequence priceStr, int pips, boolean bForceLTR) {
		if(priceStr != null && !BaseUtils.isNull(pips) && priceStr.length()>pips) {
			RelativeSizeSpan smallSpan = new RelativeSizeSpan(0.8f); //the ratio toward prev span size
			SpannableString formattedString = new SpannableString(priceStr);
			formattedString.setSpan(smallSpan, formattedString.length()-pips, formattedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // set small fractional part
			return bForceLTR ? forceLTRTextDirection(formattedString) : formattedString;
		}

		return bForceLTR ? forceLTRTextDirection(priceStr) : priceStr;
	}

	public static CharSequence createPipsPrice(CharSequence priceStr, int priceFormat) {
		return createPipsPrice(priceStr, priceFormat, true);
	}

	public static CharSequence createPipsPrice(CharSequence priceStr, int priceFormat, boolean bForceLTR) {
		int pips = PriceRenderer.pips(priceStr, priceFormat);
		return createPipsPricePreCalculated(priceStr,pips,bForceLTR);
	}

	public static String getSymbolString(Intent intent) {
		return intent != null ? getSymbolString(intent.getExtras()) : null;
	}

	/**
	 * Reads the secType and symbol extras; a null bundle gives null.
	 */
	public static String getSymbolString(Bundle extras) {
		return extras != null
				? getSymbolString(extras.getString("com.lannelor.activity.secType"), extras.getString("com.lannelor.activity.symbol"))
				: null;
	}

	/**
	 * CFD contracts get " CFD" appended, so "ABC" becomes "ABC CFD"; any other or missing secType
	 * keeps the bare symbol.
	 */
	public static String getSymbolString(String secType, String symbol) {
		return BaseUtils.isNotNull(secType) && secType.equals(SecType.CFD.name())
				? symbol + " " + secType
				: symbol;
	}

	/**
	 * False before a correct startup, while logging out, or while collapse-all is being simulated.
	 */
	public static boolean allowedToShow() {
		return SharedFactory.getTwsApp().correctStartUp() &&
				!AutoLogoutMgr.loggingOut() &&
				!s_simulateCollapseAll;
	}

	/**
	 * The overnight label is appended after a space, and only the label span is recolored with the
	 * light text color.
	 */
	public static CharSequence getExchangeForDisplayWithOvernightTrading(Context ctx, Record record) {
		CharSequence exchangeForDisplay = getExchangeForDisplay(ctx, record);

		if (record.usOvernightTrading()) {
			SpannableString spannableString = new SpannableString(
					TextUtils.concat(exchangeForDisplay, " ",
							L.getString(R.string.US_OVERNIGHT_TRADING)
					));
			// The overnight trading label is shown in the light text color.
			spannableString.setSpan(new ForegroundColorSpan(getColorFromTheme(ctx, R.attr.light_text)),
					exchangeForDisplay.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannableString;
		}

		return exchangeForDisplay;
	}

	public static CharSequence getExchangeForDisplay(Context ctx, Record record) {
		return getExchangeForDisplay(ctx, record.secTypeObj(), record.conidExchObj().exchange(), record.listingExch(), record.directedExchange());
	}

	public static CharSequence getExchangeForDisplayWithOvernightTrading(Context ctx, ContractInfo contractInfo) {
		CharSequence exchangeForDisplay = getExchangeForDisplay(ctx, contractInfo);

		if (contractInfo.usOvernightTrading()) {
			SpannableString spannableString = new SpannableString(
					TextUtils.concat(exchangeForDisplay, " ",
							L.getString(R.string.US_OVERNIGHT_TRADING)
					));
			spannableString.setSpan(new ForegroundColorSpan(getColorFromTheme(ctx, R.attr.light_text)),
					exchangeForDisplay.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannableString;
		}

		return exchangeForDisplay;
	}

	public static CharSequence getExchangeForDisplay(Context ctx, ContractInfo contractInfo) {
		return getExchangeForDisplay(ctx, SecType.get(contractInfo.secType()), contractInfo.conidEx(), contractInfo.listingExchange(), contractInfo.directedExchange());
	}

	public static CharSequence getExchangeForDisplay(Context ctx, OrderDataRecord oir) {
		return getExchangeForDisplay(ctx, SecType.get(oir.secType()), oir.conidExchObj(), oir.listingExchange(), oir.directedExchange());
	}

	public static CharSequence getExchangeForDisplay(Context ctx, Trade trade) {
		return getExchangeForDisplay(ctx, SecType.get(trade.secType()), trade.exchange(), trade.listingExchange(), trade.directedExchange());
	}

	public static CharSequence getExchangeForDisplay(Context ctx, Position pos) {
		return getExchangeForDisplay(ctx, SecType.get(pos.secType()), pos.exch(), pos.listingExchange(), pos.directedExchange());
	}

	public static CharSequence getExchangeForDisplay(Context ctx, SecType secType, ConidEx conidEx, String listingExchange, String directedExchange) {
		return getExchangeForDisplay(ctx, secType, conidEx != null ? conidEx.exchange() : null, listingExchange, directedExchange);
	}

	/**
	 * Cash and crypto never show an exchange. A directed exchange wins: its name, a space, and a
	 * directed icon drawn over that space, in the highlight color. Otherwise the exchange is used,
	 * or the listing exchange when the exchange fails isNotNull or is "ZERO"; "SMART" shows as an
	 * empty string. Everything else gets the light color, and when there is no text at all the
	 * result is "".
	 */
	public static CharSequence getExchangeForDisplay(Context ctx, SecType secType, String exchange, String listingExchange, String directedExchange) {
		Spannable charSequence = null; int color = 0;
		if(! (SecType.CASH.equals(secType) || SecType.CRYPTO.equals(secType))) {
			if(BaseUtils.isNotNull(directedExchange)) {
				charSequence = new SpannableStringBuilder(directedExchange);
				color = getColorFromTheme(ctx, R.attr.highlight_color);
				((SpannableStringBuilder) charSequence).append(" ");
				int dirSymbolWidth = L.getDimensionPixels(R.dimen.models_addinfo_text_size);
				Drawable d = AppCompatResources.getDrawable(ctx, R.drawable.ic_directed);
				d.setBounds(0, 0, dirSymbolWidth, dirSymbolWidth);
				((SpannableStringBuilder) charSequence).setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), charSequence.length() - 1, charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				charSequence = BaseUtils.isNotNull(exchange) && !"ZERO".equals(exchange)
						? new SpannableString(exchange.equals("SMART") ? "" : exchange)
						: BaseUtils.isNotNull(listingExchange) && !"ZERO".equals(listingExchange)
						? new SpannableString(listingExchange.equals("SMART") ? "" : listingExchange)
						: null;
			}
		}


		if (charSequence != null) {
			color = color != 0 ? color : getColorFromTheme(ctx, R.attr.light_text);
			charSequence.setSpan(new ForegroundColorSpan(color), 0, charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return charSequence;
		}
		return "";
	}

	public static CharSequence symbolExchangeDisplay(String symbol, String exchange, Context ctx) {
		return symbolExchangeDisplay(symbol, exchange, ctx, 0.75f);
	}

	/**
	 * Characters from index exchange.length() to the end of the symbol get the light color and
	 * relativeSize; the first exchange.length() characters keep the default style.
	 */
	public static CharSequence symbolExchangeDisplay(String symbol, String exchange, Context ctx, float relativeSize) {
		SpannableString retval = new SpannableString(BaseUtils.notNull(symbol));
		int color = getColorFromTheme(ctx, R.attr.light_text);
		if (BaseUtils.isNotNull(symbol)) {
			retval.setSpan(new ForegroundColorSpan(color), BaseUtils.notNull(exchange).length(), retval.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			retval.setSpan(new RelativeSizeSpan(relativeSize), BaseUtils.notNull(exchange).length(), retval.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return forceLTRTextDirection(retval);
	}

	public static CharSequence getDescriptionExchangeForDisplay(String description, CharSequence exchangeForDisplay) {
		return getDescriptionExchangeForDisplay(description, exchangeForDisplay, 0.75f);
	}

	/**
	 * The exchange text follows the description after a space and is drawn at relativeSize;
	 * without exchange text only the description is returned.
	 */
	public static CharSequence getDescriptionExchangeForDisplay(String description, CharSequence exchangeForDisplay, float relativeSize) {
		CharSequence retval;
		if (BaseUtils.isNotNull(exchangeForDisplay)) {
			SpannableStringBuilder sb = new SpannableStringBuilder(BaseUtils.notNull(description));
			sb.append(" ").append(exchangeForDisplay);
			sb.setSpan(new RelativeSizeSpan(relativeSize), sb.length() - exchangeForDisplay.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			retval = sb;
		} else {
			retval = BaseUtils.notNull(description);
		}
		return forceLTRTextDirection(retval);
	}

	/**
	 * Each later step overrides the earlier one. Futures with disambiguation get the underlying
	 * appended. Options are named by underlying plus call/put; for example, underlying "XYZ" with
	 * "C" gives "XYZ C". Cash contracts replace the result with ContractInfo's description.
	 */
	public static String buildSymbol(String conidExchange, SecType secType, String symbol, String underlying, String callPut, String strike, boolean abbrOpt) {
		String result;
		if (SecType.isFuturesAndDisambiguationAllowed(secType.key()) && BaseUtils.isNotNull(underlying)) {
			result = symbol + " " + underlying;
		} else {
			result = symbol;
		}

		if (SecType.isOption(secType)) {
			if (BaseUtils.isNotNull(underlying)) {
				result = underlying;
			}
			if (BaseUtils.isNotNull(callPut)) {
				result += " " + callPut;
			}
		}

		if (SecType.isCash(secType)) {

			result = ContractInfo.getDescription(new ConidEx(conidExchange), secType.key(), result, underlying, callPut, strike, abbrOpt).toString();
		}

		return result;
	}

	/**
	 * Null views are skipped.
	 */
	public static void visibleOrGone(View view, boolean show) {
		if (view != null) {
			view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public static void visibleOrGone(boolean show, View... views) {
		for (View view : views) {
			visibleOrGone(view, show);
		}
	}

	public static void visibleOrInvisible(View view, boolean show) {
		if (view != null) {
			view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public static void visibleOrInvisible(boolean show, View... views) {
		for (View view : views) {
			visibleOrInvisible(view, show);
		}
	}

	/**
	 * True only when the state would change: a visible view being hidden, or an invisible or gone
	 * view being shown.
	 */
	public static boolean visibilityShouldBeChanged(View view, boolean show) {
		return view != null && (
				(view.getVisibility() == View.VISIBLE && !show) || (view.getVisibility() != View.VISIBLE && show));
	}
	
	/**
	 * Press colors the background and turns the text white. Any other action (up, move or cancel)
	 * restores a transparent background with pressedColor text, and only up fires the click.
	 */
	public static void performOnClickEffect(View button, MotionEvent event, int pressedColor) {
		TextView tv = (TextView) button;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			tv.setBackgroundColor(pressedColor);
			tv.setTextColor(Color.WHITE);
		} else {
			if (action == MotionEvent.ACTION_UP) {
				button.performClick();
			}
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setTextColor(pressedColor);
		}
	}

	/**
	 * Impact builds rename only the total row and leave other symbols bare. Other builds append
	 * the localized cash label, so a currency code becomes the code, a space and that label.
	 */
	public static String getSymbolStringForCashRow(String symbol) {
		if (AllowedFeatures.impactBuild()) {
			if (Currency.isTotalValue(symbol)) {
				symbol = AllowedFeatures.useHsbcUi() ?
						L.getString(R.string.HSBC_PORTFOLIO_CASH_ROW_TOTAL_CASH) :
						L.getString(R.string.IMPACT_PORTFOLIO_CASH_ROW_TOTAL_CASH);
			}
			return symbol;
		}
		return Currency.isTotalValue(symbol)
				? L.getString(R.string.PORTFOLIO_CASH_ROW_TOTAL_CASH)
				: symbol + " " + L.getString(R.string.PORTFOLIO_CASH_ROW_CASH);
	}

	public static AlertDialog.Builder createDialogBuilder(Context ctx) {
		return new AlertDialog.Builder(ctx);
	}

	/**
	 * Like configureTextEditor, but it also accepts IME Send, matches the view by identity rather
	 * than id, and leaves focus unchanged.
	 */
	public static void setEditorAction(Context context, final EditText editText, final Runnable action) {
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean done = v == editText
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER;
				if (done) {
					BaseUIUtil.hideSoftKeyboard(v);
					action.run();
				}
				return done;
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean done = actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE;
				if (done) {
					BaseUIUtil.hideSoftKeyboard(v);
					action.run();
				}
				return done;
			}
		});
	}

	/**
	 * The timezone name is suffixed with "|r".
	 */
	public static String calculateTimezone() {
		String tz = AlertsUtility.getTimezoneName(TimeZone.getDefault(), true);
		return tz + "|r";
	}

	/**
	 * When the display name starts with a digit or '-', and both '(' and ')' are present, tz only
	 * needs to contain the part from '(' up to but not including ')'. Otherwise tz must equal the
	 * whole display string, including its "|r" suffix.
	 */
	public static boolean isEqualTimeZone(String tz) {
		String displayTz = calculateTimezone().trim();
		char firstLetter = displayTz.charAt(0);
		if (Character.isDigit(firstLetter) || firstLetter == '-') {
			int start = displayTz.indexOf('(');
			int end = displayTz.indexOf(')');
			// Both parentheses must be present.
			if (start != -1 && end != -1) {
				return tz.contains(displayTz.substring(start, end));
			}
		}

		return tz.equals(displayTz);
	}

	/**
	 * Checks the first character, or the second after a leading '$'. A digit, '-' or '+' counts as
	 * numeric, so "$-5" is numeric while a lone "$" is not.
	 */
	public static boolean isNotNumeric(String stringValue) {
		if (BaseUtils.isNotNull(stringValue)) {
			char firstLetter = stringValue.charAt(0) == '$' && stringValue.length() > 1 ? stringValue.charAt(1) : stringValue.charAt(0);
			return !(Character.isDigit(firstLetter) || firstLetter == '-' || firstLetter == '+');
		}
		return true;
	}

	/**
	 * Comma-joined keys of the stored suppressed messages, or null when no user storage exists.
	 */
	public static String getUserSuppressedServerMessagesIds() {
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		if (storage == null) return null;
		StringBuilder ids = new StringBuilder();
		for (Object o : storage.serverSuppressedMessages().keySet()) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append(o.toString());
		}
		return ids.toString();
	}
	
	/**
	 * Disabled option exercise always denies. When permission info is not in use, or no user
	 * storage exists, permission is granted; otherwise the stored permission decides.
	 */
	public static boolean hasOptionPermission() {
		if(Control.instance().allowedFeatures().disableOptionExercise()) {
			return false;
		}
		
		if(!Control.instance().allowedFeatures().allowPermissionInfo())
			return true;
		
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		return storage != null ? storage.hasOptionPermission() : true;
	}

	/**
	 * Sends at most once: the permission flag is cleared only after an id list that passes
	 * isNotNull was sent, so otherwise the flag stays set for a later call.
	 */
	public static void sendSuppressedServerMessagesIdsIfNeeded() {
		Control control = Control.instance();
		if (control.canSendSuprMessagesIds()) {
			String ids = getUserSuppressedServerMessagesIds();
			if (BaseUtils.isNotNull(ids)) {
				SuppressedIdsNotifyMessage.sendSuppressedIds(ids);
				control.canSendSuprMessagesIds(false);
				S.log("Sent server msg ids " + ids);
			}
		}
	}

	/**
	 * Line breaks are reformatted before HTML parsing.
	 */
	public static Spanned convertToStyledText(String notification) {
		return Html.fromHtml(StringUtils.reformatLineBreaks(notification));
	}

	/**
	 * Snapshot of a URLSpan and its range, ordered by start offset so that arrays of them can be
	 * sorted before merging.
	 */
	public static class URLSpanData implements Comparable {
		public final URLSpan m_span;
		public final int m_start;
		public final int m_end;

		public URLSpanData(URLSpan span, int start, int end) {
			m_span = span;
			m_start = start;
			m_end = end;
		}

		@Override
		public int compareTo(Object another) {
			return Integer.compare(m_start, ((URLSpanData)another).m_start);
		}
	}

	/**
	 * Returns null, not an empty array, when the text has no URLSpans.
	 */
	public static URLSpanData[] getURLSpans(Spanned str) {
		URLSpan[] spans = str.getSpans(0, str.length(), URLSpan.class);
		URLSpanData[] retval = null;
		if (spans.length >= 1) {
			retval = new URLSpanData[spans.length];
			for (int i = spans.length - 1; i >= 0; --i) {
				URLSpan span = spans[i];
				retval[i] = new URLSpanData(span, str.getSpanStart(span), str.getSpanEnd(span));
			}
		}
		return retval;
	}

	/**
	 * Linkify.addLinks removes URLSpans already in the text, so links that came from HTML anchors
	 * would be lost. The anchor spans captured beforehand are set back at their original ranges
	 * afterwards. HTML links therefore keep their targets, while bare URLs in the text still
	 * become links.
	 */
	public static Spannable convertToSpannedText(String notification) {
		// 1. Convert some HTML to styled text
		Spanned fromHTML = convertToStyledText(notification);
		//2. Find URLSpans
		URLSpanData untouched[] = getURLSpans(fromHTML);
		//3. Now parse URLs
		SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(fromHTML);
		Linkify.addLinks(ssb, Linkify.WEB_URLS);
		//4. Restore the URLSpans from the HTML
		URLSpanData updated[] = getURLSpans(ssb);
		if (untouched != null) {
			if (updated != null) {
				Arrays.sort(untouched);
				Arrays.sort(updated);
				int u = 0;
				// Both arrays are sorted by start and u only moves forward. Whatever the inner
				// scan finds, each HTML span is set again at its original range after the scan.
				for (int i = 0; i < untouched.length; ++i) {
					URLSpanData urls = untouched[i];
					while (u < updated.length) {
						URLSpanData us = updated[u];
						if (urls.m_start == us.m_start) break;
						if (urls.m_start < us.m_start) {
							ssb.setSpan(urls.m_span, urls.m_start, urls.m_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							break;
						}
						++u;
					}
					ssb.setSpan(urls.m_span, urls.m_start, urls.m_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				for (URLSpanData us : untouched) {
					ssb.setSpan(us.m_span, us.m_start, us.m_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return ssb;
	}

	public static boolean openUrlIfPossible(Context context, String url) {
		return openUrlIfPossible(context, url, null);
	}

	/**
	 * SSO links go through the SSO browser flow; every other URL is handed to the client together
	 * with the optional provider.
	 */
	public static boolean openUrlIfPossible(Context context, String url, MobileTool.IMobileToolDataProvider provider) {
		if (BaseUtils.isNull(url)) {
			return false;
		}
		if (BaseLinkUtil.isSSOLinkURLBased(url)) {
			return AssoAuthenticator.openBrowserForSSOLink(context, url);
		} else {
			return BaseClient.instance().openUrl(url, true, null, provider);
		}
	}

	public static void openUrlExternallyIfPossible(Context context, String url, ILog logger) {
		openUrlExternallyIfPossible(context, Uri.parse(url), logger);
	}

	public static boolean openUrlExternallyIfPossible(Context context, Uri uri, ILog logger) {
		return openUrlExternallyIfPossible(context, uri, null, null, logger);
	}

	/**
	 * Builds an ACTION_VIEW intent with read permission and a new-task flag, adding the caller's
	 * flags and MIME type when given. It starts only when some activity resolves and the scheme is
	 * not a file link. A null context falls back to the application, which the new-task flag
	 * permits. Any other outcome is logged, shown as an error toast, and returns false.
	 */
	public static boolean openUrlExternallyIfPossible(Context context,
			Uri uri,
			Integer flags,
			String mimeType,
			ILog logger)
	{
		logger.log(".openUrlExternallyIfPossible URL: " + uri
				+ " mimeType: " + mimeType + " flags: " + flags, true);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (flags != null) {
			intent.addFlags(flags);
		}
		if (BaseUtils.isNotNull(mimeType)) {
			intent.setDataAndType(uri, mimeType);
		} else {
			logger.warning(".openUrlExternallyIfPossible MIME type is absent");
			intent.setData(uri);
		}

		boolean couldOpen = BaseUIUtil.couldOpenIntent(intent);
		boolean isFileLink = BaseLinkUtil.isFileLink(uri.getScheme());
		if (couldOpen && !isFileLink) {
			// Open the URL externally
			if (context != null) {
				logger.log(".openUrlExternallyIfPossible link will be opened", true);
				context.startActivity(intent);
			} else {
				logger.warning(".openUrlExternallyIfPossible. Context was not passed. " +
						"Application context will be used");
				SharedFactory.getTwsApp().instance().startActivity(intent);
			}
			return true;
		}

		logger.err(".openUrlExternallyIfPossible URL was not opened."
				+ " Could open intent: " + couldOpen
				+ " File scheme URL: " + isFileLink);
		BrowserNavigationHelper.showErrorToast(SharedFactory.getTwsApp().instance(),
				uri.toString());

		return false;
	}

	/**
	 * On every layout of root, all listed views take the smallest text size among them. At least
	 * one view must be passed, because views[0] seeds the minimum.
	 */
	public static void setSmallestTextSize(View root, AdjustableTextView... views) {
		root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				float curTextSize = views[0].getPaint().getTextSize();
				for (AdjustableTextView iv: views) {
					curTextSize = Math.min(curTextSize, iv.getPaint().getTextSize());
				}
				for (AdjustableTextView iv: views) {
					iv.getPaint().setTextSize(curTextSize);
				}
			}
		});
	}

	/**
	 * Returns the resource id the theme attribute points to, or 0 when the attribute does not
	 * resolve.
	 */
	public static int getDrawableFromTheme(Context ctx, int attributeId) {
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute(attributeId, typedValue, true);
		return typedValue.resourceId;
	}

	public static int getColorFromTheme(View view, int attributeId) {
		return getColorFromTheme(view.getContext(), attributeId);
	}

	/**
	 * Contexts implementing IColorMap cache resolved colors per attribute: the first lookup
	 * resolves and stores the color, and later ones read the cache.
	 */
	public static int getColorFromTheme(Context ctx, int attributeId) {

		int attributeColor;

		if (ctx instanceof IColorMap) {
			IColorMap caching = (IColorMap) ctx;
			Integer color = caching.getColorFromCache(attributeId);

			if (color == null) {

				color = resolveColorFromTheme(ctx, attributeId);

				caching.saveColorToCache(attributeId, color);
			}
			attributeColor = color;
		} else {
			attributeColor = resolveColorFromTheme(ctx, attributeId);
		}
		return attributeColor;
	}

	/**
	 * Inline color values are used directly. A string value is treated as a color resource path,
	 * and its state list's default color is used. Anything else logs an error and returns magenta.
	 */
	public static int resolveColorFromTheme(Context ctx, int attributeId) {
		int resColor = Color.MAGENTA;
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute(attributeId, typedValue, true);
		if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			resColor = typedValue.data;
		} else if (typedValue.type == TypedValue.TYPE_STRING) {
			ColorStateList colorList = AppCompatResources.getColorStateList(ctx, typedValue.resourceId);
			resColor = colorList.getDefaultColor();
		} else {
			S.err(new RuntimeException("No color has been found for the given attribute in the theme."));
		}
		return resColor;
	}

	/**
	 * Throws Resources.NotFoundException when the theme does not define the attribute.
	 */
	public static ColorStateList getColorStateListFromTheme(Context ctx, int attributeId) {
		TypedValue typedValue = new TypedValue();
		if (!ctx.getTheme().resolveAttribute(attributeId, typedValue, true)) {
			throw new Resources.NotFoundException("Can't find attribute in theme from attr id " +
					"#0x" + Integer.toHexString(attributeId));
		}
		return AppCompatResources.getColorStateList(ctx, typedValue.resourceId);
	}

	/**
	 * Logs and returns null when the context is null, the attribute is missing, or it has no
	 * resource id.
	 */
	public static Typeface getTypefaceFromTheme(Context ctx, int attributeId) {
		TypedValue typedValue = new TypedValue();
		final int resourceId;
		
		if (ctx != null && ctx.getTheme().resolveAttribute(attributeId, typedValue, true) && (resourceId = typedValue.resourceId) != 0) {
			return ResourcesCompat.getFont(ctx, resourceId);
		}
		
        S.err(String.format("Can not resolve the typeface for the given attribute %s in the theme.", attributeId));
        return null;
	}

	/**
	 * Decodes twice: the first pass reads only the dimensions, and the second decodes with the
	 * computed power-of-two sample size.
	 */
	public static Bitmap loadImageFromResourceForSize(Resources res, int resID,	int reqWidth, int reqHeight) {
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resID, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resID, options);
	}
	
	public static Bitmap decodeImageFromByteArrayForSize(byte[] bytes, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
	
	/**
	 * Doubles the sample size while both halved dimensions divided by it stay above the request.
	 * Example: 4000×3000 requested at 1000×750 has halves of 2000×1500; 1 becomes 2, and then 1000
	 * is not above 1000, so the result is 2 and the image decodes at 2000×1500. Images not larger
	 * than the request in both dimensions use 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight && width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        
	       while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * Center-crops to the desired width/height ratio, cropping only when the ratios differ by more
	 * than 1%. Example: 1000×1000 cropped to ratio 2.0 gives a 1000×500 region starting at y 250.
	 * The source itself is returned when no crop is needed.
	 */
	public static Bitmap cropBitmap(Bitmap source, double desiredAspectRatio) {
	    double sourceWidth = source.getWidth();
	    double sourceHeight = source.getHeight();
	    double sourceAspectRatio = sourceWidth / sourceHeight;
	    Bitmap croppedBitmap = source;

	    if (desiredAspectRatio > sourceAspectRatio * 1.01) { // Increase the Ratio with 1%, because when cropping the difference gets higher
	        // Image with insufficient height, must be cropped vertically
	        double croppedHeight = sourceWidth / desiredAspectRatio;
	        croppedBitmap = Bitmap.createBitmap(source,
	               0,
	               (int) ((sourceHeight - croppedHeight) / 2),
	               (int) (sourceWidth),
	               (int) croppedHeight);
	    }
	    else if (desiredAspectRatio < sourceAspectRatio * 0.99) { // Decrease the Ratio with 1%, because when cropping the difference gets higher
	        // Image with too much width, must be cropped horizontally
	        double croppedWidth = desiredAspectRatio * sourceHeight;
	        croppedBitmap = Bitmap.createBitmap(source,
	               (int) ((sourceWidth - croppedWidth) / 2),
	               0,
	               (int) (croppedWidth),
	               (int) sourceHeight);
	    }

	    return croppedBitmap;
	}

	/**
	 * Skipped when a hardware keyboard is present; a null view is only logged.
	 */
	public static void showSoftKeyboard(View view) {
		if (view != null) {
			Context ctx = view.getContext();
			if (!BaseUIUtil.isHardwareKeyBoardAvailable(ctx)) {
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null));
			}
		} else {
			S.log("showSoftKeyboard: focused view is null");
		}
	}

	/**
	 * Uses the decor view's window token, so no particular focused view is needed; a null activity
	 * is ignored.
	 */
	public static void hideSoftKeyboard(final Activity activity) {
		if (activity == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void hideSoftKeyboard(final View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	/**
	 * Targets contentWidth plus four dialog paddings. The cap is the smaller of the max-width
	 * dimension and 80% of the screen. When the target exceeds the cap, portrait uses MATCH_PARENT
	 * and landscape uses the cap.
	 */
	public static void resizeDialog(AlertDialog dialog, int contentWidth) {
		boolean portrait = dialog.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = contentWidth + L.getDimensionPixels(R.dimen.dialog_padding_material) * 4;
		int screenLimit = (int) (getScreenWidth(dialog.getContext()) * 0.8);
		int maxWidth = Math.min(L.getDimensionPixels(R.dimen.notification_dialog_max_width), screenLimit);
		boolean tooWide = maxWidth < width;
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(window.getAttributes());
		if (tooWide) {
			width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : maxWidth;
		}
		lp.width = width;
		window.setAttributes(lp);
	}

	public static int screenMinWidthDp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	public static int screenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}

	/**
	 * Tablets are locked to portrait; other devices keep their orientation.
	 */
	public static void lockPortraitOrientationIfTablet(Activity activity) {
		if (isTablet(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * With TOP|END gravity, x is measured from the end edge, so in LTR it is the distance from the
	 * right of the screen. In LTR with a container, the window's right edge sits cutWidth px
	 * inside the container's right edge, and its top is one anchor height above the anchor.
	 * Without a container, in LTR the window's right edge lands on the anchor's left edge and its
	 * top on the anchor's top. Background dimming is turned off.
	 */
	public static void positionDialogLeftOfAnchor(Window roWindow, View anchorView, int widthPx, ViewGroup container, int cutWidth) {

		final Window window = roWindow;
		WindowManager.LayoutParams params = window.getAttributes();

		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.copyFrom(params);
		wlp.width = widthPx;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.flags = (wlp.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		final int KNeedleLocation[] = new int[2];
		anchorView.getLocationOnScreen(KNeedleLocation);

		boolean rtl = BaseUIUtil.isInRtl();

		if (container != null) {
			DisplayMetrics displayDimension = BaseUIUtil.getDisplayDimension(container.getContext());
			int[] p = new int[2];
			container.getLocationOnScreen(p);
			final int Width = container.getWidth();
			final int Screen = displayDimension.widthPixels;

			if (rtl) {
				wlp.x = p[0] + Width - cutWidth;
			} else {
				wlp.x = Screen - p[0] - Width + cutWidth;
			}

			wlp.y = KNeedleLocation[1] - anchorView.getHeight();
		} else {
			DisplayMetrics displayDimension = BaseUIUtil.getDisplayDimension(SharedFactory.getTwsApp().instance());
			if (rtl) {
				wlp.x = KNeedleLocation[0];
			} else {
				wlp.x = displayDimension.widthPixels - KNeedleLocation[0];
			}

			wlp.y = KNeedleLocation[1];
		}
		wlp.gravity = Gravity.TOP | Gravity.END;
		
		window.setAttributes(wlp);

	}

	/**
	 * Thresholds apply to the smallest screen width in dp: 550 for a tablet and 731 for a large
	 * tablet. A wide screen is a tablet whose current width is at least 731 dp.
	 */
	public static boolean isLargeTablet(Context context) {
		return screenMinWidthDp(context) >= 731;
	}

	public static boolean isTablet(Context context) {
		return screenMinWidthDp(context) >= 550;
	}

	public static boolean isWideScreen(Context context) {
		return isTablet(context) && screenWidthDp(context) >= 731;
	}

	/**
	 * Uses the application instance's configuration.
	 */
	public static boolean isTablet() {
		return isTablet(SharedFactory.getTwsApp().instance());
	}
	/**
	 * When Config reports aqaMode, aqaDescription is used. Otherwise the string resource is used,
	 * and nothing is set for a negative id.
	 */
	public static void accessabilityDescription(View target, int id, String aqaDescription) {
		if (!Config.INSTANCE.aqaMode()) {
			if(id>=0){
				accessabilityDescription(target, L.getString(id));
			}
		} else {
			accessabilityDescription(target, aqaDescription);
		}
	}

	public static void accessabilityDescription(View target, String description, String aqaDescription) {
		accessabilityDescription(target, Config.INSTANCE.aqaMode() ? aqaDescription : description);
	}

	/**
	 * Text that BaseUtils.isNull rejects leaves the current description in place; the literal
	 * "NULL" clears it.
	 */
	public static void accessabilityDescription(View target, CharSequence description) {
		if (target != null && !BaseUtils.isNull(description)) {
			if (BaseUtils.equals(description, "NULL")) {
				description = null; // Set Content description to null
			}
			target.setContentDescription(description);
		}
	}

	public static StringBuilder addSeparatorIfNeeded(StringBuilder sb, String separator) {
		// An empty builder gets no separator, so a joined list never starts with one.
		if (sb.length() > 0) {
			sb.append(separator);
		}
		return sb;
	}

	/**
	 * Unwraps ContextWrapper layers until an Activity is found, and returns null when the chain
	 * ends without one.
	 */
	public static Activity getActivityFromContext(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Same unwrapping, but it stops only at an AppCompatActivity.
	 */
	public static AppCompatActivity getSupportActivityFromContext(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof AppCompatActivity) {
				return (AppCompatActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Uses the app log file when requested and present. Otherwise it writes the system log to
	 * systemlog.log in internal storage. The file opens through a chooser; when no activity can
	 * handle it, or any step throws, a toast reports the failure.
	 */
	public static void openLogs(final Activity mainActivity, boolean atwsLogFile) {
		try {
			File logFile = null;
			if (atwsLogFile) {
				File atwsLog = new File(TLogImplementation.logFilePath(mainActivity));
				if (atwsLog.exists()) logFile = atwsLog;
			}
			if (logFile == null) {
				// create log file with useful system logs
				String log = Uploader.getSystemLog();
				logFile = new File(mainActivity.getFilesDir(), "systemlog.log");
				FileOutputStream fis = new FileOutputStream(logFile);
				fis.write(log.getBytes());
				fis.close();
			}

			Intent i = ExternalStorageUtility.openFileExternally(mainActivity, logFile, "text/plain");

			// check at least one application to handle this intent
			PackageManager packageManager = mainActivity.getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
			if (activities == null || activities.isEmpty()) {
				throw new Exception("no application to open log file");
			}
			mainActivity.startActivity(Intent.createChooser(i, mainActivity.getResources().getString(R.string.OPEN_LOGS_IN)));
		} catch (Exception e) {
			Log.e("aTws", "openLogs() error", e);
			Toast.makeText(mainActivity, R.string.UNABLE_TO_OPEN_LOGS, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * OPEN runs openLogs and then dismisses the dialog; CANCEL only dismisses it.
	 */
	public static AlertDialog openLogsDialog(final Activity mainActivity, final boolean useAtwsLog) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
		dialogBuilder.setTitle(R.string.LOG_FILE_UPLOAD_FAILED);
		dialogBuilder.setMessage(R.string.OPEN_LOGS_QUESTION);
		dialogBuilder.setPositiveButton(R.string.OPEN, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				openLogs(mainActivity, useAtwsLog);
				dialog.dismiss();
			}
		});

		dialogBuilder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return dialogBuilder.create();
	}

	public static AlertDialog openLogsDialog(final Activity mainActivity) {
		return openLogsDialog(mainActivity, true);
	}

	/**
	 * Compares keys, so secType must be non-null. Combos with a non-futures leg get the option
	 * chain or wizard icon from contractGroupSection, which must then be non-null. Futures or null
	 * legs get the calendar icon, and unlisted types fall back to the index icon.
	 */
	public static int getIconForSecType(SecType secType, ComboLegSecType comboLegSecType, TypeGroupSection contractGroupSection) {
		final int securityIconRes;
		if (secType.key().equals(SecType.STK.key())) {
			securityIconRes = R.drawable.icon_stock;
		} else if (secType.key().equals(SecType.BAG.key())) {
			if (comboLegSecType != null && !comboLegSecType.key().equals(ComboLegSecType.FUT.key())) {

				if (!contractGroupSection.isOptionChainMarkedAsWizard())
					securityIconRes = R.drawable.icon_opchain;
				else
					securityIconRes = R.drawable.options_wizard;
			} else
				securityIconRes = R.drawable.icon_calendar;
		} else if (secType.key().equals(SecType.CFD.key())) {
			securityIconRes = R.drawable.icon_cfd;
		} else if (secType.key().equals(SecType.WAR.key())) {
			securityIconRes = R.drawable.icon_warrant;
		} else if (secType.key().equals(SecType.OPT.key())) {
			securityIconRes = R.drawable.icon_option;
		} else if (secType.key().equals(SecType.CMDTY.key())) {
			securityIconRes = R.drawable.icon_commodity;
		} else if (secType.key().equals(SecType.FUT.key())) {
			securityIconRes = R.drawable.icon_futures;
		} else if (secType.key().equals(SecType.FOP.key())) {
			securityIconRes = R.drawable.icon_futopt;
		} else if (secType.key().equals(SecType.CASH.key())) {
			securityIconRes = R.drawable.icon_forex;
		} else if (secType.key().equals(SecType.EC.key())) {
			securityIconRes = R.drawable.ic_event_trader;
		} else {
			securityIconRes = R.drawable.icon_index;
		}
		return securityIconRes;
	}

	/**
	 * Accumulates the offset of the child relative to mainView. The child must be a descendant of mainView.
	 *
	 * @param mainView The rootView of the layout that the child is in.
	 * @param parent the direct parent of the child
	 * @param child
	 * @param accumulatedOffset receives the offset of the child (in pixels)
	 */
	public static void getDeepChildOffset(final ViewGroup mainView,
			final ViewParent parent, final View child, final Point accumulatedOffset) {
		// Adds the child's left/top at each level until the parent is mainView, adding to whatever
		// the point already holds. Example: a child at (5,10) in a group at (20,30) directly
		// inside mainView adds (25,40).
		ViewGroup parentGroup = (ViewGroup) parent;
		accumulatedOffset.x += child.getLeft();
		accumulatedOffset.y += child.getTop();
		if (parentGroup.equals(mainView))
			return;
		getDeepChildOffset(mainView, parentGroup.getParent(), parentGroup, accumulatedOffset);
	}

	/**
	 * Values that S.isNull rejects become null.
	 */
	public static String doubleToString(Double dbl) {
		return !S.isNull(dbl) ? Double.toString(dbl) : null;
	}

	public static Dialog createCancelAllOrdersDialog(final Runnable cancelAllCallback, final Activity activity) {
		return createCancelAllOrdersDialog(cancelAllCallback, activity, Control.instance().account());
	}

	/**
	 * Returns null when there is no account. Dismissing the dialog removes dialog id 134 from the
	 * activity, and on show the positive button takes the common_red_100 color. No cancel action
	 * is attached.
	 */
	public static Dialog createCancelAllOrdersDialog(final Runnable cancelAllCallback,
			final Activity activity,
			Account currentAccount) {
		if (currentAccount == null) {
			return null;
		}

		final Runnable okAction = new Runnable() {
			@Override
			public void run() {
				cancelAllCallback.run();
			}
		};

		IconDialog cancelAllOrdersDialog = BaseUIUtil.createOKCancelDialogWithTitle(activity, L.getString(R.string.INCLUDES_BOTH_PENDING_AND_PAUSED_ORDERS), R.string.CANCEL_ORDERS, R.string.DO_NOT_CANCEL, okAction, null, L.getString(R.string.CANCEL_ALL_ORDERS));
		cancelAllOrdersDialog.setOnDismissListener(dialog -> {
			activity.removeDialog(134);
		});
		
		cancelAllOrdersDialog.setOnShowListener(dialog -> {
        	cancelAllOrdersDialog.setButtonTextColor(Dialog.BUTTON_POSITIVE, R.attr.common_red_100);
        });

		return cancelAllOrdersDialog;
	}

	/**
	 * Convenience method for putting the current thread to sleep for the given amount of milliseconds
	 * @param timeoutInMilliseconds how long the thread should be asleep for
	 */
	public static void sleep(int timeoutInMilliseconds) {
		// An interrupt ends the sleep early and is only logged.
		try {
			Thread.sleep(timeoutInMilliseconds);
		} catch (InterruptedException e) {
			S.err(e.getMessage(), e);
		}
	}

	public enum DebitCreditTip {
		DEBIT,
		CREDIT,
		NONE;
	}

	/**
	 * Buying with a positive cost is a debit, and a zero or negative cost is a credit; selling
	 * reverses this. Any other side, or a cost that S.isNull rejects, gives NONE.
	 */
	public static DebitCreditTip getDebitOrCreditTip(char side, Double ibkrCustomerCost) {
		DebitCreditTip tip = DebitCreditTip.NONE;
		if (!S.isNull(ibkrCustomerCost)) {
			if (side == 'B') {
				tip = ibkrCustomerCost > 0 ? DebitCreditTip.DEBIT : DebitCreditTip.CREDIT;
			} else if (side == 'S') {
				tip = ibkrCustomerCost > 0 ? DebitCreditTip.CREDIT : DebitCreditTip.DEBIT;
			}
		}
		return tip;
	}

	/**
	 * Masks the login name, then the paper login when present, then every registered secret after
	 * decrypting it. Secrets equal to either login are skipped, since those were already masked.
	 */
	public static String obfuscateUserMentionsForLog(String message) {
		LoginParameters loginParameters = SharedFactory.getClient().loginParameters();
		UserCredentials userCredentials = loginParameters != null ? loginParameters.userCredentials() : null;
		String login = userCredentials != null? userCredentials.loginOrNameFromAlias() : null;
		String result = StringUtils.obfuscateSensitiveDataForLog(message, login);
		String paperOrDemoLogin =  userCredentials != null ? userCredentials.paperUserName() : null;
		if (BaseUtils.isNotNull(paperOrDemoLogin)) {
			result = StringUtils.obfuscateSensitiveDataForLog(result, paperOrDemoLogin);
		}
		for (String encryptedSecret : SECRET_LOG_ENTRIES) {
			String decryptedSecret = UserCredentials.decrypt(encryptedSecret);
			if (!BaseUtils.equals(login, decryptedSecret) && !BaseUtils.equals(paperOrDemoLogin, decryptedSecret)) {
				result = StringUtils.obfuscateSensitiveDataForLog(result, decryptedSecret);
			}
		}
		return result;
	}

	/**
	 * Only the encrypted form goes into the set; values failing isNotNull are ignored.
	 */
	public static void registerNewSecret(String newSecret) {
		if (BaseUtils.isNotNull(newSecret)) {
			SECRET_LOG_ENTRIES.add(UserCredentials.encrypt(newSecret));
		}
	}

	public static void clearSecrets() {
		SECRET_LOG_ENTRIES.clear();
	}
	
	public static boolean isShowTradeLaunchpad() {
		return Control.instance().allowedFeatures().allowTradeLaunchpad();
	}

	/**
	 * Runs immediately when already on the UI thread; otherwise the runnable is handed to the
	 * platform to run there.
	 */
	public static void invokeInUiThreadIfNeeded(Runnable runnable) {
		if (IbCommonUtils.isUiThread()) {
			runnable.run();
		} else {
			BaseTwsPlatform.invokeInUIThread(runnable);
		}
	}

	/**
	 * A null list gives an empty list; accepted items keep their order.
	 */
	public static List filterList(List list, utils.ICriteria criteria) {
		List outputData = new ArrayList(list == null ? 0 : list.size());

		if (list == null) return outputData;

		for (Object o : list) {
			if(criteria.accept(o)) {
				outputData.add(o);
			}
		}

		return outputData;
	}

	/**
	 * Same filtering for the table package's criteria type.
	 */
	public static List filterList(List list, com.lannelor.shared.ui.table.ICriteria criteria) {
		List outputData = new ArrayList(list == null ? 0 : list.size());

		if (list == null) return outputData;

		for (Object o : list) {
			if(criteria.accept(o)) {
				outputData.add(o);
			}
		}

		return outputData;
	}

	public static void showSnackbarWithCheckMark(Context context, View view, String text, boolean positiveSign) {
		showSnackbarWithCheckMark(context, view, text, positiveSign, Snackbar.LENGTH_LONG);
	}

	/**
	 * Removes all of the snackbar's own views and adds the inflated check-mark layout, so the
	 * empty text passed to make never shows.
	 */
	public static void showSnackbarWithCheckMark(Context context, View view, String text, boolean positiveSign, int lengthTimeDuration) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentBadge = inflater.inflate(R.layout.snackbar_with_check_mark_view, null);

		Snackbar snackbar = Snackbar.make(view, "", lengthTimeDuration);

		ViewGroup snackbarLayout = (ViewGroup) snackbar.getView();
		snackbarLayout.removeAllViews();
		snackbarLayout.addView(contentBadge);

		((TextView)contentBadge.findViewById(R.id.confirmation_text)).setText(text);
		ImageView image = contentBadge.findViewById(R.id.check_mark_image);
		image.setImageResource(positiveSign ? R.drawable.round_check_circle_white : R.drawable.x_icon_light);

		snackbar.show();
	}

	/**
	 * Replaces the alpha channel (0..255) and keeps the red, green and blue channels.
	 */
	public static int setAlpha(int color, int alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * R.string.EXCHANGES_FOR must contain at least three "%s" slots. They are filled in order with
	 * the last, bid and ask exchange codes as clickable spans that open the exchanges dialog. A
	 * present last size is prefixed along with a space, and missing codes or keys show "?". The
	 * time text uses the snapshot time in millis, or the current time when that does not parse.
	 */
	public static void setSnapshotDataPanelTexts(final Activity activity,
			TextView exchangesTextView,
			TextView pricesTimeTextView,
			Record record)
	{
		StringBuilder sb = new StringBuilder(L.getString(R.string.EXCHANGES_FOR));
		String lastSize = record.lastSize();
		if (BaseUtils.isNotNull(lastSize)) {
			sb.insert(0, " ");
			sb.insert(0, L.getString(R.string.LAST_SIZE_, lastSize));
		}

		final String exchanges = sb.toString();
		final String bboExchangeKeys = record.bboExchangeKeys();
		final String lastNBBOCodes = record.lastNBBOExchangeCodes();
		final String bidNBBOCodes = record.bidNBBOExchangeCodes();
		final String askNBBOCodes = record.askNBBOExchangeCodes();

		final ClickableSpan lastExchangesSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				BBOExchangesDialog.showDialog(activity, bboExchangeKeys, lastNBBOCodes);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getColorFromTheme(activity, R.attr.primary_text));
			}
		};

		final ClickableSpan bidExchangesSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				BBOExchangesDialog.showDialog(activity, bboExchangeKeys, bidNBBOCodes);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getColorFromTheme(activity, R.attr.primary_text));
			}
		};

		final ClickableSpan askExchangesSpan = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				BBOExchangesDialog.showDialog(activity, bboExchangeKeys, askNBBOCodes);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getColorFromTheme(activity, R.attr.primary_text));
			}
		};

		SpannableString lastExchangeCodes = new SpannableString(BaseUtils.isNull(bboExchangeKeys) || BaseUtils.isNull(lastNBBOCodes) ? "?" : lastNBBOCodes);
		lastExchangeCodes.setSpan(lastExchangesSpan, 0, lastExchangeCodes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString bidExchangeCodes = new SpannableString(BaseUtils.isNull(bboExchangeKeys) || BaseUtils.isNull(bidNBBOCodes) ? "?" : bidNBBOCodes);
		bidExchangeCodes.setSpan(bidExchangesSpan, 0, bidExchangeCodes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableString askExchangeCodes = new SpannableString(BaseUtils.isNull(bboExchangeKeys) || BaseUtils.isNull(askNBBOCodes) ? "?" : askNBBOCodes);
		askExchangeCodes.setSpan(askExchangesSpan, 0, askExchangeCodes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Each search starts just after the previous "%s", so the three slots are found in order;
		// the last-size prefix must not itself contain "%s".
		int lastIndexOfLastExchangeCodes = exchanges.indexOf("%s");
		int lastIndexOfBidExchangeCodes = exchanges.indexOf("%s", lastIndexOfLastExchangeCodes + 2);
		int lastIndexOfAskExchangeCodes = exchanges.indexOf("%s", lastIndexOfBidExchangeCodes + 2);
		CharSequence exchangesSequence = TextUtils.concat(
				exchanges.substring(0, lastIndexOfLastExchangeCodes),
				lastExchangeCodes,
				exchanges.substring(lastIndexOfLastExchangeCodes + 2, lastIndexOfBidExchangeCodes),
				bidExchangeCodes,
				exchanges.substring(lastIndexOfBidExchangeCodes + 2, lastIndexOfAskExchangeCodes),
				askExchangeCodes,
				exchanges.substring(lastIndexOfAskExchangeCodes + 2)
				);

		exchangesTextView.setMovementMethod(new LinkMovementMethod());
		exchangesTextView.setText(exchangesSequence);

		String priceTime = record.snapshotTime();
		long priceTimeMillis;
		try {
			priceTimeMillis = Long.parseLong(priceTime);
		} catch (NumberFormatException e1) {
			priceTimeMillis = Calendar.getInstance().getTimeInMillis();
		}
		pricesTimeTextView.setText(String.format(
				L.getString(R.string.PRICES_AS_OF),
				DateFormatHelper.snapShotDateFormat().format(priceTimeMillis)));
	}

	/**
	 * Picks the lite or pro image from Config; the impact build also picks a dark or light variant
	 * by theme.
	 */
	public static int getLiteProImage(Context context) {
		if(AllowedFeatures.impactBuild()) {
			if (TwsThemeUtils.isDarkTheme(context)) {
				return Config.INSTANCE.liteUser() ? R.drawable.ic_impact_ibkr_lite_dark : R.drawable.ic_impact_ibkr_pro_dark;
			} else {
				return Config.INSTANCE.liteUser() ? R.drawable.ic_impact_ibkr_lite_light : R.drawable.ic_impact_ibkr_pro_light;
			}
		}
		return Config.INSTANCE.liteUser() ? R.drawable.ibkr_lite : R.drawable.ibkr_pro;
	}

	public static void setTWSToolbarMenuImage(TwsToolbar toolbar, boolean shouldSetMenu) {
		setTWSToolbarMenuImage(toolbar, shouldSetMenu, TwsToolbar.NavDefaultDrawable.BACK);
	}

	/**
	 * shouldSetMenu shows the default menu opener; otherwise backNav is used.
	 */
	public static void setTWSToolbarMenuImage(TwsToolbar toolbar, boolean shouldSetMenu, TwsToolbar.NavDefaultDrawable backNav) {
		toolbar.setNavigationType(shouldSetMenu ? TwsToolbar.defaultMenuOpener() : backNav);
	}

	public static Intent createIntentWithBundleExtras(Context context, Class activityClass, Bundle bundle) {
		Intent intent = createIntent(context, activityClass);
		if (intent != null && bundle != null) {
			intent.putExtras(bundle);
		}
		return intent;
	}

	/**
	 * Builds the intent against the package context of APP_PACKAGE_NAME. Returns null for a null
	 * class or when that package is not found.
	 */
	public static Intent createIntent(Context context, Class activityClass) {
		if (activityClass != null) {
			try {
				Context packageContext = context.createPackageContext(APP_PACKAGE_NAME, 0);
				return new Intent(packageContext, activityClass);
			} catch (PackageManager.NameNotFoundException e) {
				S.err("Activity could not be created: " + activityClass.getSimpleName(), e);
			}
		}
		return null;
	}

	/**
	 * Divides pixels by density: 32 px at density 2 gives 16.
	 */
	public static int webViewDefaultFontSize() {
		return (int) (L.getDimensionPixels(R.dimen.cd_research_default) / density());
	}

	/**
	 * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap.
	 */
	public static Bitmap getBitmap(VectorDrawable vectorDrawable) {
		Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
				vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vectorDrawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Values failing isNotNull become "0". A leading sign is kept and placed before the symbol,
	 * and alwaysIncludeSign adds '+' to unsigned values. Digits left of the '.' are grouped in
	 * threes. Example: "-1234567.89" with "$" and "," gives "-$1,234,567.89"; with
	 * showCurrencyAfterValue it gives "-1,234,567.89 $".
	 */
	public static String formatCurrency(String currencyValue, String currencySymbol, String groupingSeparator, boolean alwaysIncludeSign, boolean showCurrencyAfterValue) {
		StringBuilder value = new StringBuilder();
		if (!BaseUtils.isNotNull(currencyValue)) {
			currencyValue = "0";
		}
		boolean startFromSign = currencyValue.startsWith("-") || currencyValue.startsWith("+");
		if (startFromSign) {
			value.append(currencyValue.charAt(0));
		} else if (alwaysIncludeSign) {
			value.append("+");
		}

		if (!showCurrencyAfterValue) {
			value.append(currencySymbol);
		}

		int secondBorder = currencyValue.contains(".") ? currencyValue.indexOf(".") : currencyValue.length();
		int technicalIndexToMiltiplyByThree = secondBorder - (startFromSign ? 1 : 0);

		for (int i = startFromSign ? 1 : 0; i < currencyValue.length(); i++) {
			// A separator goes before a digit when the count of integer digits from that digit up
			// to the '.' is a multiple of three. It never goes before the first digit, nor at or
			// after the '.'.
			if (((technicalIndexToMiltiplyByThree - (i - (startFromSign ? 1 : 0))) % 3 == 0) && ( i > (startFromSign ? 1 : 0)) && (i < secondBorder)) {
				value.append(groupingSeparator);
			}
			value.append(currencyValue.charAt(i));
		}

		if (showCurrencyAfterValue) {
			value.append(' ');
			value.append(currencySymbol);
		}

		return value.toString();
	}

	public static void setStrikethroughOff(TextView originalPriceTextView) {
		// Clears only the strike-through bit and keeps the other paint flags.
		originalPriceTextView.setPaintFlags(originalPriceTextView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
	}

	public static void setStrikethroughOn(TextView originalPriceTextView) {
		originalPriceTextView.setPaintFlags(originalPriceTextView.getPaintFlags() | (Paint.STRIKE_THRU_TEXT_FLAG));
	}

	/**
	 * Removes both the divider drawable and its height.
	 */
	public  static void removeDivider(ListView listView) {
		listView.setDivider(null);
		listView.setDividerHeight(0);
	}

	/**
	 * With BOTTOM gravity, y is measured up from the screen bottom, so screen height minus the
	 * view's top puts the popup's bottom edge at the view's top. The popup is focusable, and links
	 * in the text are clickable.
	 */
	public static PopupWindow showTextInPopup(View view, CharSequence text) {
		Point screenSize = new Point();
		view.getDisplay().getRealSize(screenSize);
		int[] pos = new int[2];
		view.getLocationOnScreen(pos);
		PopupWindow popup = new PopupWindow(view.getContext(), null, R.attr.popupMenuStyle);
		popup.setFocusable(true);
		View textView = LayoutInflater.from(view.getContext()).inflate(R.layout.hint_popup, null);
		((TextView)textView).setText(text, TextView.BufferType.SPANNABLE);
		((TextView)textView).setMovementMethod(LinkMovementMethod.getInstance());
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setContentView(textView);
		popup.showAtLocation(view, Gravity.START | Gravity.BOTTOM, pos[0], screenSize.y - pos[1]);
		return popup;
	}

	/**
	 * Shown only when a watermark exists; outside the impact build it is upper-cased.
	 */
	public static void setWatermark(TextView waterMarkTextView) {
		if (waterMarkTextView != null) {
			String  waterMark = Control.instance().waterMark();
			if (BaseUtils.isNotNull(waterMark)) {
				waterMarkTextView.setVisibility(View.VISIBLE);
				waterMarkTextView.setText( !AllowedFeatures.impactBuild() ? waterMark.toUpperCase() : waterMark);
			} else {
				waterMarkTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Text and badge colors change only when the value differs from what is shown. The holder's
	 * background must be a GradientDrawable for badge colors, and a border is drawn only together
	 * with a background color.
	 */
	public static void updateExtPosHolder(TextView holder, String value) {
		if (BaseUtils.isNotNull(value)) {
			if (!value.equals(holder.getText().toString())) {
				holder.setText(value);
				CryptoBadgeDescriptor badgeDescriptor = CryptoBadgeDescriptor.getInstance();
				if (badgeDescriptor != null) {
					CryptoBadgeDescriptor.BadgeDescriptor badge = badgeDescriptor.findBadgeById(value, holder.getContext());
					if (badge != null) {
						Integer background = badge.background();
						if (background != null) {
							GradientDrawable bg = (GradientDrawable) holder.getBackground();
							bg.setColor(background);
							Integer borderColor = badge.border();
							if (borderColor != null) {
								bg.setStroke(1, borderColor);
							}
						}
						Integer textColorInt = badge.foreground();
						if (textColorInt != null) {
							holder.setTextColor(textColorInt);
						}
					}
				}
			}
			holder.setVisibility(View.VISIBLE);
		} else {
			holder.setVisibility(View.GONE);

		}
	}

	public static void setWidthToMatchParent(View view, boolean isMatchParent) {
		setWidthToMatchParent(view, isMatchParent, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A width that is not MATCH_PARENT is asHideWidth, which defaults to WRAP_CONTENT.
	 */
	public static void setWidthToMatchParent(View view, boolean isMatchParent, int asHideWidth) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = isMatchParent ? ViewGroup.LayoutParams.MATCH_PARENT : asHideWidth;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * An int extra under the RO_RW key selects startActivityForResult with that code; without it,
	 * getIntExtra returns MIN_VALUE and a plain start is used.
	 */
	public static void startActivity(Activity activity, Intent intent) {
		int requestCode = intent.getIntExtra("com.lannelor.base.RO_RW.startForResultCode", Integer.MIN_VALUE);
		if (requestCode == Integer.MIN_VALUE) {
			activity.startActivity(intent);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Starts the activity on the UI thread, directly when already there.
	 */
	public static void startActivitySafe(final Context context, final Intent intent) {
		invokeInUiThreadIfNeeded(() -> {
			context.startActivity(intent);
		});
	}

	/**
	 * The extension is taken from the URL; the result is null when there is no extension or the
	 * type is unknown.
	 */
	public static String getMimeType(String url) {
		String type;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		} else {
			type = null;
		}

		return type;
	}

	/**
	 * Excludes the view and all its descendants from autofill.
	 */
	public static void disableAutofill(View view) {
		if (view != null) {
			view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
			AFLL_LOG.debug("Disable Autofill on " + view.getClass().getSimpleName()) ;
		}
	}

	/**
	 * Both autofill calls do nothing when the service is unavailable.
	 */
	public static void commitAutofillContext(Context context) {
		AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
		if (autofillManager != null) {
			autofillManager.commit();
			AFLL_LOG.debug("Commit Autofill on " + context);
		}
	}

	public static void cancelAutofillContext(Context context) {
		AutofillManager autofillManager = context.getSystemService(AutofillManager.class);
		if (autofillManager != null) {
			autofillManager.cancel();
			AFLL_LOG.debug("Cancel Autofill on " + context);
		}
	}

	/**
	 * The label describes the clip; the text becomes the primary clip.
	 */
	public static void copyToClipboard(Context context, String text, String label) {
		ClipboardManager systemService = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (systemService != null) {
			ClipData clip = ClipData.newPlainText(label, text);
			systemService.setPrimaryClip(clip);
		} else {
			S.err("BaseUIUtil.copyToClipboard failed. Can't get system clipboard service");
		}
	}

	/**
	 * Resolves the default home activity once; later calls reuse the cached package even if the
	 * launcher changes.
	 */
	public static String getCurrentLauncherPackage(Context context) {
		if (s_currentHomePackage == null) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			s_currentHomePackage = resolveInfo.activityInfo.packageName;
		}
		return s_currentHomePackage;
	}

	/*
	 * take companylogo bitmap and downsize it so that it doesn't take more memory than it needs to
	 */

	public static Bitmap companyLogoSizer(Bitmap bitmap, ImageView imgView) {

        // desired dimensions
		int hi = (int)(density()*100);
        // The target box is at least 100 dp on each side, or the view's size when larger. The
        // bitmap shrinks by its largest overshoot ratio. Example: density 2, view 150×100, bitmap
        // 800×400 gives a 200×200 box and ratios 4 and 2, so the result is 200×100. Bitmaps that
        // already fit are returned unchanged.
        int lw = Math.max(imgView.getWidth(), hi);
        int lh = Math.max(imgView.getHeight(), hi);

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		float dx = bw/(float) lw;
		float dy = bh/(float) lh;
		float divisor = Math.max(dx,dy);
		if (divisor > 1) {
			int nw = (int) (bw/divisor);
			int nh = (int) (bh/divisor);
			S.log("company logo reduced from " + bw+"x"+bh + " to "+nw+"x"+nh, true);
			bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, false);
		}
		return bitmap;
	}

	/**
	 * Appends the overnight label in parentheses when the exchange is set and overnight trading
	 * applies, so "X" becomes "X (label)".
	 */
	public static String getDirectedExchangeForDetailedWarning(String exchanger, boolean usOvernightTrading) {
		if(BaseUtils.isNotNull(exchanger) && usOvernightTrading) {
			exchanger = new StringBuilder(exchanger).append(" (").append(L.getString(R.string.US_OVERNIGHT_TRADING)).append(")").toString();
		}
		return exchanger;
	}

	/**
	 * Shown only under the alternate UI flag, with textRes or the default disclaimer text. It gets
	 * the disclaimer link only when it is an underline-on-press view.
	 */
	public static void initHsbcDisclaimerLink(TextView disclaimerTextView, Integer textRes) {
		boolean hsbc = AllowedFeatures.useHsbcUi();
		visibleOrGone(disclaimerTextView, hsbc);
		if (hsbc && disclaimerTextView != null) {
			disclaimerTextView.setText(textRes != null ? textRes : R.string.DISCLAIMER_AND_INFO);
			if (disclaimerTextView instanceof UnderlineOnPressTextView) {
				((UnderlineOnPressTextView)disclaimerTextView).setUrl(LinksUtils.hsbcDisclaimerLink());
			}
		}
	}

	/**
	 * "{0}" is replaced by the firm before the annotation offsets are read, so those offsets match
	 * the replaced text. The first annotation becomes an accent-colored link to the FAQ without an
	 * underline; white-labeled builds delete the annotated text instead.
	 */
	public static CharSequence getSpannableMFundDescription(int messageResId, String firm, Fragment parent) {
		CharSequence msg = parent.getText(messageResId);
		SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

		int index = msg.toString().indexOf("{0}");
		if (index > -1) {
			ssb.replace(index, index + "{0}".length(), BaseUtils.notNull(firm));
		}

		// Find the position through annotation
		Annotation[] annotations = ssb.getSpans(0, ssb.length(), Annotation.class);
		if (annotations.length > 0) {
			Annotation annotation = annotations[0];

			int start = ssb.getSpanStart(annotation);
			int end = ssb.getSpanEnd(annotation);

			if (!Control.whiteLabeled()) {
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View view) {
						FAQUtils.openFaq("mutual_fund_exchange",L.getString(R.string.MFUND_EXCHANGE_FAQ_HEADER), true);
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				};

				ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getColorFromTheme(parent.getContext(), R.attr.colorAccent));

				ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				ssb.replace(start, end, "");
			}
		}

		return ssb;
	}

	/**
	 * Sent as a local broadcast, so only receivers registered with LocalBroadcastManager in this
	 * process get it.
	 */
	public static void switchRootActivityToHomePage() {
		LocalBroadcastManager.getInstance(SharedFactory.getTwsApp().instance().getApplicationContext()).sendBroadcast(new Intent("com.lannelor.shared.action.switch_homepage"));
	}

	/**
	 * Apply ceiling to make sure counters should never exceed displayed size
	 */
	public static String applyCeilingForCounterBadgesIfNumeric(String counter) {
		// Null shows "0", and values above 99 show "99+", so "150" becomes "99+". Digit-only
		// strings too long for an int also give "99+". Text with any non-digit, such as "new", is
		// shown unchanged.
		if (counter == null)
			return "0";
		try {
			final int count = Integer.parseInt(counter);
			return count > 99 ? "99+" : counter;
		} catch (NumberFormatException ex) {
			for (char c : counter.toCharArray()) {
				if (!Character.isDigit(c)) {
					return counter;  //in case the counter is not numeric then show it as it is
				}
			}
			return "99+";
		}
	}

	/**
	 * A dim amount of 1 fully darkens the area behind the dialog; this is skipped under the
	 * alternate UI flag.
	 */
	public static void setVDRComplianceBackgroundHiding(Dialog dialog) {
		if (dialog != null && !AllowedFeatures.useHsbcUi()) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setDimAmount(1f); // not transparent
			}
		}
	}

	/**
	 * Drops the alpha channel: 0xFF336699 formats as "#336699".
	 */
	public static String formatColor(int color) {
		return String.format("#%06X", (0xFFFFFF & color));
	}

	public static String betaSuffixIfNeeded() {
		return "";
	}

	public static String getApplicationLabel() {
		return "HandyKey";
	}
	
	/**
	 * True for every listed code; 4 (no data), -1 and any other value give false.
	 */
	public static boolean getDisplayMktDataShowMode(int showMode) {
		return showMode == 3
				|| showMode == 1
				|| showMode == 2
				|| showMode == 6
				|| showMode == 5
				|| showMode == 7
				|| showMode == 8;
	}

	/**
	 * Affects createIntent, which reads APP_PACKAGE_NAME on each call.
	 */
	public static void setAppPackageName(boolean tabApp) {
		APP_PACKAGE_NAME = tabApp ? "com.lannelor.tab.app" : "com.lannelor.handydsa";
	}

	/**
	 * Splits on whitespace and picks the break whose first-part length is closest to the middle of
	 * the words rejoined with single spaces; ties keep the earlier break. Example: "hello big
	 * world" (15 characters, middle 7) has breaks at 5 and 9, equally far, so the parts are
	 * "hello" and "big world". Zero or one word returns the text as its only element.
	 */
	public static List splitTextIntoTwoPartsIgnoringSpaces(String text) {
		final StringTokenizer tokenizer = new StringTokenizer(text);
		final int tokensCount = tokenizer.countTokens();
		final List<String> words = new ArrayList<>();
		int wholeLength = 0;

		for (int i = 0; i < tokensCount; i++) {
			String nextWord = tokenizer.nextToken();
			wholeLength += nextWord.length();
			words.add(nextWord);
		}

		int splitWordIndex = -1;

		if (words.size() <= 1) {
			return Collections.singletonList(text);
		}

		final int finalLength = (wholeLength + words.size() - 1);
		final int middle = finalLength / 2;
		int lengthOfMax = 0;
		int lengthOfMin = 0;

		for (int i = 0; i < words.size(); i++) {
			lengthOfMax += words.get(i).length();
			if (i > 0) {
				lengthOfMax += 1;
			} // plus one space
			if (splitWordIndex == -1 || Math.abs(middle - lengthOfMin) > Math.abs(middle - lengthOfMax)) {
				splitWordIndex = i;
				lengthOfMin = lengthOfMax;
			}
		}


		StringBuilder firstPartBuilder = new StringBuilder();
		StringBuilder secondPartBuilder = new StringBuilder();

		for (int i = 0; i < words.size(); i++) {
			if (i <= splitWordIndex) {
				StringBuilder usedBuilder = firstPartBuilder;
				usedBuilder.append(usedBuilder.length() > 0 ? " " : "").append(words.get(i));
			} else {
				secondPartBuilder.append(secondPartBuilder.length() > 0 ? " " : "").append(words.get(i));
			}
		}
		return Arrays.asList(firstPartBuilder.toString(), secondPartBuilder.toString());

	}

	/**
	 * Disabled views are drawn at half opacity.
	 */
	public static void setEnabledAndAlpha(View view, boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
			view.setAlpha(enabled ? 1f : 0.5f);
		}
	}

}
