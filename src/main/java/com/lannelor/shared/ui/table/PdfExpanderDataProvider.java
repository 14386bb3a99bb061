/*
 * Data holder for one expander row: a string key, a rendered Bitmap and an error message, filled
 * in by data(). The copy constructor shares the same Bitmap object. Because cleanup recycles that
 * bitmap, cleaning up either copy leaves the other holding a recycled image.
 */
package com.lannelor.shared.ui.table;

import android.graphics.Bitmap;

import com.connection.util.BaseUtils;

import ui.table.IExpanderDataProvider;

public class PdfExpanderDataProvider implements IExpanderDataProvider {

    public final String m_key;
    public Bitmap m_image;
    public String m_errorMsg;

    public PdfExpanderDataProvider(String key) {
        this.m_key = key;
    }

    public PdfExpanderDataProvider(PdfExpanderDataProvider copy) {
        this.m_key = copy.m_key;
        this.m_image = copy.m_image;
        this.m_errorMsg = copy.m_errorMsg;
    }

    @Override
    public boolean keyEquals(Object otherKey) {
        // Matching is by key only. The image and error text take no part.
        return BaseUtils.equals(otherKey, m_key);
    }

    @Override
    public void cleanup() {
        if (m_image != null) m_image.recycle();
    }

    @Override
    public String toLongString() {
        // Debug text: the key, then the bitmap's toString and the error message.
        return m_key + " img=" + m_image + " err " + m_errorMsg;
    }

    public void data(Bitmap image, String errorMsg) {
        m_image = image;
        m_errorMsg = errorMsg;
    }

    public Bitmap image() {
        return m_image;
    }

    @Override
    public String keyString() {
        return m_key;
    }
}
