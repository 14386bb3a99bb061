/*
 * Concrete startup screen: runs the base startup flow, sets the load-screen window background and
 * supplies StartupFragment as the fragment the base class adds.
 */
package com.lannelor.activity.image;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.handydsa.R;

public class StartupActivity extends BaseStartupActivity {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setWindowBackground(R.drawable.loadscreen);
    }

    @Override
    public Fragment createFragment() {
        return new StartupFragment();
    }
}
