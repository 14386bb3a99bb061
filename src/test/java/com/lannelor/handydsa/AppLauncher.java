package com.lannelor.handydsa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.persistent.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app (not a test): boots Robolectric, resolves the LAUNCHER activity from the manifest, starts it and,
 * as a device's host does, each activity that the shown one starts, until one starts none within a few seconds; prints
 * that one's view tree with texts and writes its screenshot to target/screenshots.
 *   mvn test -Dtest=AppLauncher                                  (surefire)
 *   -Dapp.activity=com.lannelor.activity.login.LoginActivity     to start another activity
 *   -Dapp.returning=true                                         a returning user (past the welcome screen)
 * Its name matches none of surefire's default includes, so a plain `mvn verify` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // TwsUncaughtExceptionHandler, installed by TwsApp, would end the VM on a background crash
        Thread.setDefaultUncaughtExceptionHandler(null);
        Context ctx = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("app.returning")) Config.INSTANCE.welcomeSecreen(true);
        Intent intent;
        String explicit = System.getProperty("app.activity");
        if (explicit != null && !explicit.isEmpty()) {
            intent = new Intent().setClassName(ctx, explicit);
        } else {
            intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        try {
            Activity a = null;
            while (intent != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("=== launching " + cls.getName() + " (package " + ctx.getPackageName() + ")");
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
                started.add(c);
                if (!c.get().isFinishing()) c.visible();
                a = c.get();
                intent = nextStarted(a);
            }
            System.out.println("=== title: " + a.getTitle());
            dump(a.getWindow().getDecorView(), 0);
            System.out.println("=== screenshot: " + screenshot(a.getWindow().getDecorView(), a.getClass().getSimpleName() + ".png").getAbsolutePath());
        } finally {
            for (ActivityController<? extends Activity> c : started) c.close();
        }
    }

    /** the activity that the shown one starts within a few seconds, as a device's host starts it; null if none */
    static Intent nextStarted(Activity shown) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
    }

    /** draws a view into a PNG under -Dscreenshot.dir (default target/screenshots) */
    static File screenshot(View root, String name) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        return out;
    }
}
