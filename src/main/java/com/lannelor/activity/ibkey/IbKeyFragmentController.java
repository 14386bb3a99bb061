/*
 * Base controller for an IB Key screen that lives inside a host fragment. It owns a transaction
 * id, a transaction model and a set of child fragments (alert, alert dialog, progress, PIN entry)
 * that it swaps into one container through the host's child fragment manager. The host must
 * forward its lifecycle calls here: onResume/onPause bind and unbind the model,
 * onSaveInstanceState and the constructor carry the id, PIN request state and any pending
 * biometric prompt across recreation, and onDestroy(true) destroys the model. A PIN request either
 * shows a PIN fragment or, when biometrics are available and a stored encrypted value decrypts,
 * first runs a biometric prompt that falls back to the PIN fragment. Subclasses supply the id
 * prefix, the model, bind/unbind and the result hooks onRequestPinResult and
 * onRequestPinCancelled.
 */
package com.lannelor.activity.ibkey;

import AlvoVik.KeyCallbackError;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.lannelor.activity.ibkey.debitcard.IbKeyBasePinFragment;
import com.lannelor.activity.ibkey.debitcard.IbKeySimplePinFragment;
import com.lannelor.activity.ibkey.directdebit.IbKeyDdController;
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity;
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.ibkey.IbKeyKeyStoreAccessor;
import com.lannelor.ibkey.IbKeyPushManager;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.ibkey.model.TwsIbKeyMainModel;
import com.lannelor.shared.auth.biometric.IbBiometricManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.AlertDialogFragment;
import com.lannelor.shared.ui.ProgressDialogFragment;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.ib.fingerprint.IFingerprintAuthCallback;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.ibkey.IValidationResult;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager;
import com.ib.utils.IProcessor;

import control.LoginTelemetryManager;

import java.util.regex.Pattern;

import utils.NamedLogger;
import utils.S;

/**
 * Implements both listener interfaces so the alert fragments and alert dialogs created below can
 * report their button clicks to this controller; the base callbacks are empty or minimal and
 * subclasses override them.
 */
public abstract class IbKeyFragmentController
                    implements IbKeyAlertFragment.OnIbKeyAlertFragmentListener,
                               AlertDialogFragment.IAlertDialogFragmentListener
{
  /**
   * Tells the host two things about a back press: whether this controller consumed it, and whether
   * the host should still perform its normal back navigation; there is no value for "not handled
   * and no back".
   */
  public enum BackPressedResult {
    HANDLED_AND_BACK   (true,  true),
    HANDLED_AND_NOTBACK(true,  false),
    NOTHANDLED_AND_BACK(false, true);

    public final boolean m_handled;
    public final boolean m_backNeeded;

    BackPressedResult (boolean handled, boolean backNeeded) {
      m_handled = handled;
      m_backNeeded = backNeeded;
    }
  }

  /**
   * If the given model can no longer be reused, a new transaction id is generated,
   * a new valid model is obtained and passed to the given processor.
   *
   * @param oldModel
   * @param fn      - function to reInit this model which will be called if needed
   *
   * @return        - current valid model
   */
  public IbKeyBaseTransactionModel reInitModelIfNeeded(@NonNull final IbKeyBaseTransactionModel oldModel, IProcessor fn) {
    // The transaction id is regenerated before getValidModel so that a subclass getValidModel
    // reading transactionId() gets the new id. The new model is not stored in m_model here; the
    // caller must keep it through fn or the return value, and fn must be non-null whenever
    // destroyOnceStarted() is true.
    IbKeyBaseTransactionModel currModel = oldModel;

    if (currModel.destroyOnceStarted()) {
      reGenerateTransactionId();
      currModel = getValidModel();

      fn.process(currModel);
    }

    return currModel;
  }


  /**
   * The id stored here is accepted by the constructor only when uniqueId equals the receiving
   * controller's transactionIdPrefix(); otherwise the constructor generates its own id.
   */
  public static Bundle createBundle (final String uniqueId) {
    final Bundle arguments = new Bundle();

    arguments.putString("com.lannelor.ibkey.transactionid", generateNewTransactionId(uniqueId));

    return arguments;
  }

  /**
   * Saved-state keys for the pending PIN request id and the PIN fragment's back-stack entry id.
   */
  private static final String	PIN_REQUEST_ID = "IbKeyFragmentController.pinRequest";
  private static final String	PIN_BACKSTACK_ID = "IbKeyFragmentController.pinBackstack";

  /**
   * matches() must cover the whole string, so "1234" matches while "" and "12a4" do not.
   */
  public static final Pattern NUMERIC_PIN = Pattern.compile("\\d+");


  /**
   * Ids are prefix, a colon and the current millisecond time, e.g. "Abc" gives "Abc:12345"; two
   * calls with the same prefix in the same millisecond return the same id.
   */
  public static String generateNewTransactionId (final String uniqueId) {
    return (uniqueId + ':'  +  System.currentTimeMillis());
  }


  public final IbKeyHostFragment	m_hostFragment;
  /**
   * Must start with transactionIdPrefix() + ':' once construction finishes, because
   * validateTransactionId uses that form.
   */
  public String	m_transactionId;
  public IbKeyBaseTransactionModel m_model;
  public Bundle	        m_arguments;
  public int	            m_containerViewId;
  public IbKeyAlertFragment               m_alertFragment;
  public AlertDialogFragment              m_alertDialogFragment;
  public ProgressDialogFragment           m_progressFragment;
  public IbKeyBasePinFragment             m_pinFragment;
  /**
   * -1 means no PIN request is in progress; requestPin refuses to start a second request while it
   * holds any other value.
   */
  public int	            m_pinRequestId;
  /**
   * Holds the commit id returned by replaceFragment for the PIN fragment; it is a real back-stack
   * entry id (>= 0) only when the fragment was added to the back stack, and onBackPressed relies
   * on that to decide whether to pop.
   */
  public int	            m_pinFragmentBackStackId;
  /**
   * Non-null while a biometric prompt is pending; onResume restarts it and onSaveInstanceState
   * persists its parameters, so it is cleared whenever the PIN flow moves on.
   */
  public FingerprintAuthController        m_fingerprintController;

  /**
   * The initializer runs during this base constructor, before any subclass field initializers, so
   * a subclass transactionIdPrefix() must not depend on its own instance fields.
   */
  public final NamedLogger LOG = new NamedLogger(transactionIdPrefix());


  public IbKeyFragmentController (@Nullable final Bundle savedState,
                                  @NonNull  final IbKeyHostFragment hostFragment,
                                  int containerViewId)
  {
    this(savedState, hostFragment, containerViewId, null);
  }

  public IbKeyFragmentController (@Nullable final Bundle savedState,
                                  @NonNull  final IbKeyHostFragment hostFragment,
                               int containerViewId,
                               Bundle      arguments)
  {
    m_hostFragment    = hostFragment;
    m_containerViewId = containerViewId;
    m_arguments       = arguments;

    // A null savedState means a fresh start; otherwise the id and PIN request state come from the
    // saved bundle, and the arguments bundle is not consulted for the id.
    if (savedState == null) {
      final String tranId = (arguments != null)  ?  arguments.getString("com.lannelor.ibkey.transactionid")
                                                 :  null;

      // Example with prefix "Abc": an argument id "Abc:42" is kept, while null or "Other:42" is
      // replaced by a fresh "Abc:<now>".
      m_transactionId = (!validateTransactionId(tranId))  ?  generateNewTransactionId()
                                                          :  tranId;

      m_pinRequestId = -1;
      m_pinFragmentBackStackId = -1;

    } else {
      m_transactionId = savedState.getString("com.lannelor.ibkey.transactionid");
      m_pinRequestId = savedState.getInt(PIN_REQUEST_ID);
      // The back-stack id defaults to -1 when absent, matching the "not on the back stack" value
      // used everywhere else.
      m_pinFragmentBackStackId = savedState.getInt(PIN_BACKSTACK_ID, -1);

      // This is the host's child fragment manager, so the tags "alert", "alertDialog", "progress"
      // and "IbKeyFragmentController.pin" are looked up only among the host's own children; the
      // listeners are attached again to the restored instances found under those tags.
      final FragmentManager fm = getFragmentManager();

      m_alertFragment = (IbKeyAlertFragment) fm.findFragmentByTag("alert");
      if (m_alertFragment != null)
        m_alertFragment.setOnIbKeyAlertFragmentListener(this);

      m_alertDialogFragment = (AlertDialogFragment) fm.findFragmentByTag("alertDialog");
      if (m_alertDialogFragment != null)
        m_alertDialogFragment.setOnAlertDialogFragmentListener(this);

      m_progressFragment = (ProgressDialogFragment) fm.findFragmentByTag("progress");

      m_pinFragment = (IbKeyBasePinFragment) fm.findFragmentByTag("IbKeyFragmentController.pin");
      if (m_pinFragment != null)
        m_pinFragment.setOnIbKeyPinFragmentListener(new PinFragmentListener());

      // restore fingerprint controller if present
      Bundle bundle = savedState.getBundle("IbKeyFragmentController.fingerprint");
      // The saved state was written with putParcelable under the same key and read back here as a
      // Bundle; this constructor only restores the parameters and does not start authentication,
      // which happens in onResume.
      if (bundle != null)
        m_fingerprintController = new FingerprintAuthController(bundle);
    }

    // Called after m_transactionId is final for this construction, so the subclass can build or
    // look up its model for that id.
    m_model = getValidModel();

    if (TwsPlatform.initialized())
      IbKeyPushManager.registerForPushIfNeeded();
    else
      S.log("IbKeyFragmentController: Platform is missing, skipped 'registerForPushIfNeeded'", true);
  }

  // delegate methods to hostFragment -------------------
  public FragmentManager getFragmentManager()  { return getHostFragment().getChildFragmentManager(); }
  public TwsToolbar      getTwsToolbar()       { return getHostFragment().getBaseActivity().getTwsToolbar(); }


  public void onStart () {
    LOG.debug(getClass().getSimpleName() + ".onStart()");
  }


  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    LOG.debug(getClass().getSimpleName() + ".onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
  }

  /**
   * Binding comes first, then any pending biometric prompt is replaced by a copy whose constructor
   * starts a new authentication with a fresh uid; this covers both a restored controller and one
   * interrupted by a pause.
   */
  public void onResume () {
    LOG.debug(getClass().getSimpleName() + ".onResume()");

    bindToModel();

    // check if there is fingerprint auth initiated, need to restore them
    if (m_fingerprintController != null) {
      m_fingerprintController = new FingerprintAuthController(m_fingerprintController);
    }
  }

  public void onPause () {
    LOG.debug(getClass().getSimpleName() + ".onPause()");

    unbindFromModel();
  }

  private static final String FINGERPRINT_STATE = "IbKeyFragmentController.fingerprint";

  /**
   * The subclass hook runs first, so base keys written afterwards override any value the subclass
   * stored under the same keys.
   */
  public final void onSaveInstanceState(@NonNull final Bundle outState) {
    onSaveInstanceStateInt(outState);

    outState.putString("com.lannelor.ibkey.transactionid", m_transactionId);
    outState.putInt(PIN_REQUEST_ID, m_pinRequestId);
    outState.putInt(PIN_BACKSTACK_ID, m_pinFragmentBackStackId);

    // save state of fingerprint auth if initiated
    if (m_fingerprintController != null)
      outState.putParcelable(FINGERPRINT_STATE, m_fingerprintController.onSaveInstanceState());
  }

  public void onSaveInstanceStateInt (@NonNull final Bundle oputState) {
    LOG.debug(getClass().getSimpleName() + ".onSaveInstanceStateInt()");
  }

  public void onStop () {
    LOG.debug(getClass().getSimpleName() + ".onStop()");
  }

  /**
   * Only a final destroy destroys the model; otherwise the model stays in place. The model
   * reference itself is kept either way.
   */
  public void onDestroy (final boolean finalDestroy) {
    LOG.debug(getClass().getSimpleName() + ".onDestroy()");

    if (finalDestroy) {
      IbKeyBaseTransactionModel model = getModel();

      if (model != null)
        model.destroy();

      LOG.log(getClass().getSimpleName() + ".onFinalDestroy() " + model);
    }
  }


  public BackPressedResult onBackPressed () {
    // Only a visible PIN fragment is treated as a pending PIN request; any other back press is
    // left to the host.
    if ((m_pinFragment != null)  &&  m_pinFragment.isVisible()) {
      // Example: a back-stack id of 3 pops entries up to and including 3 and always yields
      // HANDLED_AND_NOTBACK; an id of -1 leaves the result to onRequestPinCancelled, where false
      // yields HANDLED_AND_BACK so the host's own back handling removes the fragment.
      final boolean pinFragmentStayed = (m_pinFragmentBackStackId >= 0);
      boolean transactionAborted = pinFragmentStayed;

      if (pinFragmentStayed)
        getFragmentManager().popBackStack(m_pinFragmentBackStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);

      transactionAborted |= onRequestPinCancelled(m_pinRequestId);

      // Reset in both cases so the next requestPin call is accepted.
      m_pinRequestId           = -1;
      m_pinFragmentBackStackId = -1;

      return (transactionAborted  ?  BackPressedResult.HANDLED_AND_NOTBACK  :  BackPressedResult.HANDLED_AND_BACK);
    }

    return BackPressedResult.NOTHANDLED_AND_BACK;
  }

  /**
   * Hook for subclasses; returning true tells onBackPressed the whole transaction was aborted,
   * which stops the host's normal back navigation.
   */
  public boolean onRequestPinCancelled (int requestId) {
    return false;
  }


  public IbKeyHostFragment getHostFragment () {
    return m_hostFragment;
  }

  public   String transactionId ()               { return m_transactionId;   }
  public   Bundle getArguments ()                { return m_arguments;       }
  public   int    getContainerViewId ()          { return m_containerViewId; }
  public   IbKeyBaseTransactionModel getModel () { return m_model; }

  public   void   setModel (final IbKeyBaseTransactionModel model) {
    m_model = model;
  }

  /**
   * Only the id changes; the current model is left as it is, which is why reInitModelIfNeeded
   * fetches a new one right after.
   */
  public final String	reGenerateTransactionId () {
    m_transactionId = generateNewTransactionId();

    return m_transactionId;
  }

  public final String generateNewTransactionId () {
    return generateNewTransactionId(transactionIdPrefix());
  }

  public abstract  String transactionIdPrefix ();

  /**
   * Example with prefix "A": "A:1" and "A:" pass, while "AB:1", "A1" and null fail.
   */
  public final boolean validateTransactionId (final String tranId) {
    return ((tranId != null)  &&  tranId.startsWith(transactionIdPrefix() + ':'));
  }

  public  TwsIbKeyMainModel getMainModel () {
    return TwsIbKeyMainModel.instance(getHostFragment().getResources());
  }

  public abstract  void bindToModel ();

  public abstract  void unbindFromModel ();

  public  abstract IbKeyBaseTransactionModel getValidModel ();


  // Progress dialog management -------------------------------
  public final boolean showProgress () {
    // Only one progress dialog is tracked; a second call while one is shown returns false and does
    // nothing, and dismissProgress must be called before another can be shown.
    if (m_progressFragment == null) {
      m_progressFragment = createProgressDialogFragment();
      m_progressFragment.init(false, null);
      m_progressFragment.show(getFragmentManager(), "progress");

      return true;
    }

    return false;
  }

  public final void dismissProgress () {
    if (m_progressFragment != null) {
      m_progressFragment.dismiss();
      // Clearing the reference is what lets the next showProgress create a new dialog.
      m_progressFragment = null;
    }
  }

  public final ProgressDialogFragment createProgressDialogFragment () { return new ProgressDialogFragment(); }


  public int navigateToAlertFragment (int alertId,
                                      String title, String okDescription,
                                      int description2Id, int typeId, int closeButtonTextId)
  {
    // The navigateToAlertFragment overloads fill defaults and funnel into the eleven-argument
    // version: no back stack, icon 0, no new logo, details 0, and here no phone number.
    return navigateToAlertFragment(alertId, title, okDescription, null, description2Id, typeId, closeButtonTextId);
  }

  public int navigateToAlertFragment (int alertId,
                                      String title, String okDescription,
                                      String phoneNumber,
                                      int description2Id, int typeId, int closeButtonTextId)
  {
    // This resolves to the (int, int, boolean, ...) overload, with icon 0 and showNewLogo false.
    return navigateToAlertFragment(alertId, 0, false, title, okDescription, phoneNumber, description2Id, typeId, closeButtonTextId);
  }

  public int navigateToActivatedFragment (int alertId, String titleId) {
    // Stored in m_alertFragment under the same "alert" tag as the other alerts, so
    // getVisibleAlertFragmentId and restoration treat it like any other alert; it is never added
    // to the back stack.
    m_alertFragment = createIbKeyActivatedFragment(alertId, titleId);
    m_alertFragment.setOnIbKeyAlertFragmentListener(this);

    return replaceFragment(m_alertFragment, "alert");
  }

  public IbKeyActivatedFragment createIbKeyActivatedFragment (int id, String title) {
    return IbKeyActivatedFragment.createFragment(id, title);
  }

  public int navigateToAlertFragment (int alertId,
                                      boolean addToBackStack, final String title, String okDescription,
                                      int description2Id, int typeId, int closeButtonTextId)
  {
    // Resolves to the overload taking an icon id, with icon 0 and no phone number.
    return navigateToAlertFragment(alertId, addToBackStack, 0, title, okDescription, null, description2Id, typeId, closeButtonTextId);
  }

  public int navigateToAlertFragment (int alertId,
                                      boolean addToBackStack, int iconId, final String title, String okDescription,
                                      String phoneNumber,
                                      int description2Id, int typeId, int closeButtonTextId)
  {
    return navigateToAlertFragment(alertId, addToBackStack, iconId, false, title, okDescription, phoneNumber, description2Id, 0, typeId, closeButtonTextId);
  }

  public int navigateToAlertFragment (int alertId, int iconId, boolean showNewLogo,
                                      final String title, String okDescription,
                                      String phoneNumber,
                                      int description2Id, int typeId, int closeButtonTextId)
  {
    return navigateToAlertFragment(alertId, false, iconId, showNewLogo, title, okDescription, phoneNumber, description2Id, 0, typeId, closeButtonTextId);
  }

  public int navigateToAlertFragment (int alertId,
                                      boolean addToBackStack, int iconId, boolean showNewLogo, final String title, String okDescription,
                                      String phoneNumber,
                                      int description2Id, int detailsId, int typeId, int closeButtonTextId)
  {
    // Arguments are passed by position into createIbKeyAlertFragment, so phoneNumber fills
    // description2, description2Id fills typeId, detailsId fills closeButtonTextId, typeId fills
    // tranCode and closeButtonTextId fills tranCause.
    m_alertFragment = createIbKeyAlertFragment(alertId, iconId, title, showNewLogo, okDescription, phoneNumber, description2Id, detailsId, typeId, closeButtonTextId);
    // The listener is attached each time, and again in the constructor after recreation, so alert
    // callbacks always reach this controller.
    m_alertFragment.setOnIbKeyAlertFragmentListener(this);

    return replaceFragment(m_alertFragment, "alert", addToBackStack);
  }

  public IbKeyAlertFragment createIbKeyAlertFragment (int id,
                                                      int iconId, final String title, boolean showNewLogo, String okDescription,
                                                      String description2,
                                                      int typeId, int closeButtonTextId,
                                                      int tranCode, int tranCause)
  {
    // Overridable factory; subclasses can return another IbKeyAlertFragment type while the
    // navigation methods stay unchanged.
    return IbKeySimpleAlertFragment.createFragment(id, iconId, title, showNewLogo, okDescription, description2, typeId, closeButtonTextId, tranCode, tranCause);
  }

  public int getVisibleAlertFragmentId () {
    // Returns -1 when no alert was shown or the last one is no longer visible.
    return ((m_alertFragment != null)  &&  m_alertFragment.isVisible())  ?  m_alertFragment.getAlertId()
                                                                         :  -1;
  }


  public static boolean	isPinNumeric (final String pin) {
    try {
      // Any exception from the null handling or matching is logged and the method returns false,
      // so this never throws.
      return NUMERIC_PIN.matcher(BaseUtils.notNull(pin)).matches();
    } catch (Exception e) {
      S.log("IbKeyChallengeController.isPinNumeric");
    }

    return false;
  }


  /**
   * Hook that receives the request and back-stack ids before onRequestPinResultInternal resets
   * them; the base version ignores the result.
   */
  public void onRequestPinResult (int pinRequestId, int pinFragmentBackStackId, String pin) { }

  /**
   * Single completion path for both typed and biometric PINs: the hook runs first, then the
   * request state is reset so a new requestPin is accepted and the biometric controller is dropped
   * so it is neither restarted in onResume nor saved. The PIN fragment itself is left in place
   * here.
   */
  public final void onRequestPinResultInternal (String pin) {
    onRequestPinResult(m_pinRequestId, m_pinFragmentBackStackId, pin);
    m_pinRequestId = -1;
    m_pinFragmentBackStackId = -1;
    m_fingerprintController = null;
  }

  public static void sendPinTypeTelemetry (String pin) {
    // Only whether the PIN is all digits is reported, not the PIN itself.
    LoginTelemetryManager.getInstance().sendIbKeyPinMessage(isPinNumeric(pin));
  }


  public  int handleError (final BaseIbKeyError error) {
    // Defaults: description id 1, no back stack, and a DONE button via the next overload.
    return handleError(error, 1, false);
  }

  public  int handleError (final BaseIbKeyError error, int descriptionId, String phoneNumber, int typeId, int closeButtonTextId) {
    // Positional arguments: 0 becomes iconId, phoneNumber becomes the title, typeId becomes
    // buttonTextId and closeButtonTextId becomes typeId of the seven-argument overload.
    return handleError(error, descriptionId, false, 0, phoneNumber, typeId, closeButtonTextId);
  }

  public  int handleError (final BaseIbKeyError error, int descriptionId, boolean addToBackStack) {
    LOG.debug("handleError error=" + error.getCode() + "; isFinal=" + error.isFinal() + "; Description=" + error.getDevDescription());
    return handleError(error, descriptionId, addToBackStack, R.string.DONE);
  }

  public  int handleError (final BaseIbKeyError error, int descriptionId,
                           boolean addToBackStack, int buttonTextId)
  {
    // The title comes from the error and icon and type are 0.
    return handleError(error, descriptionId, addToBackStack, 0, error.getTitle(), buttonTextId, 0);
  }

  public  int handleError (final BaseIbKeyError error, int descriptionId,
                           boolean addToBackStack, int iconId,
                           String title, int buttonTextId, int typeId)
  {
    // A final error ends the transaction: the model is destroyed, or for an IbKeyDdController its
    // reInitModelIfNeededNEW is called instead, before the alert or UUID recovery is shown. A
    // non-final error only shows a dialog and keeps the model.
    if (error.isFinal()) {
      if (getModel() != null) {
        if (this instanceof IbKeyDdController) {
          ((IbKeyDdController)this).reInitModelIfNeededNEW();
        } else {
          getModel().destroy();
        }
      }

      if (KeyCallbackError.UUID_CHANGED != error.getKeyCallbackError())
        return navigateToAlertFragment(descriptionId, addToBackStack, iconId, title, error.getUiDescription(), null,
                                       IbKeyAlertFragment.errorImage(), buttonTextId, typeId);
      else
        uuidChanged();
    } else {
      showAlert(error.getUiDescription());
    }

    return -1;
  }


  public IbBiometricManager createFingerprintAuthManager (Fragment fragment, IFingerprintAuthCallback callback) {
    // Restricted to biometric authenticators only; subclasses can override to change how the
    // prompt is built.
    return new IbBiometricManager(fragment, callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
  }


  public IbKeyBasePinFragment createPinFragment (int pinRequestId,
                                                 int titleId, int textId, int buttonTextId,
                                                 int fingerprintState) {
    // Overridable factory; the base version ignores pinRequestId.
    return IbKeySimplePinFragment.createFragment(titleId, textId, buttonTextId, fingerprintState);
  }

  public final void requestPinDirectly (int titleId, int textId, int buttonTextId,
                                        int fingerState, boolean addToBackStack, String backstackStateName)
  {
    // Cleared first so a finished or failed biometric attempt is not restarted on resume or saved
    // with the instance state.
    m_fingerprintController = null; // clear to start new auth

    // A PIN fragment is created only when none is visible, so repeated fallbacks from biometric
    // callbacks do not stack fragments; m_pinRequestId is left to the caller.
    if ((m_pinFragment == null)  ||  !m_pinFragment.isVisible()) {
      m_pinFragment = createPinFragment(m_pinRequestId, titleId, textId, buttonTextId, fingerState);
      m_pinFragment.setOnIbKeyPinFragmentListener(new PinFragmentListener());
      // -1 here means the commit was skipped or the fragment was not added to the back stack;
      // onBackPressed treats both the same.
      m_pinFragmentBackStackId = replaceFragment(m_pinFragment, "IbKeyFragmentController.pin", addToBackStack, backstackStateName);
    }
  }

  public void requestPin (int requestId,
                          boolean fingerState,
                          int titleId, int buttonTextId,
                          boolean addToBackStack, String backstackStateName)
  {
    // The overloads fill defaults and end in the eight-argument requestPin: here textId 0, below
    // no back stack and a finger state of 0.
    requestPin(requestId, fingerState, 0, titleId, buttonTextId, addToBackStack, backstackStateName);
  }

  public void requestPin (int requestId,
                          boolean fingerState,
                          int titleId, int textId, int buttonTextId)
  {
    requestPin(requestId, fingerState, titleId, textId, buttonTextId, false, null);
  }

  public void requestPin (int requestId,
                          boolean fingerState,
                          int titleId, int textId, int buttonTextId,
                          boolean addToBackStack, String backstackStateName)
  {
    requestPin(requestId, fingerState, titleId, textId, buttonTextId, 0, addToBackStack, backstackStateName);
  }

  public void requestPin (int requestId,
                          boolean staffState,
                          int titleId, int textId, int buttonTextId,
                          int fingerState,
                          boolean addToBackStack, String backstackStateName)
  {
    // The request id is taken before any branch, so a second call during a pending biometric
    // prompt or visible PIN fragment is rejected and only logged.
    if (m_pinRequestId == -1) {
      m_pinRequestId = requestId;

      // The boolean flag together with device biometric support picks the biometric route;
      // otherwise the PIN fragment is shown at once.
      if (staffState && IbBiometricManager.biometricIsAvailable()) {
        // here we have already encrypted PIN, if it is possible
        final IbKeyBaseTransactionModel model = getModel();
        // The stored encrypted value is only checked for decryptability here;
        // authSucceedWithFingerprint decrypts it again and uses it as the PIN.
        final String encryptedAccessToken = model.platformAccessor().fetchPrefStringValue("encryptedAccess");

        final String decryptedAccessToken;
        if (BaseUtils.isNotNull(encryptedAccessToken)) {
          decryptedAccessToken = IbKeyKeyStoreAccessor.decryptString(encryptedAccessToken);
          if (BaseUtils.isNotNull(decryptedAccessToken)) {
            // start fingerprint auth and remember parameters to display PIN if fingerprint auth failed: this is done by constructor
            BaseUIUtil.hideSoftKeyboard(getHostFragment().getActivity());

            // Positional storage: titleId, textId, buttonTextId and fingerState become window
            // title, title, action text and action tint, and the fallback calls pass them back to
            // requestPinDirectly in the same order. The constructor starts authentication, and the
            // PIN fragment is not shown yet.
            m_fingerprintController = new FingerprintAuthController(titleId, textId, buttonTextId, fingerState, addToBackStack, backstackStateName);

          } else {
            LOG.err("can not decrypt - remove key");
            // A value that no longer decrypts is removed so later requests go straight to PIN
            // entry instead of retrying it.
            model.platformAccessor().storePrefStringValue("encryptedAccess", null);
            requestPinDirectly(titleId, textId, buttonTextId, fingerState, addToBackStack, backstackStateName);
          }
        } else {
          LOG.warning("no Encrypted");
          requestPinDirectly(titleId, textId, buttonTextId, fingerState, addToBackStack, backstackStateName);
        }
        // authentication result is handled in callback methods of FingerprintAuthController

      } else {
        requestPinDirectly(titleId, textId, buttonTextId, fingerState, addToBackStack, backstackStateName);
      }
    } else {
      LOG.err("requestPin(Id = " + requestId + ") is called while it is already in progress (Id = "
                   + m_pinRequestId + ")");
    }
  }   //  requestPin ()

  public final void uuidChanged () {
    // The activity is finished before the recovery activity is started; the config flags mark the
    // UUID as changed and reset any earlier decline of UUID recovery.
    final Activity activity = getHostFragment().getActivity();
    activity.finish();

    Config.INSTANCE.isUuidChanged(true);
    Config.INSTANCE.ibKeyUuidRecoveryDeclined(false);

    // An IbKeyActivity that runs in a separate task starts recovery in a new task from the
    // activity itself; otherwise recovery is started through the host fragment.
    if ((activity instanceof IbKeyActivity)  &&  ((IbKeyActivity)activity).runInSeparateTask()) {
      final Intent intent = IbKeyUuidRecoveryActivity.createStartIntent(activity, false);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } else {
      IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(getHostFragment(), false);
    }
  }


  public int replaceFragment (Fragment fragment, String FragmentTag) {
    return replaceFragment(fragment, FragmentTag, false);
  }

  public int replaceFragment (Fragment fragment, String fragmentTag, boolean addToBackStack) {
    return replaceFragment(fragment, fragmentTag, addToBackStack, null);
  }

  public int replaceFragment (Fragment fragment, String FragmentTag, boolean addToBackStack, String backstackStateName) {
    // A commit after the host's state is saved would throw in the fragment library, so the replace
    // is skipped and -1 returned instead.
    if (getHostFragment().isStateSaved()) {
      S.err("replaceFragment ignored: call on host fragment with saved state: " + getHostFragment());
      return -1;
    }

    if (getHostFragment().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      S.err("replaceFragment ignored: call on destroyed host fragment: " + getHostFragment());
      return -1;
    }

    // The new fragment replaces whatever sits in the container view, with a fade in and out.
    final FragmentTransaction transaction =
      getFragmentManager()
       .beginTransaction()
       .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
       .replace(getContainerViewId(), fragment, FragmentTag);

    if (addToBackStack)
      transaction.addToBackStack(backstackStateName);

    try {
      // Returns the back-stack entry id when addToBackStack was used and a negative number
      // otherwise; any runtime failure is logged with the host's state and rethrown.
      return transaction.commit();
    } catch (RuntimeException e) {
      S.err("replaceFragment() FragmentTransaction.commit() fail: " + getHostFragment() + "; state=" + getHostFragment().getLifecycle().getCurrentState());

      throw e;
    }
  }


  /**
   * Empty default callbacks; subclasses override the ones their dialogs need.
   */
  @Override
  public void onClick (int id, DialogInterface dialog, int which)  { }
  @Override
  public void onCancel (int id, DialogInterface dialog)  { }
  @Override
  public void onDismiss (int id, DialogInterface dialog) { }

  public void showAlert (final String message) {
    showAlert(null, message);
  }

  public void showAlert (final String title, final String message) {
    showAlert(title, message, null, null);
  }

  public void showAlert (final String title, final String message, final String positiveButtonText, final String negativeButtonText) {
    // Uses dialog id 0; only id 1 is handled by the base onPositiveButtonClicked.
    showAlert(0, title, message, positiveButtonText, negativeButtonText);
  }

  public void showAlert (int id, final String title, final String message, final String positiveButtonText, final String negativeButtonText) {
    // Any tracked dialog is dismissed first, so at most one alert dialog belongs to this
    // controller; the "alertDialog" tag is what the constructor searches for after recreation.
    dismissAlert();

    m_alertDialogFragment = createAlertDialogFragment();

    final Bundle arguments = AlertDialogFragment.createFragmentBundle(id, title, message, positiveButtonText, negativeButtonText);
    m_alertDialogFragment.setArguments(arguments);
    m_alertDialogFragment.setOnAlertDialogFragmentListener(this);

    m_alertDialogFragment.show(getFragmentManager(), "alertDialog");
  }

  public AlertDialogFragment createAlertDialogFragment () {
    return new AlertDialogFragment();
  }

  /**
   * The reference is kept after dismiss; isAlertShown relies on isVisible, so a dismissed dialog
   * reports false.
   */
  public void dismissAlert () {
    if (m_alertDialogFragment != null)
      m_alertDialogFragment.dismiss();
  }

  public boolean isAlertShown () {
    return ((m_alertDialogFragment != null)  &&  m_alertDialogFragment.isVisible());
  }

  /**
   * Starts UUID recovery or PIN recovery if it can be offered and was not declined by the user.
   * @return true if a recovery activity was started
   */
  public static boolean startMigrationOrRecoveryIfNeeded(final Context context) {
    // The static flag allows one offer: it is cleared once either recovery activity starts and is
    // not set again here. UUID recovery is checked first, and each branch also requires its own
    // "declined" config flag to be false.
    if (IbKeyRecoveryMigrateManager.s_canOfferRecovery) {
      if (!Config.INSTANCE.ibKeyUuidRecoveryDeclined()  &&  IbKeyRecoveryMigrateManager.isUuidRecoveryPossible()) {
        S.log("Starting IbKeyUuidRecoveryActivity...", true);

        IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(context, false);
        IbKeyRecoveryMigrateManager.s_canOfferRecovery = false;
        return true;

      } else if ((!Config.INSTANCE.ibKeyRecoveryDialogDeclined())  &&  IbKeyRecoveryMigrateManager.isRecoveryPossible()) {
        S.log("Starting IbKeyRecoveryActivity...", true);

        IbKeyRecoveryActivity.startIbKeyRecoveryActivity(context, false);
        IbKeyRecoveryMigrateManager.s_canOfferRecovery = false;
        return true;
      }
    } else
      S.log("startMigrationOrRecoveryIfNeeded canOfferRecovery=false", true);

    return false;
  }


  //  Fingerprint authentication controller
  public class FingerprintAuthController implements IFingerprintAuthCallback {
    /**
     * A new uid is taken in every constructor and returned by callUid, so each restart of
     * authentication gets its own uid.
     */
    public final long  m_uid;
    public final int   m_windowTitleTextId;
    public final int   m_titleTextId;
    public final int   m_actionTextId;
    public final int   m_actionTintId;
    public final boolean m_addToBackStack;
    public final String m_backstackStateName;
    /**
     * Holds the PIN-screen parameters needed to fall back to PIN entry. The parameter constructor
     * and the copy constructor start authentication, while the Bundle constructor only restores
     * state until onResume copies it.
     */
    public final IbBiometricManager m_biometricManager;

    public FingerprintAuthController (final int windowTitleTextId,
                                      final int titleTextId,
                                      final int actionTextId,
                                      final int actionTintId,
                                      boolean addToBackStack, String backstackStateName)
    {
      m_uid = System.currentTimeMillis();
      m_windowTitleTextId = windowTitleTextId;
      m_titleTextId = titleTextId;
      m_actionTextId = actionTextId;
      m_actionTintId = actionTintId;
      m_addToBackStack = addToBackStack;
      m_backstackStateName = backstackStateName;

      m_biometricManager = createFingerprintAuthManager(getHostFragment(), this);
      m_biometricManager.startAuthentication();
    }

    public FingerprintAuthController (@NonNull final Bundle state) {
      m_uid = System.currentTimeMillis();
      m_windowTitleTextId = state.getInt("windowTitleTextId");
      m_titleTextId = state.getInt("titleTextId");
      m_actionTextId = state.getInt("actionTextId");
      m_actionTintId = state.getInt("actionTintId");
      m_addToBackStack = state.getBoolean("addToBackstack");
      m_backstackStateName = state.getString("backstackStateName");

      m_biometricManager = createFingerprintAuthManager(getHostFragment(), this);
    }

    public FingerprintAuthController (@NonNull final FingerprintAuthController src) {
      m_uid = System.currentTimeMillis();

      m_windowTitleTextId = src.m_windowTitleTextId;
      m_titleTextId = src.m_titleTextId;
      m_actionTextId = src.m_actionTextId;
      m_actionTintId = src.m_actionTintId;
      m_addToBackStack = src.m_addToBackStack;
      m_backstackStateName = src.m_backstackStateName;

      m_biometricManager = createFingerprintAuthManager(getHostFragment(), this);
      m_biometricManager.startAuthentication();
    }

    /**
     * Only the fallback parameters are saved; the uid and biometric manager are rebuilt after
     * restoration, and the keys must match the Bundle constructor.
     */
    private Bundle onSaveInstanceState () {
      final Bundle outState = new Bundle();

      outState.putInt("windowTitleTextId", m_windowTitleTextId);
      outState.putInt("titleTextId", m_titleTextId);
      outState.putInt("actionTextId", m_actionTextId);
      outState.putInt("actionTintId", m_actionTintId);
      outState.putBoolean("addToBackstack", m_addToBackStack);
      outState.putString("backstackStateName", m_backstackStateName);

      return outState;
    }


    //  IFingerprintAuthCallback -------------------------------------------------
    @Override
    public long callUid() { return m_uid; }

    @Override
    public void authSucceedWithFingerprint (long uid) {
      LOG.debug("FingerprintAuthController.authSucceedWithFingerprint() uid=" + uid);

      // No model means the controller is detached, so the success is logged and ignored.
      final IbKeyBaseTransactionModel model = getModel();

      if (model != null) {
        final String encryptedAccessToken = model.platformAccessor().fetchPrefStringValue("encryptedAccess");
        if (BaseUtils.isNotNull(encryptedAccessToken)) {
          // On success the decrypted value goes straight to onRequestPinResultInternal as the PIN,
          // without the validator step that typed PINs pass through in PinFragmentListener.
          final String decryptedAccessToken = IbKeyKeyStoreAccessor.decryptString(encryptedAccessToken);
          if (BaseUtils.isNotNull(decryptedAccessToken)) {
            LOG.log("proceed with decrypted", true);
            onRequestPinResultInternal(decryptedAccessToken);
            return;
          } else {
            LOG.err("unable to decrypt");
            // An undecryptable value is removed, then control falls through to PIN entry with the
            // saved parameters.
            model.platformAccessor().storePrefStringValue("encryptedAccess", null);
          }
        } else {
          LOG.err("no encrypted");
        }
        // fall back to PIN entry
        requestPinDirectly(m_windowTitleTextId, m_titleTextId, m_actionTextId, m_actionTintId, m_addToBackStack, m_backstackStateName);
      } else {
        LOG.err("fingerprint ignored: no model - controller detached");
      }
    }   //  authSucceedWithFingerprint ()

    // we did't want PIN auth, only fingerprint
    @Override
    public void authSucceedWithPin (long uid) {
      // A PIN or credential success from the biometric manager yields no stored value to use, so
      // the PIN fragment is shown instead.
      LOG.err("FingerprintAuthController.authSucceedWithPin() uid=" + uid + "; We did't want PIN auth, only fingerprint.");
      requestPinDirectly(m_windowTitleTextId, m_titleTextId, m_actionTextId, m_actionTintId, m_addToBackStack, m_backstackStateName);
    }

    @Override
    public void authFailed (@Nullable final String errorMsg, long uid, boolean tryAuthWithNoneFingerTokens) {
      LOG.err("FingerprintAuthController.authFailed() errorMsg=" + errorMsg + "; uid=" + uid + "; tryAuthWithNoneFingerTokens=" + tryAuthWithNoneFingerTokens);
      // continue with PIN auth
      requestPinDirectly(m_windowTitleTextId, m_titleTextId, m_actionTextId, m_actionTintId, m_addToBackStack, m_backstackStateName);
    }
  }   //  class FingerprintAuthController


  //  IbKeyBasePinFragment.OnIbKeyBasePinFragmentListener ----------------------------------------
  public class PinFragmentListener implements IbKeyBasePinFragment.OnIbKeyBasePinFragmentListener {
    /**
     * Telemetry is sent before validation, so every attempt is counted; the result is always
     * passed to the fragment so it can show the outcome, and only ValidationResult.SUCCEED,
     * compared by reference, completes the request.
     */
    @Override
    public void onActionClicked (String pin) {
      sendPinTypeTelemetry(pin);

      final IbKeyBaseTransactionModel model = getModel();
      final IValidationResult result = model.validator().validatePIN(pin);

      m_pinFragment.setPinValidity(result);

      if (result == ValidationResult.SUCCEED)
        onRequestPinResultInternal(pin);
    }
  }   //  class PinFragmentListener


  //  AlertDialogFragment.IAlertDialogFragmentListener ---------------------------------------------
  @Override
  public void onPositiveButtonClicked (final int id) {
    // Id 1 replays a back press on the host activity; the base class logs any other id as
    // unexpected, so subclasses that show dialogs with other ids must override this.
    switch (id) {
      case 1:
        getHostFragment().requireActivity().onBackPressed();	 break;

      default:
        S.err( getClass().getSimpleName()
                    + ".onPositiveButtonClicked(...) is called with unexpected id = " + id);
    }
  }

  @Override
  public void onNegativeButtonClicked (int id) { }
}   //  class IbKeyFragmentController
