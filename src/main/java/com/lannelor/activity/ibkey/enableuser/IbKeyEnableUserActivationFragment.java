/*
 * Shows the activation screen and reports the entered activation code or session id, together with
 * the PIN, to a listener. Its configuration comes only from the argument bundle built by
 * createBundle: the ActivationMode ordinal, the enhanced-PIN flag, the action button text, and
 * optional guidelines and note texts. onCreateViewGuarded builds the views and sets up the code
 * panel for the mode. It shows either a single PIN field or a PIN plus repeat field checked for a
 * match, plus a note and collapsible guidelines. The m_pinValid flag is shared: the repeat-field
 * checks write it and onActivate reads it before calling the listener. Error-clearing text
 * watchers are attached in onViewStateRestoredGuarded.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.IbKeyPinEnterController;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lang.CL;

/**
 * Enable User Fragment, which is displayed to activate the app.
 */
public class IbKeyEnableUserActivationFragment extends IbKeyBaseFragment {
    /**
     * Indicates, what inputs are necessary for the app activation.
     */
    public enum ActivationMode {
        /**
         * Only the PIN will be specified in the activation screen.
         */
        NONE(R.string.IBKEY_ENABLE_USER_ACTIVATION_TITLE_PIN),
        /**
         * Both SMS code and PIN will be specified.
         */
        SMS_CODE(R.string.IBKEY_ENABLE_USER_ACTIVATION_TITLE_PIN_SMS,
                R.string.IBKEY_ENABLE_USER_SMSCODE, InputType.TYPE_CLASS_NUMBER, SharedFactory.getTwsApp().instance().getResources().getInteger(R.integer.ibkey_activationCode_maxLength),
                R.string.IBKEY_ENABLE_USER_SMSCODE_HINT, 0),
        /**
         * Session ID and PIN will be specified.
         */
        SESSION_ID(R.string.IBKEY_ENABLEUSER_SESSIONID_SCREEN_TITLE, R.string.IBKEY_ENABLEUSER_SESSIONID_EDITTEXT_TITLE,
                InputType.TYPE_CLASS_TEXT, -1, R.string.IBKEY_ENABLEUSER_SESSIONID_EDITTEXT_HINT, R.string.IBKEY_ENABLEUSER_SESSIONID_READER);

        /**
         * InputType flags applied to the code editor, for example TYPE_CLASS_NUMBER for SMS codes.
         */
        private final int m_inputType;
        /** Title of the screen, when a specific ActivationMode will be set. */
        private final int m_screenTitleTextId;
        /** Title of the editor for the activation code / sessionId if provided. 0 - nothing to activate. */
        private final int m_editorTitleTextId;

        /**
         * Text shown under the code field only while that field has focus.
         */
        private final int m_hintTextId;

        /**
         * Maximum code length; only values above zero add a length filter, so -1 leaves the length
         * unlimited.
         */
        private final int m_maxLength;

        /**
         * Text of the reader button; 0 hides the button, as isReaderAllowed shows.
         */
        private final int m_readerTextId;

        /**
         * PIN-only constructor: an editor title of 0 makes isActivationCodeRequired false, and a
         * reader text of 0 hides the reader.
         */
        ActivationMode(int screenTitleTextId) {
            this(screenTitleTextId, 0, 0, -1, 0, 0);
        }

        ActivationMode(int screenTitleTextId, int editorTextId, int inputType, int maxLength, int hintTextId, int readerTextId) {
            m_screenTitleTextId = screenTitleTextId;
            m_editorTitleTextId = editorTextId;
            m_inputType = inputType;
            m_maxLength = maxLength;
            m_hintTextId = hintTextId;
            m_readerTextId = readerTextId;
        }

        /** Text ID to apply for the editor. */
        public int getEditorTitleTextId() {
            return m_editorTitleTextId;
        }

        public int getHintTextId() {
            return m_hintTextId;
        }

        public int getInputType() {
            return m_inputType;
        }

        public int getMaxLength() {
            return m_maxLength;
        }

        public int getReaderTextId() {
            return m_readerTextId;
        }

        /**
         * A zero editor title means the code field and reader are hidden and only the PIN is
         * entered.
         */
        public boolean isActivationCodeRequired() {
            return m_editorTitleTextId != 0;
        }

        public boolean isReaderAllowed() {
            return m_readerTextId != 0;
        }

        public int getScreenTitleTextId() {
            return m_screenTitleTextId;
        }
    }

    /**
     * If this key is set to a non-zero text id, it will be used as the body of the PIN enter guidelines.
     */
    private static final String PIN_GUIDELINES_TEXT = "pinGuidelinesText";
    /**
     * Ordinal of the {@link ActivationMode} to use.
     */
    private static final String ACTIVATION_MODE = "activationMode";
    /**
     * Argument keys for the note text id, action button text id and double-PIN flag; all are
     * written by createBundle.
     */
    private static final String NOTE_TEXT = "noteText";
    private static final String ACTION_TEXT = "actionText";
    private static final String ENHANCED_PIN = "enhancedPin";

    /**
     * Saved-state key that keeps whether the guidelines section is expanded across recreation.
     */
    private static final String GUIDELINES_OPEN = "guidelines_open";

    private OnIbKeyEnableUserActivationFragmentListener m_listener;
    private TextInputLayout m_activationCodeHolder;
    private TextInputLayout m_pinHolder;
    private TextInputLayout m_repeatPinHolder;
    private Button m_actionBtn;
    private TextView m_helpTV;
    private TextView m_helpTitleTV;
    private View m_pinHint;
    private View m_content;

    /**
     * Guidelines text id from the arguments; 0 hides the whole collapsible section.
     */
    private int m_helpTextId;
    /**
     * Guidelines title with a minus or plus prefix; both are only built when a guidelines text id
     * is given.
     */
    private String m_helpTitleTextOpened;
    private String m_helpTitleTextClosed;
    /**
     * Expanded state of the guidelines, toggled by clicks on the title and saved in
     * onSaveInstanceGuarded.
     */
    private boolean m_guidelinesOpen = false;
    /**
     * Cleared by the repeat-field check until both PINs match, and set to true when there is no
     * repeat field.
     */
    private boolean m_pinValid;

    private ActivationMode getActivationMode() {
        // The ordinal is stored by createBundle, so the enum order must stay the same; a missing
        // key reads as 0, which is NONE.
        return ActivationMode.values()[getArguments().getInt(ACTIVATION_MODE)];
    }

    /**
     * @param actionText             Text for the Activate button.
     */
    public static Bundle createBundle(int titleResId, ActivationMode activationMode, int actionText,
                                      int noteTextId) {
        // Shortcut with enhanced PIN off and guidelines id 0, which hides the guidelines section.
        return createBundle(titleResId, activationMode, false, actionText, 0, noteTextId);
    }

    /**
     * @param enhancedPin            Whether to use a double PIN input with comparison
     * @param actionText             Text for the Activate button.
     * @param pinGuidelinesTextId    Text that explains PIN enter guidelines. If set to 0 then the entry
     *                               &quot;Show PIN guidelines&quot; will be hidden and corresponding text won't be
     *                               displayed.
     */
    public static Bundle createBundle(int titleResId, ActivationMode activationMode, boolean enhancedPin,
                                      int actionText, int pinGuidelinesTextId, int noteTextId) {
        Bundle args = IbKeyBaseFragment.createBundle(titleResId);
        args.putInt(ACTIVATION_MODE, activationMode.ordinal());
        args.putBoolean(ENHANCED_PIN, enhancedPin);
        args.putInt(ACTION_TEXT, actionText);
        args.putInt(PIN_GUIDELINES_TEXT, pinGuidelinesTextId);
        args.putInt(NOTE_TEXT, noteTextId);
        return args;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The prefixes show the state: the minus sign U+2212 marks the expanded title and + marks
        // the collapsed one.
        m_helpTextId = getArguments().getInt(PIN_GUIDELINES_TEXT, 0);
        if (m_helpTextId != 0) {
            String title = L.getString(R.string.IBKEY_PIN_GUIDELINES_TITLE);
            m_helpTitleTextOpened = "\u2212 " + title;
            m_helpTitleTextClosed = "+ " + title;
        }
    }

    private void initActivationCodePanel(TextInputLayout activationCodeHolder,
                                         final TextView reader, final ActivationMode activationMode) {
        if (activationMode.isActivationCodeRequired()) {
            // The hint view lives inside the code holder and is shown only while the code editor
            // has focus.
            final TextView hintView = activationCodeHolder.findViewById(R.id.activation_code_hint);
            hintView.setText(activationMode.getHintTextId());
            activationCodeHolder.setHint(L.getString(activationMode.getEditorTitleTextId()));
            activationCodeHolder.getEditText().setOnFocusChangeListener((v, hasFocus2) -> BaseUIUtil.visibleOrGone(hintView, hasFocus2));
            activationCodeHolder.getEditText().setInputType(activationMode.getInputType());
            // Appends a LengthFilter and keeps the editor's filters: with two filters the array
            // grows to three and the new filter goes at index 2; with none, a one-slot array is
            // made.
            if (activationMode.getMaxLength() > 0) {
                InputFilter[] filters = activationCodeHolder.getEditText().getFilters();
                // add maxLength restriction to existing restrictions
                if (filters.length == 0) {
                    filters = new InputFilter[1];
                } else {
                    filters = Arrays.copyOf(filters, filters.length + 1);
                }
                filters[filters.length - 1] = new InputFilter.LengthFilter(activationMode.getMaxLength());
                activationCodeHolder.getEditText().setFilters(filters);
            }

            if (activationMode.isReaderAllowed()) {
                reader.setText(activationMode.getReaderTextId());
                // The listener is checked for null because the reader can be clicked before one is
                // set.
                reader.setOnClickListener(v -> {
                    if (m_listener != null)
                        m_listener.onCodeReadClicked();
                });
            } else {
                reader.setVisibility(View.GONE);
            }
        } else {
            // Modes without an activation code hide both the code holder and the reader.
            activationCodeHolder.setVisibility(View.GONE);
            reader.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.ibkey_enable_user_activation_fragment, container, false);
        final ActivationMode activationMode = getActivationMode();

        ((TextView) m_content.findViewById(R.id.titleTextView)).setText(activationMode.getScreenTitleTextId());
        m_activationCodeHolder = m_content.findViewById(R.id.activation_code_holder);
        final TextView reader = m_content.findViewById(R.id.activation_code_reader);
        initActivationCodePanel(m_activationCodeHolder, reader, activationMode);
        m_pinHolder = m_content.findViewById(R.id.pin_holder);
        m_pinHint = m_content.findViewById(R.id.pin_hint);
        m_repeatPinHolder = m_content.findViewById(R.id.repeat_pin_holder);
        m_actionBtn = m_content.findViewById(R.id.actionButton);
        m_helpTitleTV = m_content.findViewById(R.id.pin_guidelines_title);
        m_helpTV = m_content.findViewById(R.id.pin_guidelines_text);
        final TextView noteTV = m_content.findViewById(R.id.note_text);

        final EditText pinEt = m_pinHolder.getEditText();
        final EditText repeatPinEt = m_repeatPinHolder.getEditText();
        // The PIN filter replaces any filters the PIN field already had.
        pinEt.setFilters(createPinFilter());

        pinEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                BaseUIUtil.visibleOrGone(m_pinHint, hasFocus);
            }
        });
        // Enhanced mode has two numeric PIN fields checked for a match, hides the info link, and
        // submits from the repeat field's editor action.
        if (getArguments().getBoolean(ENHANCED_PIN)) {
            List<IbKeyPinEnterController.PinEnterInstruction> pinEnterInstructions = Arrays.asList(
                    new IbKeyPinEnterController.PinEnterInstruction(R.id.pin_holder, IbKeyPinEnterController.PinType.NUMERIC, false),
                    new IbKeyPinEnterController.PinEnterInstruction(R.id.repeat_pin_holder, IbKeyPinEnterController.PinType.NUMERIC, false)
            );
            createPinEnterController(m_content, pinEnterInstructions);
            BaseUIUtil.visibleOrGone(m_content.findViewById(R.id.info_link), false);
            repeatPinEt.setFilters(createPinFilter());
            repeatPinEt.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // While typing, the check passes when the repeat is a prefix: PIN "1234" with
                    // repeat "12" shows no error, but m_pinValid stays false until the texts are
                    // equal.
                    validatePinRepeatField(pinEt.getText().toString(), s.toString(), false);
                }
            });
            repeatPinEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Leaving the field (hasFocus false) switches to the strict equality check, so
                    // "12" against "1234" now shows the mismatch error.
                    validatePinRepeatField(pinEt.getText().toString(), repeatPinEt.getText().toString(), !hasFocus);
                }
            });

            BaseUIUtil.setEditorAction(getContext(), repeatPinEt, new Runnable() {
                @Override
                public void run() {
                    onActivate();
                }
            });

        } else {
            m_repeatPinHolder.setVisibility(View.GONE);
            // With the repeat field hidden, m_pinValid is never cleared, so onActivate always
            // calls the listener.
            m_pinValid = true;    // Repeat won't be verified anyway
            List<IbKeyPinEnterController.PinEnterInstruction> pinEnterInstructions = Collections.singletonList(
                    new IbKeyPinEnterController.PinEnterInstruction(R.id.pin_holder, R.id.info_link, defaultEnterPinType(), true));

            createPinEnterController(m_content, pinEnterInstructions);
            // Replace the ime action with 'send'
            pinEt.setImeOptions(pinEt.getImeOptions() & ~EditorInfo.IME_MASK_ACTION | EditorInfo.IME_ACTION_SEND);
            BaseUIUtil.setEditorAction(getContext(), pinEt, new Runnable() {
                @Override
                public void run() {
                    onActivate();
                }
            });
        }

        // A non-zero note id is shown in any mode; with no note id, streamline mode gets the
        // white-labeled default note and other modes hide the note.
        int noteId = getArguments().getInt(NOTE_TEXT, 0);
        boolean streamlineMode = IbKeyEnableUserActivity.isStreamlineMode(getActivity());

        if (noteId == 0 && streamlineMode) {
            String note = L.getWhiteLabeledString(R.string.IBKEY_PIN_NOTE, "${keyApp}");
            preprocessHtmlAndSetText(noteTV, note);
        } else if (noteId != 0){
            preprocessHtmlAndSetText(noteTV, noteId);
        } else {
            noteTV.setVisibility(View.GONE);
        }

        if (m_helpTextId == 0) { // hide help collapse UI if there are no texts
            m_helpTitleTV.setVisibility(View.GONE);
            m_helpTV.setVisibility(View.GONE);
        } else {
            // The guidelines text goes through CL.applyAllWhiteLabeledTags before HTML
            // preprocessing; LinkMovementMethod makes its links clickable.
            String helpTitle = CL.applyAllWhiteLabeledTags(L.getString(m_helpTextId));
            preprocessHtmlAndSetText(m_helpTV, helpTitle);
            // initiate hyperlink clicking
            m_helpTV.setMovementMethod(LinkMovementMethod.getInstance());

            if (savedInstanceState != null) { // initialize field state and set the title
                // Without saved state the field keeps its current value, which starts as false.
                m_guidelinesOpen = savedInstanceState.getBoolean(GUIDELINES_OPEN, false);
            }
            if (m_guidelinesOpen) { // open collapse UI
                m_helpTitleTV.setText(m_helpTitleTextOpened);
                m_helpTV.setVisibility(View.VISIBLE);
            } else { // close collapse UI
                m_helpTitleTV.setText(m_helpTitleTextClosed);
                m_helpTV.setVisibility(View.GONE);
            }

            // Each click flips the section and its title prefix; the keyboard is hidden only when
            // the section opens.
            m_helpTitleTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_guidelinesOpen) { // close collapse UI
                        m_helpTitleTV.setText(m_helpTitleTextClosed);
                        m_helpTV.setVisibility(View.GONE);
                        m_guidelinesOpen = false;
                    } else { // open collapse UI
                        m_helpTitleTV.setText(m_helpTitleTextOpened);
                        m_helpTV.setVisibility(View.VISIBLE);
                        BaseUIUtil.hideSoftKeyboard(m_helpTitleTV);
                        m_guidelinesOpen = true;
                    }
                }
            });
        }

        // The action text id is written by createBundle; the click, like the editor actions, goes
        // through onActivate.
        int actionTextId = getArguments().getInt(ACTION_TEXT, 0);
        m_actionBtn.setText(actionTextId);
        m_actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActivate();
            }
        });

        return m_content;
    }

    /**
     * m_listener is used without a null check, so it must be set before activation is possible.
     * The code field's text is passed even when the field is hidden.
     */
    private void onActivate() {
        if (m_pinValid)
            m_listener.onActivateClicked(m_activationCodeHolder.getEditText().getText().toString(), m_pinHolder.getEditText().getText().toString());
        else {
            // A mismatch blocks the listener call and marks the repeat field with the PIN match
            // error.
            setEditTextErrorState(m_repeatPinHolder, ValidationResult.ERROR_PIN_MATCH);
        }
    }

    @Override
    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        // Watchers are attached after the views' saved text has been restored, so restoring text
        // does not fire them.
        if (getActivationMode().isActivationCodeRequired()) {
            m_activationCodeHolder.getEditText().addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setEditTextErrorState(m_activationCodeHolder, ValidationResult.SUCCEED);
                }
            });
        }

        m_pinHolder.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the PIN clears its error and empties the repeat field. In enhanced mode
                // this runs the repeat check with "", which shows no error but sets m_pinValid
                // false unless the PIN is empty.
                setEditTextErrorState(m_pinHolder, ValidationResult.SUCCEED);
                m_repeatPinHolder.getEditText().setText("");
            }
        });
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putBoolean(GUIDELINES_OPEN, m_guidelinesOpen);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean setActivationCode(CharSequence text) {
        // The holder is null until the view has been created; the result reports whether the text
        // was applied.
        if (m_activationCodeHolder != null) {
            m_activationCodeHolder.getEditText().setText(text);
            return true;
        } else {
            return false;
        }
    }

    public void setActivationCodeValidity(IValidationResult result) {
        setEditTextErrorState(m_activationCodeHolder, result);
    }

    public void setPinValidity(IValidationResult result) {
        setEditTextErrorState(m_pinHolder, result);
    }

    /**
     * The equality result always goes into m_pinValid, but the shown error and the button state
     * use the prefix check while saveResult is false; the return value is m_pinValid.
     */
    private boolean validatePinRepeatField(String pin, String pinRepeat, boolean saveResult) {
        boolean valid = pin.equals(pinRepeat);
        m_pinValid = valid;
        if (!saveResult)
            valid = pin.startsWith(pinRepeat);
        setEditTextErrorState(m_repeatPinHolder, valid ? ValidationResult.SUCCEED : ValidationResult.ERROR_PIN_MATCH);
        // The action button is enabled or disabled to match the result shown, so a partial prefix
        // keeps it enabled.
        m_actionBtn.setEnabled(valid);
        return m_pinValid;
    }

    public void setOnIbKeyEnableUserActivationFragmentListener(OnIbKeyEnableUserActivationFragmentListener listener) {
        m_listener = listener;
    }

    /**
     * Implemented by the controller that hosts this fragment; it receives the raw field texts.
     */
    public interface OnIbKeyEnableUserActivationFragmentListener {
        /**
         * User clicked on Activate button.
         */
        void onActivateClicked(String activationCodeOrSessionId, String pin);

        /**
         * User wants to read the activation code.
         */
        void onCodeReadClicked();
    }
}
