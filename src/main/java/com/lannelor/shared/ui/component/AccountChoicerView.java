/*
 * A spinner that lists the accounts supplied by an AccountChooserViewLogic and keeps its selection
 * in step with account events. Each constructor builds the logic, reads styled attributes and
 * registers an inner listener with the logic. onResume also registers that listener with the
 * global Control and rebuilds the adapter; onPause removes it and clears a non-hint selection.
 * updateAdapter rebuilds the AccountAdapter only when the account list has changed, then picks a
 * selection, falling back to the first entry when the chosen or global account is not listed.
 * Touches open the allocation dialog instead of the spinner's own drop-down, and selection events
 * reach setSelection through a Handler message.
 */
package com.lannelor.shared.ui.component;

import account.Account;
import account.IAccountListListener;
import account.IAccountListener;
import account.IAccountUpdateListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatSpinner;

import com.lannelor.shared.R;
import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public  class AccountChoicerView extends AppCompatSpinner {
    /**
     * Message code for the listener's handler; updateAdapter removes any queued ones so a stale
     * position is not applied afterwards.
     */
    protected static final int ACCOUNT_CHANGED = 1;
    private int m_mainColor;
    private float m_customTextSize;
    private boolean m_boldAppearance;
    private AccountAdapter m_adapter;
    private int m_customDropDownIconResId;

    /**
     * Kept as one shared instance so onAccountListChanged can cancel a pending delayed post with
     * removeCallbacks before it posts again.
     */
    private final Runnable UPDATE_RUNNABLE = () -> {
        updateAdapter();
        AccountChooserAdapter.applyVisibility(this);
    };

    private final AccountChooserViewLogic m_chooserLogic;
    private final AccountDataUpdateListener m_accountListener;
    private boolean m_shouldDropTouchEvents = false;

    public AccountChoicerView(Context context) {
        super(context);
        // The logic and the theme color must exist before init: readAttributes uses m_mainColor as
        // the default for text_color, and init registers m_accountListener on the logic.
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        m_mainColor = BaseUIUtil.getColorFromTheme(this, R.attr.primary_text);
        m_accountListener = new AccountDataUpdateListener();
        init(context, null);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        m_mainColor = BaseUIUtil.getColorFromTheme(this, R.attr.primary_text);
        m_accountListener = new AccountDataUpdateListener();
        init(context, attrs);
    }

    public AccountChoicerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_chooserLogic = createAccountChooserLogic(getContext(), this);
        m_mainColor = BaseUIUtil.getColorFromTheme(this, R.attr.primary_text);
        m_accountListener = new AccountDataUpdateListener();
        init(context, attrs);
    }

    /**
     * Overridable factory for the chooser logic; this default ignores the context argument.
     */
    public AccountChooserViewLogic createAccountChooserLogic(Context context, View chooserView) {
        return new AccountChooserViewLogic(chooserView);
    }
    
    public Account selectedAccount() {
        return m_chooserLogic.selectedAccount();
    }
    
    public boolean respectPrivacyMode() {
        return m_chooserLogic.respectPrivacyMode();
    }

    /**
     * The value is stored so a rebuilt adapter receives it, and it is pushed into the current
     * adapter if there is one; rows show it the next time getView runs for them.
     */
    public void mainColor(int mainColor) {
        m_mainColor = mainColor;
        if (adapter() != null) {
            adapter().mainColor(mainColor);
        }
    }
    
    public void addAccounListener(IAccountListener lst) {
        m_chooserLogic.addAccounListener(lst);
    }
    
    public void removeAccounListener(IAccountListener lst) {
        m_chooserLogic.removeAccounListener(lst);
    }

    public void setBoldAppearance(boolean bold) {
        m_boldAppearance = bold;
        if (adapter() != null) {
            adapter().boldAppearance(bold);
        }
    }

    public void setCustomtextSize(float fontSize) {
        m_customTextSize = fontSize;
        if (adapter() != null) {
            adapter().customTextSize(fontSize);
        }
    }

    public void changeAccount(boolean changeAccount) {
        m_chooserLogic.changeAccount(changeAccount);
    }
    
    public void sendRequest(boolean sendRequest) {
        m_chooserLogic.sendRequest(sendRequest);
    }
    
    public void showAllocations(long allocationId) {
        m_chooserLogic.showAllocations(allocationId);
    }
    
    public void selectedAccount(Account account) {
        m_chooserLogic.selectedAccount(account);
    }
    
    public void allocationDisplayMode(ExpandableAllocationDisplayMode displayMode) {
        m_chooserLogic.allocationDisplayMode(displayMode);
    }

    public void allowedAllocIds(List<String> allowedAllocIds) {
        m_chooserLogic.allowedAllocIds(allowedAllocIds);
    }

    public void respectPrivacyMode(boolean value) {
        m_chooserLogic.respectPrivacyMode(value);
    }
    
    public void showAllocationDialog() {
        m_chooserLogic.showAllocationDialog();
    }
    
    public static Control control() {
        return Control.instance();
    }

    /**
     * A null account falls back to Control's global account, so callers get the screen's account
     * or the application-wide one.
     */
    public static Account getSelectedAccountOrGlobal(Account account) {
        return account == null ? control().account() : account;
    }
    
    /**
     * The layout is chosen when the adapter is built, so changing privacy mode later only takes
     * effect at the next rebuild.
     */
    public int customComboTextResid() {
        return m_chooserLogic.respectPrivacyMode() ?
                R.layout.custom_combo_text_with_privacy : R.layout.custom_combo_text;
    }

    public void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        setLongClickable(false);
        // Registration with the logic happens once here; registration with Control waits for
        // onResume.
        m_chooserLogic.addAccounListener(m_accountListener);
    }

    public void updateAdapter() {
        List<Account> accounts = m_chooserLogic.accounts();
        // The adapter is kept only if it is attached, non-empty, the same size as the new list and
        // contains all of its accounts. Example: the old list [A,B] and the new [B,A] keep the old
        // adapter and its order; the new list [A,B,C] differs in size and forces a rebuild. An
        // empty adapter is rebuilt on every call.
        if (getAdapter() == null || m_adapter == null || m_adapter.getCount() == 0
                || m_adapter.getCount() != accounts.size() || !m_adapter.accounts().containsAll(accounts)) {
            m_adapter = new AccountAdapter(getContext(), customComboTextResid(),
                    R.id.custom_combo_text, accounts, m_mainColor, m_customTextSize,
                    m_boldAppearance, m_customDropDownIconResId);
            m_adapter.setDropDownViewResource(R.layout.drop_down_with_extra_text_item);
            setAdapter(m_adapter);
        }
        // Queued positions were computed against the previous adapter and could point at the wrong
        // row after a rebuild.
        m_accountListener.m_handler.removeMessages(ACCOUNT_CHANGED);
        updateAdapterSelection();
    }

    
    /**
     * Resolves the account to show and hands it to changeAllocation. Example: if the chosen
     * account is null and the global account is not in a two-item adapter, item 0 is taken. With
     * an empty adapter no fallback happens and the unresolved account, possibly null, goes to
     * changeAllocation.
     */
    public void updateAdapterSelection() {
        Account selected = getSelectedAccountOrGlobal(m_chooserLogic.selectedAccount());
        if (adapter().getCount() > 0 && (selected == null || adapter().getPosition(selected) < 0)) {
            Account toSelect = adapter().getItem(0);
            // With changeAccount on, the fallback switches the application's account through
            // switchAccount using the sendRequest flag; otherwise only this chooser's selection
            // changes.
            if (m_chooserLogic.changeAccount() && toSelect != null) {
                AccountChooserViewLogic.switchAccount(toSelect, m_chooserLogic.sendRequest(), getContext());
            } else {
                m_chooserLogic.selectedAccount(toSelect);
            }
            S.log(String.format("AccountChoicerView.updateAdapter: application global account %s is out of range for displaying screen, switching to %s",
                            selected, toSelect), true);
            selected = toSelect;
        }
        // Receives either the account found in the list or the fallback picked above.
        m_chooserLogic.changeAllocation(selected);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go to the parent, so the view and its dialog ignore touch
        // while dropping is on.
        if (m_shouldDropTouchEvents) {
            return false;
        }
        
        // Every event is consumed by returning true, so the spinner's own popup never opens from
        // touch; only an ACTION_UP on an enabled view triggers a click.
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // A click opens the allocation dialog instead of the spinner's drop-down list.
        showAllocationDialog();
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes whatever the logic shows, once the view leaves the window.
        m_chooserLogic.dismiss();
    }

    public void readAttributes(Context context, AttributeSet attrs) {
        // attrs is null when the single-argument constructor is used; every read below then falls
        // back to the default it passes.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AccountChoicerView,
                0, 0);

        try {
            
            m_mainColor = attributes.getColor(
                    R.styleable.AccountChoicerView_text_color, 
                    m_mainColor); 
            // Read as an int and stored as a float; 0 means no custom size, because getView
            // applies the size only when it is above 0, in pixels.
            m_customTextSize = attributes.getInt(
                    R.styleable.AccountChoicerView_text_size, 
                    0);
            m_boldAppearance = attributes.getBoolean(
                    R.styleable.AccountChoicerView_bold, 
                    false);
            // -1 marks "no custom icon", the value getView checks before loading a drawable.
            m_customDropDownIconResId = attributes.getResourceId(
                    R.styleable.AccountChoicerView_customDropdownIconResId, -1);
                    
        } 
        catch (Exception e) {
            S.err(e);
        }
        finally {
            // Recycled in finally so the TypedArray is returned even when a read throws.
            attributes.recycle();
        }
    }
    
    public void onPause() {
        // After removal, global account events no longer reach this view until onResume.
        control().removeAccountListener(m_accountListener);
        // Clearing a real selection makes the next updateAdapter resolve to the global account
        // again.
        if (!Account.isSelectHint(m_chooserLogic.selectedAccount())) {
            m_chooserLogic.selectedAccount(null);
        }
    }
    
    public void onResume() {
        control().addAccountListener(m_accountListener);
        // Registration comes first, then a rebuild brings the list and selection up to date with
        // anything missed while paused.
        updateAdapter();
    }
    


    /**
     * ADAPTER for account Spinner
     */
    public static class AccountAdapter extends ArrayAdapter<Account> {

        /**
         * An ArrayList copy of the list at build time, used by updateAdapter's containsAll check.
         */
        public final List<Account> m_accounts;
        public int m_mainColor;
        public boolean m_boldAppearance;
        public float m_customTextSize;
        /**
         * -1 means no icon is added to the closed spinner row.
         */
        public final int m_customDropDownIconResId;
        public final AccountChoicerAdapterHelper m_accAdapterHelper; 
        
        public AccountAdapter(Context ctx,
                              int dropDownRsrc, 
                              int textViewId, 
                              List<Account> accounts,
                              int mainColor,
                              float customTextSize, 
                              boolean boldAppearance,
                              int customDropDownIconResId) {
            
            // dropDownRsrc is passed as the layout of the closed spinner row; updateAdapter sets
            // the drop-down row layout separately.
            super(ctx, dropDownRsrc, textViewId, accounts);
            m_accounts = new ArrayList<Account>(accounts);
            m_mainColor = mainColor;
            m_customTextSize = customTextSize;
            m_boldAppearance = boldAppearance;
            m_accAdapterHelper = new AccountChoicerAdapterHelper(ctx);
            m_customDropDownIconResId = customDropDownIconResId;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            // Drop-down rows are painted entirely by the helper.
            View row = super.getDropDownView(position, convertView, parent);
            Account acc = getItem(position);
            m_accAdapterHelper.paintDropDownView(row, acc);
            return row;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            Account acc = getItem(position);

            TextView txt = row.findViewById(R.id.custom_combo_text);

            // When the allowFa feature check is false, an all-named account shows the ALL_ACCOUNTS
            // string; a null item shows empty text.
            if (!control().allowedFeatures().allowFa() && acc != null && acc.isAllNamed()) {
               txt.setText(R.string.ALL_ACCOUNTS);
            } else {
                txt.setText(acc != null ? acc.displayName() : "" );
            }
            
            // Privacy handling applies only when the with-privacy layout supplied a
            // PrivacyModeTextView.
            if (txt instanceof PrivacyModeTextView) {
                PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) txt, acc);
            }

            txt.setTextColor(m_mainColor);

            // A size of 0 keeps the layout's own text size.
            if (m_customTextSize > 0) {
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_customTextSize);
            }

            // Bold is added on top of the view's current typeface.
            if (m_boldAppearance) {
                txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
            }
            // The icon is tinted with the theme's primary text color rather than m_mainColor,
            // drawn at the text's right with 4dp padding.
            if (m_customDropDownIconResId != -1) {
                Context context = txt.getContext();
                Drawable customDropdownIcon = AppCompatResources.getDrawable(context, m_customDropDownIconResId);
                if (customDropdownIcon != null) {
                    customDropdownIcon.setTint(BaseUIUtil.getColorFromTheme(context, android.R.attr.textColorPrimary));
                    txt.setCompoundDrawablesWithIntrinsicBounds(null, null, customDropdownIcon, null);
                    txt.setCompoundDrawablePadding(BaseUIUtil.convertDpToPx(4));

                    // Wrap-content sizing keeps the icon next to the text instead of at the far
                    // edge.
                    txt.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                }
            }

            return row;
        }
        
                
        public List<Account> accounts() {
            return m_accounts;
        }

        public void boldAppearance(boolean boldAppearance) {
            m_boldAppearance = boldAppearance;
        }

        public void customTextSize(float customTextSize) {
            m_customTextSize = customTextSize;
        }
        
        public void mainColor(int mainColor) {
            m_mainColor = mainColor;
        }

    }


    /**
     * Listens for account selection, account updates and account list changes.
     */
    public class AccountDataUpdateListener implements IAccountUpdateListener, IAccountListListener {

        /**
         * Applies the spinner selection on the main thread in a later message.
         */
        public final Handler m_handler = new Handler() {
             @Override
             public void handleMessage(Message msg) {
                 switch (msg.what) {
                 case ACCOUNT_CHANGED: 
                        Adapter adapter = getAdapter();
                        // The position may be -1 when the account is not in the adapter, and it
                        // can be stale after a rebuild. A negative value is skipped here.
                        if (adapter != null && msg.arg1 >= 0 && msg.arg1 < adapter.getCount()) {
                            setSelection(msg.arg1);
                    }
                }  
             }
         };
        
        @Override
        public void accountUpdated(Account acc) {
            // Account updates may arrive off the main thread, so the rebuild is posted to the UI
            // thread.
            BaseTwsPlatform.invokeInUIThread(() -> updateAdapter());
        }

        @Override
        public void accountSelected(Account acc) {
            Adapter ad = getAdapter();
            // Nothing happens without an adapter, or when the spinner already shows this account.
            if (ad != null && !BaseUtils.equals(getSelectedItem(), acc)) {
                Message msg = new Message();
                msg.what = ACCOUNT_CHANGED;
                // Assumes the attached adapter is an ArrayAdapter; the position is -1 when the
                // account is not listed, which the handler then skips.
                msg.arg1 = ((ArrayAdapter)ad).getPosition(acc); 
                m_handler.sendMessage(msg); // that calls setSelection() later in main thread

                // The logic's selection changes right away, ahead of the spinner's visible
                // selection.
                selectedAccount(acc);
            }
        }

        @Override
        public void onAccountListChanged() {
            // Cancelling first leaves at most one delayed update pending. Example: two list
            // changes 1000 ms apart while the current account is missing run one update 1500 ms
            // after the second change.
            m_handler.removeCallbacks(UPDATE_RUNNABLE);
            if (m_chooserLogic.accounts().contains(control().account())) {
                // The current account is already in the list: update right away.
                BaseTwsPlatform.invokeInUIThread(UPDATE_RUNNABLE);
            } else {
                // Otherwise update the account list after a delay.
                m_handler.postDelayed(UPDATE_RUNNABLE, 1500L);
            }
        }
    }

    /**
     * Null until the first updateAdapter call, which is why the setters check it.
     */
    public AccountAdapter adapter() {
        return m_adapter;
    }

    public AccountChooserViewLogic chooserLogic() {
        return m_chooserLogic;
    }

    /**
     * When true, touch events on this view are ignored.
     */
    public void dropTouchEvents(boolean value) {
        // Touches only; a direct performClick call still opens the allocation dialog.
        m_shouldDropTouchEvents = value;
    }
}
