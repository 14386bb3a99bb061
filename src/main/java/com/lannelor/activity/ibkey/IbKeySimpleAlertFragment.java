/*
 * Builds an alert screen whose arguments are packed by the inherited createFragmentBundle and
 * whose view is the plain alert layout. The overridden getters give the ids of that layout's two
 * buttons, title, content and note texts and icon.
 */
package com.lannelor.activity.ibkey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;

/**
 * The alert screen with the plain alert layout.
 */
public class IbKeySimpleAlertFragment extends IbKeyAlertFragment {

    /**
     * The arguments are those of IbKeyAlertFragment.createFragmentBundle, in the same order.
     */
    public static IbKeySimpleAlertFragment createFragment(int id, int renderType, String title, boolean noHomeNav,
                                                          String content, String note, int imageId, int imageTintAttr,
                                                          int positiveBtnStringRes, int negativeBtnStringRes) {
        IbKeySimpleAlertFragment fragment = new IbKeySimpleAlertFragment();
        // setArguments must run before the fragment is added to a manager whose state is saved, so
        // the bundle goes onto the fresh instance before it is returned.
        fragment.setArguments(createFragmentBundle(id, renderType, title, noHomeNav, content, note, imageId, imageTintAttr,
                                                   positiveBtnStringRes, negativeBtnStringRes));
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container only supplies layout params; the fragment
        // manager adds the returned view itself.
        return inflater.inflate(R.layout.ibkey_alert_fragment, container, false);
    }

    /**
     * Each id returned below must exist in ibkey_alert_fragment, the layout inflated above.
     */
    @Override public int getPositiveBtnId() { return R.id.positiveButton; }
    @Override public int getNegativeBtnId() { return R.id.negativeButton; }
    @Override public int getTitleTvId()     { return R.id.titleTextView; }
    @Override public int getContentTvId()   { return R.id.contentTextView; }
    @Override public int getNoteTvId()      { return R.id.noteTextView; }
    @Override public int getAlertIvId()     { return R.id.alert_icon; }
}
