/*
 * Hosts the IB Key challenge screen: it builds the host fragment from the launching intent,
 * chooses a window theme, and supplies three overflow-menu actions (help, theme and problem
 * report). The theme action opens dialog 133, which stores the chosen index in Config, sends it to
 * the server and recreates the activity so getThemeId applies it.
 */
package com.lannelor.activity.ibkey.challenge;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.activity.config.AppCompatConfigurationActLogic;
import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.List;

public class IbKeyChallengeActivity extends IbKeyActivity<IbKeyChallengeHostFragment> {

    @Override
    public IbKeyChallengeHostFragment createHostFragment() {
        IbKeyChallengeHostFragment fragment = new IbKeyChallengeHostFragment();
        // The host fragment receives the launch intent's data as arguments, so it reads the same
        // request that started this activity.
        fragment.setArguments(IbKeyChallengeHostFragment.createBundle(getIntent()));
        return fragment;
    }

    @Override
    public int getThemeId() {
        // When the impactBuild feature is allowed the parent theme is kept; otherwise the
        // transparent-window-title variant matching the current dark or light setting is used.
        if (AllowedFeatures.impactBuild())
            return super.getThemeId();
        else
            return TwsThemeUtils.isDarkTheme(this) ? R.style.TwsDarkTheme_TransparentWindowTitle : R.style.TwsLightTheme_TransparentWindowTitle;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (133 == id) { // theme selection dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The array order is the stored value: picking the second entry writes "1" to Config,
            // and the stored string is parsed back to preselect that row, so it must hold a
            // numeric index.
            String themes[] = new String[] { L.getString(R.string.LIGHT_THEME), L.getString(R.string.DARK_THEME), L.getString(R.string.SYSTEM_DEFAULT_THEME)};
            builder.setTitle(R.string.THEME)
                    .setSingleChoiceItems(themes, Integer.valueOf(Config.INSTANCE.theme()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String theme = Integer.toString(which);
                            Config.INSTANCE.theme(theme);
                            AppCompatConfigurationActLogic.sendThemeToServer(IbKeyChallengeActivity.this);
                            dialog.dismiss();
                            // Recreating reruns getThemeId, so the new theme takes effect at once.
                            recreate();
                        }
                    });
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> results = new ArrayList<>();
        // The controller is looked up when the item is tapped, not when the menu is built; if the
        // host fragment or its controller is absent, the tap does nothing.
        Runnable help = () -> {
            IbKeyChallengeController controller = null;
            IbKeyHostFragment hostFragment = getHostFragment();
            if (hostFragment != null) {
                controller = (IbKeyChallengeController) hostFragment.controller();
            }

            if (controller != null) {
                controller.onHelpClicked();
            }
        };
        results.add(new PageConfigContext(L.getString(R.string.IBKEY_HELP), PageConfigType.ACTION, help, null, null));
        // Must use the same id, 133, that onCreateDialog checks.
        Runnable themeRunnable = () -> showDialog(133);
        results.add(new PageConfigContext(L.getString(R.string.THEME), PageConfigType.ACTION, themeRunnable, null, null));
        Runnable upload = () -> Uploader.uploadLog(this, false, Uploader.LogType.USER);
        results.add(new PageConfigContext(L.getString(R.string.REPORT_PROBLEM), PageConfigType.ACTION, upload, null, "UploadDiagnostics"));
        return results;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back_3dot;
    }
}
