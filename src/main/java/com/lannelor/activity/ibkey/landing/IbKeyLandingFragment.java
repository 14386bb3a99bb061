/*
 * Builds the landing screen's three option panels (read-only, two-factor and migrate) and routes
 * their clicks to a listener set by the controller. Impact builds inflate a separate layout and
 * fill each panel's icon, tint and texts through initImpactButton, hiding migrate when two-factor
 * is not allowed. Other builds use the plain layout and set only the white-labeled texts.
 * Read-only is shown only when the bypass flag in the arguments is true, and clicks made before a
 * listener is set are ignored.
 */
package com.lannelor.activity.ibkey.landing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;

public class IbKeyLandingFragment extends IbKeyBaseFragment {

    /**
     * Argument key for whether read-only access may bypass two-factor; createBundle writes it and
     * onCreateViewGuarded reads it.
     */
    private static final String BYPASS_2FACTOR_USE_RO = "bypass2FactorUseRo";

    public interface OnIbKeyLandingFragmentListener {
        void onReadOnlyClicked();

        void onTwoFactorClicked();

        void onMigrateClicked();
    }

    public static Bundle createBundle(boolean bypass2FactorUsingRO) {
        Bundle arg = new Bundle();
        arg.putBoolean(BYPASS_2FACTOR_USE_RO, bypass2FactorUsingRO);
        return arg;
    }

    @Override
    public int getThemeOverlayId(Context context) {
        // Picks the landing overlay that matches the current dark or light theme.
        return TwsThemeUtils.isDarkTheme(context) ? R.style.ThemeOverlay_TWS_IbKey_Dark_Landing : R.style.ThemeOverlay_TWS_IbKey_Light_Landing;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whichever layout branch runs fills these panel references; migrate can stay null only on
        // impact builds.
        final View root;
        View readOnly;
        View twoFactor;
        View migrate;

        if (AllowedFeatures.impactBuild()) {
            root = inflater.inflate(R.layout.impact_ibkey_landing_fragment, container, false);

            ((TextView) root.findViewById(R.id.titleTextView)).setText(L.getWhiteLabeledString(R.string.IMPACT_IBKEY_LANDING_TITLE, "${keyApp}"));
            ((TextView) root.findViewById(R.id.descriptionTextViews)).setText(L.getWhiteLabeledString(R.string.IMPACT_IBKEY_LANDING_DESCRIPTION, "${keyApp}"));

            // The read-only icon takes the theme's accent colour as its tint, while the other
            // panels pass a null tint.
            readOnly = initImpactButton(
                    root, R.id.readOnlyPanel, R.drawable.watchlist, ColorStateList.valueOf(BaseUIUtil.getColorFromTheme(root, R.attr.colorAccent)),
                    R.string.ENTER_READ_ONLY, R.string.IMPACT_IBKEY_LANDING_READ_ONLY_DESCRIPTION);

            // Global trader builds use a different two-factor icon from other impact builds.
            twoFactor = initImpactButton(
                    root,
                    R.id.twoFactorPanel,
                    AllowedFeatures.globalTrader() ? R.drawable.ib_key_icon : R.drawable.ic_impact_ib_key,
                    null,
                    R.string.IBKEY_LANDING_TWO_FACTOR_TITLE,
                    R.string.IMPACT_IBKEY_LANDING_TWO_FACTOR_DESCRIPTION);

            // Without two-factor support, the migrate panel is hidden and migrate stays null, so
            // no click listener is attached to it later.
            if (AllowedFeatures.twoFactorAllowed()) {
                migrate = initImpactButton(
                        root,
                        R.id.migratePanel,
                        R.drawable.ic_ibkey_migrate,
                        null,
                        L.getWhiteLabeledString(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"),
                        L.getString(R.string.IMPACT_IBKEY_LANDING_MIGRATE_DESCRIPTION));
            } else {
                migrate = null;
                BaseUIUtil.visibleOrGone(root.findViewById(R.id.migratePanel), false);
            }
        } else {
            root = inflater.inflate(R.layout.ibkey_landing_fragment, container, false);

            ((TextView) root.findViewById(R.id.descriptionTextViews)).setText(
                    L.getWhiteLabeledString(R.string.IBKEY_LANDING_DESCRIPTION, "${keyApp}"));

            // In the plain layout the panels are used as inflated; only the migrate texts are
            // white-labeled here.
            readOnly = root.findViewById(R.id.readOnlyPanel);
            twoFactor = root.findViewById(R.id.twoFactorPanel);
            migrate = root.findViewById(R.id.migratePanel);

            ((TextView) migrate.findViewById(R.id.migrateTitleTextView)).setText(
                    L.getWhiteLabeledString(R.string.IBKEY_LANDING_MIGRATE_TITLE, "${keyApp}"));
            ((TextView) migrate.findViewById(R.id.migrateDescriptionTextView)).setText(
                    L.getWhiteLabeledString(R.string.IBKEY_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));
        }

        // A missing argument Bundle counts as false, so the read-only panel is hidden.
        if (getArguments() != null && getArguments().getBoolean(BYPASS_2FACTOR_USE_RO)) {
            readOnly.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onReadOnlyClicked();
                }
            });

        } else {
            readOnly.setVisibility(View.GONE);
        }

        twoFactor.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onTwoFactorClicked();
            }
        });

        // migrate is null only on impact builds without two-factor support.
        if (migrate != null) {
            migrate.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onMigrateClicked();
                }
            });
        }

        return root;
    }

    /**
     * Resolves both string resources and passes them to the CharSequence overload.
     */
    public static View initImpactButton(View parent, @IdRes int panelId, @DrawableRes int iconId, ColorStateList iconTint, @StringRes int titleId, @StringRes int descriptionId) {
        return initImpactButton(parent, panelId, iconId, iconTint, L.getString(titleId), L.getString(descriptionId));
    }

    /**
     * The panel must contain iconImageView, captionTextView and detailsTextView. A null tint
     * clears any tint on the icon.
     */
    public static View initImpactButton(View parent, @IdRes int panelId, @DrawableRes int iconId, ColorStateList iconTint, CharSequence title, CharSequence description) {
        final View panel = parent.findViewById(panelId);

        final ImageView iconImageView = panel.findViewById(R.id.iconImageView);
        iconImageView.setImageResource(iconId);
        iconImageView.setImageTintList(iconTint);
        ((TextView) panel.findViewById(R.id.captionTextView)).setText(title);
        ((TextView) panel.findViewById(R.id.detailsTextView)).setText(description);

        return panel;
    }

    /**
     * The controller sets this in initFragment, and each click handler checks it for null before
     * calling it.
     */
    private OnIbKeyLandingFragmentListener m_listener;

    public void setOnIbKeyLandingFragmentListener(OnIbKeyLandingFragmentListener listener) {
        m_listener = listener;
    }
}
