/*
 * Holds compressed front and back check images and decodes them on demand into bitmaps sized to
 * the full or half screen width. Each of the four results is cached. The width is taken in
 * onAttach, and a change of width drops the cached bitmaps. onDetach resets the width to -1, so
 * the getters return null while detached. setCheckFront and setCheckBack replace one side's bytes
 * and drop that side's cache. onDestroy drops everything.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import com.lannelor.shared.util.BaseUIUtil;

public class ImageFragment extends Fragment
{
    @Nullable
    private byte[] m_frontCompressed;
    @Nullable
    private byte[] m_backCompressed;
    /**
     * -1 means no known width; any getter then returns null, because its width is not positive.
     */
    private int m_screenWidth = -1;

    @Nullable
    private Bitmap m_frontDecodedFullScreen;
    @Nullable
    private Bitmap m_backDecodedFullScreen;
    @Nullable
    private Bitmap m_frontDecodedHalfScreen;
    @Nullable
    private Bitmap m_backDecodedHalfScreen;

    @UiThread
    @CallSuper
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // On reattach after onDetach, the stored -1 never matches, so the cache is always cleared.
        // A width change, say 1080 to 2340, also clears it; the same width keeps the bitmaps.
        if (metrics.widthPixels != m_screenWidth)
        {
            clearBitmaps();

            m_screenWidth = metrics.widthPixels;
        }
    }

    @UiThread
    @Override
    public void onDestroy()
    {
        m_frontCompressed = null;
        m_backCompressed = null;

        clearBitmaps();

        super.onDestroy();
    }

    @UiThread
    @CallSuper
    @Override
    public void onDetach()
    {
        // Marks the width unknown, so the next onAttach treats any width as new and drops the
        // stale cache.
        m_screenWidth = -1;

        super.onDetach();
    }

    // Returns the cached bitmap, decoding it for the given width if not cached yet; null when no width is known
    @Nullable
    private Bitmap getBitmap(@Nullable byte[] compressed, @Nullable Bitmap decode, int screenWidth)
    {
        Bitmap bitmap;

        // Half width uses integer division: 1080 gives 540, while the detached value -1 gives 0,
        // so half-screen getters also return null.
        if (screenWidth > 0)
        {
            bitmap = decode;

            // A cached bitmap is returned as is; decoding happens only when nothing is cached and
            // bytes exist.
            if (bitmap == null && compressed != null)
                bitmap = BaseUIUtil.decodeImageFromByteArrayForSize(compressed, screenWidth, 0);
        }
        else
        {
            bitmap = null;
        }

        return bitmap;
    }

    @Nullable
    public Bitmap getFrontFullScreen()
    {
        // Storing the result back means the decode runs once per width until the cache is cleared.
        m_frontDecodedFullScreen = getBitmap(m_frontCompressed, m_frontDecodedFullScreen, m_screenWidth);

        return m_frontDecodedFullScreen;
    }

    @Nullable
    public Bitmap getBackFullScreen()
    {
        m_backDecodedFullScreen = getBitmap(m_backCompressed, m_backDecodedFullScreen, m_screenWidth);

        return m_backDecodedFullScreen;
    }

    @Nullable
    public Bitmap getFrontHalfScreen()
    {
        m_frontDecodedHalfScreen = getBitmap(m_frontCompressed, m_frontDecodedHalfScreen, m_screenWidth / 2);

        return m_frontDecodedHalfScreen;
    }

    @Nullable
    public Bitmap getBackHalfScreen()
    {
        m_backDecodedHalfScreen = getBitmap(m_backCompressed, m_backDecodedHalfScreen, m_screenWidth / 2);

        return m_backDecodedHalfScreen;
    }

    private void clearBitmaps()
    {
        m_frontDecodedFullScreen = null;
        m_backDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
        m_backDecodedHalfScreen = null;
    }

    @Nullable
    public byte[] getBackCompressed()
    {
        return m_backCompressed;
    }

    @Nullable
    public byte[] getFrontCompressed()
    {
        return m_frontCompressed;
    }

    public void setCheckBack(@Nullable byte[] back)
    {
        m_backCompressed = back;

        // Both cached sizes for this side are dropped, so the next getter decodes the new bytes.
        m_backDecodedFullScreen = null;
        m_backDecodedHalfScreen = null;
    }

    public void setCheckFront(@Nullable byte[] front)
    {
        m_frontCompressed = front;

        m_frontDecodedFullScreen = null;
        m_frontDecodedHalfScreen = null;
    }
}
