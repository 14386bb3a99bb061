/*
 * Builds the card image once in onCreate by clipping the decoded card drawable to a rounded
 * rectangle, and keeps it in m_original. The locked variant and both thumbnails are made from that
 * image on the first call to their getters and then cached. Asking for the locked thumbnail
 * therefore also creates the full-size locked image. onDestroy recycles every bitmap that was
 * built, so bitmaps returned by the getters must not be used after it.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.TwsThemeUtils;

/**
 * Fragment holding and "rendering" images to display them into the card images
 */
public class BitmapFragment extends Fragment {

    private Bitmap m_original;
    private Bitmap m_disabled;
    private Bitmap m_originalThumb;
    private Bitmap m_disabledThumb;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap cardImage = BitmapFactory.decodeResource( getResources(), R.drawable.debitcard_ibkey, options );
        m_original = Bitmap.createBitmap( cardImage.getWidth(), cardImage.getHeight(), Bitmap.Config.ARGB_8888 );
        final Canvas canvas = new Canvas( m_original );
        final Paint paint = new Paint();
        // Only the mask's alpha matters here. SRC_IN later keeps the card pixels only where this
        // shape was drawn, and those pixels keep the card's own colors, so the blue never shows.
        paint.setColor( 0xff0000ff );// blue rounded-rect mask
        paint.setAntiAlias( true );
        final RectF rectF = new RectF( 0, 0,
                m_original.getWidth(), m_original.getHeight() );
        float r = getRadius( cardImage.getWidth() );
        canvas.drawRoundRect( rectF, r, r, paint );
        paint.setAntiAlias( false );
        paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
        canvas.drawBitmap( cardImage, 0, 0, paint );
        // The decoded drawable is no longer needed once it has been drawn into m_original.
        cardImage.recycle();
    }

    @Override
    public void onDestroy() {
        m_original.recycle();
        // The other bitmaps are created lazily, so each one is recycled only if it exists.
        if( m_disabled != null )
            m_disabled.recycle();
        if( m_originalThumb != null )
            m_originalThumb.recycle();
        if( m_disabledThumb != null )
            m_disabledThumb.recycle();

        super.onDestroy();
    }

    private float getRadius( float width ) {
        Resources resources = getResources();
        float cardWidth = resources.getDimension( R.dimen.ibkey_card_width );
        float cardRadius = resources.getDimension( R.dimen.ibkey_card_radius );
        // Scales the design radius to the decoded width. For example, a radius of 12 on a 300-wide
        // design with a 600-pixel bitmap gives a radius of 24.
        return cardRadius / cardWidth * width;
    }

    private Bitmap createDisabled( Bitmap original ) {
        if( original == null )
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap disabledLayer = BitmapFactory.decodeResource( getResources(), R.drawable.debitcard_lock, options );
        // Drawing on a copy leaves m_original unchanged for the enabled card.
        Bitmap mutableOriginal = original.copy( original.getConfig(), true );
        Canvas canvas = new Canvas( mutableOriginal );
        Paint paint = new Paint();
        if( TwsThemeUtils.isDarkTheme( getContext() ) ) {
            // SRC_ATOP tints only the pixels the card already covers, so the transparent corners
            // stay clear. In the dark theme the lock icon is also turned solid white.
            canvas.drawColor( Color.argb( 140, 36, 36, 36 ), PorterDuff.Mode.SRC_ATOP );
            paint.setColorFilter( new PorterDuffColorFilter( 0xFFFFFFFF, PorterDuff.Mode.SRC_IN ) );
        }
        else {
            canvas.drawColor( Color.argb( 135, 255, 255, 255 ), PorterDuff.Mode.SRC_ATOP );
        }
        // The lock is drawn at 105 of 255 opacity.
        paint.setAlpha( 105 );
        // Centers the lock. For example, a 600-wide card and a 100-wide lock give a left offset of
        // 250.
        float left = ( mutableOriginal.getWidth() - disabledLayer.getWidth() ) / 2f;
        float top = ( mutableOriginal.getHeight() - disabledLayer.getHeight() ) / 2f;
        canvas.drawBitmap( disabledLayer, left, top, paint );
        disabledLayer.recycle();
        return mutableOriginal;
    }

    private Bitmap createThumb( Bitmap source ) {
        if( source == null )
            return null;
        Resources resources = getResources();
        int width = resources.getDimensionPixelSize( R.dimen.ibkey_card_small_width );
        // Keeps the aspect ratio and rounds to the nearest pixel. For example, a width of 150 from
        // a 600 by 378 source gives 94.5, which rounds to 95.
        int height = (int)( width / (double) source.getWidth() * source.getHeight() + 0.5 );
        return Bitmap.createScaledBitmap( source, width, height, true );
    }

    public Bitmap getCardThumbnailEnabled() {
        // A null result is not cached, so a later call tries again.
        if( m_originalThumb == null )
           m_originalThumb = createThumb( m_original );
        return m_originalThumb;
    }

    public Bitmap getCardDisabled() {
        if( m_disabled == null )
           m_disabled = createDisabled( m_original );
        return m_disabled;
    }

    public Bitmap getCardThumbnailDisabled() {
        if( m_disabledThumb == null )
            m_disabledThumb = createThumb( getCardDisabled() );
        return m_disabledThumb;
    }

    public Bitmap getCardEnabled() {
        return m_original;
    }
}
