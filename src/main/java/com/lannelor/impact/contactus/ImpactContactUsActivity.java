/*
 * Contact screen with two actions, wired after the layout is set. One button sends an
 * ACTION_SENDTO intent with a fixed mailto URI, checking first that some app can handle it and
 * showing a toast if none can. The other opens an in-app help page through HelpLauncher. The title
 * layout uses a back style, and the navigation button always acts as back.
 */
package com.lannelor.impact.contactus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityCallbacks;
import com.lannelor.shared.activity.base.ActivityDescriptor;
import com.lannelor.shared.ui.component.HelpLauncher;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ImpactContactUsActivity extends BaseActivity<ActivityDescriptor<ImpactContactUsActivity>> implements ActivityCallbacks {

    /**
     * Data URI of the SENDTO intent, so only apps that handle mailto links are matched.
     */
    private static final String MAILTO_URL = "mailto:team@mail.example";

    public static final ImpactContactUsCompanion Companion = new ImpactContactUsCompanion(null);

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onNavMenuClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Must run before the lookups below; both listeners need composeButton and supportButton
        // to exist in this layout.
        setContentView(R.layout.impact_contact_us);
        ((Button) findViewById(R.id.composeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                openEmailComposer(v);
            }
        });
        ((TextView) findViewById(R.id.supportButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                openSupportHelp(v);
            }
        });
    }

    private final void openEmailComposer(View it) {
        Intent sendTo = new Intent("android.intent.action.SENDTO", Uri.parse(ImpactContactUsActivity.MAILTO_URL));
        // startActivity throws ActivityNotFoundException when no app matches, so the intent is
        // resolved against the package manager first.
        boolean flag = sendTo.resolveActivity(getPackageManager()) != null;
        if (flag) {
            startActivity(sendTo);
        } else {
            // A long toast is the only feedback when no email app is installed.
            Toast.makeText(this, R.string.NO_APPLICATION_AVAILABLE_TO_SEND_EMAIL, Toast.LENGTH_LONG).show();
        }
    }

    private final void openSupportHelp(View it) {
        HelpLauncher.open(this, "ibkey://auto_help.html");
    }

    /**
     * Holds no fields or methods; the public constructor ignores its marker argument and delegates
     * to the private one.
     */
    public static final class ImpactContactUsCompanion {
        private ImpactContactUsCompanion() {
        }

        public ImpactContactUsCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
