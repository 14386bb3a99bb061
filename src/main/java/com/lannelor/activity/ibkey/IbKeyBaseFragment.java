package com.lannelor.activity.ibkey;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.IbKeyPinEnterController;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import java.util.List;

/**
 * Base of the IB Key screens: no subscription, the title, overflow icon and soft input mode are
 * applied to the IB Key activity on resume, plus helpers for the input fields of the screens.
 */
public abstract class IbKeyBaseFragment extends BaseFragment<BaseSubscription> {
    private static final String RENDER_TYPE = "com.lannelor.activity.ibkey.renderType";

    private IbKeyPinEnterController m_pinEnterController;

    public static Bundle createBundle(int renderType) {
        Bundle bundle = new Bundle();
        bundle.putInt(RENDER_TYPE, renderType);
        return bundle;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * The fragment layout is inflated with the theme overlay of getThemeOverlayId, if any.
     */
    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        int overlayId = getThemeOverlayId(inflater.getContext());
        return (overlayId != 0) ? inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), overlayId)) : inflater;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(getSoftInputMode());
        if (activity instanceof IbKeyActivity) {
            CharSequence title = getTitleText();
            if (title != null)
                activity.setTitle(title);
            ((IbKeyActivity) activity).show3dot(needOverflowMenu());
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        if (m_pinEnterController != null)
            m_pinEnterController.onSaveInstanceGuarded(outState);
    }

    public int getSoftInputMode() { return WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN; }

    public int getTitleTextResId() { return 0; }

    /**
     * Null keeps the title the activity has.
     */
    public CharSequence getTitleText() {
        int titleId = getTitleTextResId();
        return (titleId != 0) ? L.getString(titleId) : null;
    }

    public int getThemeOverlayId(Context context) { return 0; }

    public int getLinkColorAttr() { return R.attr.link_blue; }

    public boolean needOverflowMenu() { return false; }

    // input fields -------------------------------------------------------------------------------

    /**
     * The PIN types of the fields follow the instructions, or the types saved with the fragment.
     */
    public void createPinEnterController(View content, List<IbKeyPinEnterController.PinEnterInstruction> instructions) {
        m_pinEnterController = new IbKeyPinEnterController(content, instructions);
        m_pinEnterController.onStateRestored(savedInstanceState());
    }

    public IbKeyPinEnterController.PinType defaultEnterPinType() {
        return Config.INSTANCE.ibKeyPinNumeric() ? IbKeyPinEnterController.PinType.NUMERIC : IbKeyPinEnterController.PinType.ALPHABETIC;
    }

    public InputFilter[] createPinFilter() { return new InputFilter[] { new AZaz09Filter() }; }

    public InputFilter[] createUsernameFilter() {
        return new InputFilter[] { new BaseLoginActLogic.UserNameFilter(), new BaseLoginActLogic.AllLowerCase() };
    }

    /**
     * Any character may be part of a password.
     */
    public InputFilter[] createPasswordFilter() { return new InputFilter[0]; }

    /**
     * A result without message (SUCCEED) clears the error.
     */
    public void setEditTextErrorState(TextInputLayout inputLayout, IValidationResult result) {
        inputLayout.setError(result.message());
    }

    public void clearEditTextError(TextInputLayout inputLayout) {
        inputLayout.setError(null);
    }

    /**
     * Any edit of the field clears its error.
     */
    public void addClearingTextChangedListener(final TextInputLayout inputLayout) {
        inputLayout.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearEditTextError(inputLayout);
            }
        });
    }

    public void preprocessHtmlAndSetText(TextView textView, int htmlId) {
        preprocessHtmlAndSetText(textView, L.getString(htmlId));
    }

    /**
     * Shows the HTML with its links in the color of getLinkColorAttr.
     */
    public void preprocessHtmlAndSetText(TextView textView, String html) {
        textView.setLinkTextColor(BaseUIUtil.getColorFromTheme(textView, getLinkColorAttr()));
        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }
}
