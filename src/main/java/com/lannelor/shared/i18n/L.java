package com.lannelor.shared.i18n;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.lannelor.shared.interfaces.SharedFactory;

import lang.CL;

/**
 * Reads the app's resources (strings, numbers, dimensions, colours, drawables) through the
 * application object that SharedFactory hands on.
 */
public final class L {
    private L() {
    }

    /** true once the shared factory holds an application whose resources can be read */
    public static boolean isInitialized() {
        return SharedFactory.s_factoryImpl != null && SharedFactory.getTwsApp() != null && SharedFactory.getTwsApp().instance() != null;
    }

    private static Resources resources() {
        return SharedFactory.getTwsApp().instance().getResources();
    }

    /** the string of the given id; id 0, which callers pass for "no text" (a real-time market data icon's description), gives "" */
    public static String getString(int id) {
        return id == 0 ? "" : resources().getString(id);
    }

    /** formats %1$s-style placeholders, then puts each argument where the text's own {0}-style placeholder stands */
    public static String getString(int id, Object... args) {
        String text = resources().getString(id);
        String s = resources().getString(id, args);
        for (int i = 0; i < args.length; i++) {
            if (text.contains("{" + i + "}")) {
                s = s.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return s;
    }

    /** the string with the given white-labeled tags replaced by their values */
    public static String getWhiteLabeledString(int id, String... tags) {
        return CL.applyWhiteLabeledTags(getString(id), tags);
    }

    /** as above; with applyAll every known white-labeled tag is replaced as well */
    public static String getWhiteLabeledString(int id, String tag, boolean applyAll) {
        String s = getWhiteLabeledString(id, tag);
        return applyAll ? CL.applyAllWhiteLabeledTags(s) : s;
    }

    public static int getInteger(int id) {
        return resources().getInteger(id);
    }

    public static int getColor(int id) {
        return resources().getColor(id, null);
    }

    public static float getDimension(int id) {
        return resources().getDimension(id);
    }

    public static int getDimensionPixels(int id) {
        return resources().getDimensionPixelSize(id);
    }

    public static Drawable getDrawable(int id) {
        return resources().getDrawable(id, null);
    }

    /** the dimensions of an array resource, in pixels */
    public static float[] obtainDimensionsFromTypedArray(int arrayId) {
        TypedArray array = resources().obtainTypedArray(arrayId);
        float[] result = new float[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getDimension(i, 0);
        }
        array.recycle();
        return result;
    }
}
