/*
 * Hosts the scanner filter editor and leaves nearly all behaviour to an EditFiltersActLogic
 * object. onCreateGuarded must run first: it creates that object, which every later callback
 * dereferences, and hands it the window's decor view. Back presses, dialogs, key events, saved
 * state and the save and discard buttons are routed to the logic, with the activity's default
 * handling used only when the logic declines. It also offers a single Save and Exit entry for the
 * page configuration menu and keeps the navigation menu hidden.
 */
package com.lannelor.activity.scanners;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.SaveDiscardButtonsAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.scanners.EditFiltersActLogic;
import com.lannelor.shared.activity.scanners.IEditFiltersProvider;
import com.lannelor.shared.i18n.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for editing scanner filters; the work is delegated to {@link EditFiltersActLogic}.
 */
public class EditFiltersActivity extends BaseActivity implements IEditFiltersProvider, IPageConfigurable
{
    /**
     * Created in onCreateGuarded and null until then.
     */
    private EditFiltersActLogic m_logic;

    // ------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.scanner_edit);

        m_logic = new EditFiltersActLogic();
        // setContentView runs first so the decor view passed here already holds the scanner_edit
        // layout.
        m_logic.init(this, getWindow().getDecorView());

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The toolbar back arrow first offers a back key, with a null KeyEvent, to the
                // logic; normal back handling runs only if the logic does not consume it.
                if (!m_logic.onKeyDown(KeyEvent.KEYCODE_BACK, null))
                    onBackPressed();
            }
        });

        // Save maps to saveAndExit and discard to exitActivity on the logic.
        new SaveDiscardButtonsAdapter(contentView(), null,
                new Runnable() {
                    @Override
                    public void run() {
                        m_logic.saveAndExit();
                    }
                },
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        m_logic.exitActivity();
                    }
                }
        );
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        // A null dialog means the logic does not own this id, so the base activity builds it.
        Dialog dlg = m_logic.onCreateDialog(id);
        if (dlg != null)
            return dlg;

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The logic sees every key first; a KEYCODE_BACK it does not handle falls through to the
        // base activity's default behaviour.
        boolean handled = m_logic.onKeyDown(keyCode, event);
        if (!handled)
            return super.onKeyDown(keyCode, event);
        return handled;
    }
    // ------------------------------------------------------------------------------------------------------------
    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState)
    {
        // Base state is restored before the logic's own, matching the order used when saving.
        super.onRestoreInstanceStateGuarded(savedInstanceState);
        m_logic.onRestoreInstanceStateGuarded(savedInstanceState);
    }

    // ------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    // ------------------------------------------------------------------------------------------------------------
    @Override
    public void setWindowCaption(int res)
    {
        // The caption is resolved from a string resource id and shown as the toolbar title.
        String title = getResources().getString(res);
        getTwsToolbar().setTitleText(title);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<PageConfigContext>();
        // The only menu action calls saveAndExit, the same as the save button.
        items.add(new PageConfigContext(L.getString(R.string.SAVE_AND_EXIT), PageConfigContext.PageConfigType.ACTION, m_logic::saveAndExit, null, "SaveAndExit"));
        return items;
    }

    @Override
    public boolean allowShowNavMenu() {
        // Returning false keeps the navigation menu from showing on this screen.
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }
}
