/*
 * Contract-details screen that adds a footer with a disclosures link and a scoring-methodology FAQ
 * entry, and forwards account changes to every section fragment. The account listener is
 * registered on each resume and removed on destroy. After a lens-setting activity result, it sends
 * a refresh message to the "impact" section's web app.
 */
package com.lannelor.impact.contractdetails3;

import account.Account;
import account.IAccountListener;

import android.content.Intent;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.sections.IContractDetailsFragment;
import com.lannelor.impact.legal.ImpactLegalActivity;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.FAQUtils;

import control.Control;

public class ImpactContractDetailsFragment extends ContractDetailsFragment
{
    /**
     * Kept in a field so that the same listener object is both added and removed; a new method
     * reference would be a different object.
     */
    final private IAccountListener m_accountChangeListener = this::onAccountChanged;

    @Override public String loggerName() { return "ImpactContractDetailsFragment"; }

    @Override public void initFooter(View footer) {
        footer.setVisibility(View.VISIBLE);

        footer.findViewById(R.id.disclosures).setOnClickListener( v -> startActivity( new Intent(getContext(), ImpactLegalActivity.class) ) );

        FAQUtils.setupViewForFAQ_WL(footer.findViewById(R.id.scoring_methodology), "impact_methodology", R.string.IMPACT_SCORING_METHODOLOGY);
    }

    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        Control.instance().addAccountListener( m_accountChangeListener );
    }
    @Override public void onDestroyGuarded() {
        Control.instance().removeAccountListener( m_accountChangeListener );
        super.onDestroyGuarded();
    }

    @Override public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
    {
        // Only the lens-setting request code is handled here; other results get no action in this
        // method.
        if (requestCode == ActivityRequestCodes.LENS_SETTING) {
            refreshImpactLens();
        }
    }

    private void refreshImpactLens() {
        IContractDetailsFragment fragment = getSectionFragment(
                CdSectionWrapperId.localIdForR2Section("impact"));
        // The "impact" section may not exist for this contract, in which case nothing is sent.
        if (fragment != null) {
            fragment.sendMessageToWebApp("{\"action\":\"refresh\"}");
        }
    }

    private void onAccountChanged(Account account) {
        // Each section fragment receives the same account object in list order.
        for (IContractDetailsFragment sectionFragment : getSectionFragments()) {
            sectionFragment.onAccountChanged(account);
        }
    }
}
