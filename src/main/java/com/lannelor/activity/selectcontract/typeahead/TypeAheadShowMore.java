/*
 * Footer row model that holds the SSO for the trading-permission link. Whether all results are
 * shown picks its view type: 4 for the permission request, 3 for show-more.
 */
package com.lannelor.activity.selectcontract.typeahead;

import java.util.List;

/**
 * Entity class for create the show more row in root level
 */
public class TypeAheadShowMore implements BaseTypeAhead {
    public final String m_generalTradingPermissionSso;
    public final boolean m_allResultShown;

    public TypeAheadShowMore(String generalTradingPermissionSso, boolean allResultShown) {
        m_generalTradingPermissionSso = generalTradingPermissionSso;
        m_allResultShown = allResultShown;
    }

    public String generalTradingPermissionSso() {
        return m_generalTradingPermissionSso;
    }

    @Override
    public int getChildCount() {
        // A footer row never expands.
        return 0;
    }

    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public int getType() {
        return m_allResultShown ? 4 : 3;
    }
}
