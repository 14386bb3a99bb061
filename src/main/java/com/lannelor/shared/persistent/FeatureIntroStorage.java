/*
 * Saves every FeatureIntro constant as one string, its items joined by a doubled field separator,
 * and restores their state from it. It also reconciles states once after a fresh install or an
 * upgrade, as recorded in Config.lastUpgradeState. getTopFeatureIntro runs checkUpgrade before
 * choosing, keeps intros that are pending and eligible, and returns the highest-priority one
 * unless the 24-hour rule blocks it. Per-intro data lives on the enum constants, not in this
 * class.
 */
package com.lannelor.shared.persistent;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import persistent.AbstractConfigMap;
import persistent.IDecodable;
import persistent.IEncodable;

import utils.S;

public class FeatureIntroStorage implements IEncodable, IDecodable
{
    /**
     * Two consecutive field separators mark the boundary between one intro's encoded map and the
     * next.
     */
    public static final String ITEMSEPARATOR = AbstractConfigMap.FIELD_SEPARATOR + AbstractConfigMap.FIELD_SEPARATOR;
    /**
     * Created lazily on the first instance() call.
     */
    public static FeatureIntroStorage INSTANCE;

    public static FeatureIntroStorage instance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new FeatureIntroStorage();
        }
        return INSTANCE;
    }

    /**
     * Returns null for names not in the enum, which lets decode skip stored records of unknown
     * intros.
     */
    public static FeatureIntro find(String name)
    {
        for (FeatureIntro featureIntro : FeatureIntro.values())
        {
            if (featureIntro.name().equals(name))
            {
                return featureIntro;
            }
        }
        return null;
    }

    /**
     * Global check: true if any intro at all was shown within 24 hours, not just the one being
     * considered.
     */
    public static boolean wasShownLessThan24hAgo()
    {
        for (FeatureIntro featureIntro : FeatureIntro.values())
        {
            if (featureIntro.wasShownLessThan24hAgo())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void decode(String encoded)
    {
        // Intros missing from the string keep their current in-memory state; records with unknown
        // names are ignored.
        StringTokenizer featureIntroTokens = new StringTokenizer(encoded, ITEMSEPARATOR);
        while (featureIntroTokens.hasMoreTokens())
        {
            String encodedFeatureIntro = featureIntroTokens.nextToken();
            AbstractConfigMap dataMap = new AbstractConfigMap(encodedFeatureIntro);
            FeatureIntro featureIntro = find(dataMap.getStr(FeatureIntro.NAME_KEY));
            if (featureIntro != null)
            {
                featureIntro.init(dataMap);
            }
        }
    }

    @Override
    public String encode()
    {
        // Every constant is written each time, and the separator goes only between items.
        StringBuilder builder = new StringBuilder();
        for (FeatureIntro featureIntro : FeatureIntro.values())
        {
            String encoded = featureIntro.encode();
            if (builder.length() != 0)
            {
                builder.append(ITEMSEPARATOR);
            }
            builder.append(encoded);
        }
        return builder.toString();
    }

    public void checkUpgrade()
    {
        String lastUpgradeState = Config.INSTANCE.lastUpgradeState();
        S.debug("checkUpgrade() lastUpgradeState=" + lastUpgradeState);
        // Runs only while an upgrade state is pending, then clears it at the end, so the
        // reconciliation happens once.
        if (BaseUtils.isNotNull(lastUpgradeState))
        {
            boolean needSave = false;
            for (FeatureIntro featureIntro : FeatureIntro.values())
            {
                S.debug(" featureIntro=" + featureIntro);
                // For a new user, each eligible intro is marked SHOWN and its new-user defaults
                // are applied. Ineligible ones become TO_BE_SHOWN, so they can appear once they
                // become eligible.
                if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.NEW_USER.codeName()))
                {
                    if (featureIntro.canBeShown())
                    {
                        S.debug(featureIntro.name() + " set as SHOWN, applyDefaults");
                        featureIntro.state(FeatureIntro.State.STATE_SHOWN);
                        featureIntro.applyDefaultsForNewUser();
                    }
                    else
                    {
                        featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                    }
                    needSave = true;
                }
                else if (lastUpgradeState.equals(BaseTwsPlatform.UpgradeState.UPGRADE.codeName()))
                {
                    // For an upgrade, only intros never seen before (INITIAL) are queued. Intros
                    // already shown or queued are left alone, though the upgrade hook may still
                    // override the new state.
                    if (featureIntro.state() == FeatureIntro.State.STATE_INITIAL)
                    {
                        S.debug(featureIntro.name() + " set as TO_BE_SHOWN");
                        featureIntro.state(FeatureIntro.State.STATE_TO_BE_SHOWN);
                        featureIntro.applyDefaultsForUpgradeUser();
                        needSave = true;
                    }
                }
            }
            if (needSave)
            {
                SharedPersistentStorage.instance().saveFeatureIntro();
            }
            Config.INSTANCE.lastUpgradeState(null);
        }
    }

    public FeatureIntro getTopFeatureIntro()
    {
        // Non-paid users get no intro, and checkUpgrade does not run for them, so a pending
        // upgrade state waits until a paid user's call.
        if (!SharedFactory.getClient().isPaidUser())
        {
            S.debug(" not allowed to display FeatureIntro for Demo or Free");
            return null;
        }

        checkUpgrade();

        S.debug("getTopFeatureIntro()");
        List<FeatureIntro> activeFeatureIntro = new ArrayList<>(FeatureIntro.values().length);
        for (FeatureIntro featureIntro : FeatureIntro.values())
        {
            S.debug(" featureIntro=" + featureIntro + ", canBeShown=" + featureIntro.canBeShown());
            if (featureIntro.state() == FeatureIntro.State.STATE_TO_BE_SHOWN && featureIntro.canBeShown())
            {
                activeFeatureIntro.add(featureIntro);
            }
        }

        Collections.sort(activeFeatureIntro, new Comparator<FeatureIntro>()
        {
            @Override
            public int compare(FeatureIntro intro1, FeatureIntro intro2)
            {
                // Sorts by descending priority. For example, CRYPTO (110) sorts ahead of MTA (80).
                return intro2.priority() - intro1.priority();
            }
        });

        S.debug("getTopFeatureIntro() sorted=" + activeFeatureIntro);

        if (!activeFeatureIntro.isEmpty())
        {
            FeatureIntro fiFromList = activeFeatureIntro.get(0);
            // Only the top candidate is checked. If it needs the 24-hour wait and any intro was
            // shown within 24 hours, null is returned even when a lower candidate has no wait.
            if (fiFromList.need24HourWait() && wasShownLessThan24hAgo())
            {
                S.debug(" not allowed to display multiple FeatureIntro dialogs in 24 h");
                return null;
            }
            else
            {
                return fiFromList;
            }
        }

        return null;
    }
}
