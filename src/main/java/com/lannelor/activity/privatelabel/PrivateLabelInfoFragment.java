/*
 * Supplies a PrivateLabelLogic as the logic behind the links list and keeps a reference to it in
 * m_logic.
 */
package com.lannelor.activity.privatelabel;

import privatelabels.PrivateLabelLogic;

import com.lannelor.activity.links.LinksListFragment;

import links.LinksListLogic;

public class PrivateLabelInfoFragment extends LinksListFragment {

    private PrivateLabelLogic m_logic;

    @Override
    public LinksListLogic createLogic() {
        return m_logic = new PrivateLabelLogic();
    }
}
