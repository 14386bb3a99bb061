/*
 * Packs and unpacks colors as int values, in 0xRRGGBB form or, when CoreSettings.s_colorAlphaMode
 * is on, in 0xAARRGGBB form with opaque alpha. The constants are computed once at class load from
 * that setting. An instance holds one color's channels for brighter, which lightens a color, and
 * parseColor turns hex text into the same int form.
 */
package amc.util;

import utils.CoreSettings;

public class TwsColor{

    public int r = 0;
    public int g = 0;
    public int b = 0;
    public int a = 255;

    public static TwsColor s_instance;

    /**
     * Read once at class load, so every constant below follows the setting as it was at that
     * moment.
     */
    public static final boolean A_MODE = CoreSettings.s_colorAlphaMode;
    public static final int TRANSPARENT = getColorFromARGB( 0, 0, 0, 0 );
    public static final int WHITE = getColorFromRGB( 255, 255, 255 );
    public static final int RED = getColorFromRGB( 255, 0, 0 );
    public static final int GREEN = getColorFromRGB( 0, 255, 0 );
    public static final int BLUE = getColorFromRGB( 0, 0, 255 );
    /**
     * Without alpha mode black is plain 0; with it, black is 0xFF000000.
     */
    public static final int BLACK = A_MODE ? getARGBColor( 255, 0 ) : 0;
    public static final int CHERRY = getColorFromRGB( 0x99, 0x00, 0x1a );
    public static final int GRAY = A_MODE ? getARGBColor( 255, 8421504 ) : 8421504;
    public static final int LIGHT_GRAY = getColorFromRGB( 0xe8, 0xe8, 0xe8 );
    public static final int MED_GRAY = A_MODE ? getARGBColor( 255, 11776947 ) : 11776947;
    public static final int YELLOW = A_MODE ? getARGBColor( 255, 16776960 ) : 16776960;
    public static final int DARKBLUE = A_MODE ? getARGBColor( 255, 139 ) : 139;
    public static final int DARKGRAY = A_MODE ? getARGBColor( 255, 4210752 ) : 4210752;
    public static final int ORANGE = getColorFromRGB( 0xff, 0x71, 0x00 );

    public static final int LOGIN_DUMMY_GRADIENT_START = A_MODE ? getARGBColor( 255, 6727406 ) : -10049810;
    public static final int LOGIN_DUMMY_GRADIENT_END = A_MODE ? getARGBColor( 255, 14806525 ) : -1970691;
    public static final int LOGIN_DUMMY_GRADIENT_START_PROBLAB = A_MODE ? getARGBColor( 255, 0 ) : -16777216;
    public static final int LOGIN_DUMMY_GRADIENT_END_PROBLAB = A_MODE ? getARGBColor( 255, 3223857 ) :	-13553359;

    public TwsColor() {
    }

    public TwsColor( final int rgb ) {
        if( A_MODE ) {
            // Alpha is read only in alpha mode; otherwise a keeps its default of 255.
            a = ( rgb >> 24 ) & 255;
        }
        r = ( rgb >> 16 ) & 255;
        g = ( rgb >> 8 ) & 255;
        b = rgb & 255;
    }

    public static void initInstance() {
        s_instance = new TwsColor();
    }

    // Parse a color value (string hexvalue) to decimal
    public static int parseColor( final String colorValueHex ) {
        // A leading '#' is optional; e.g. "#ff7100" and "ff7100" both give 0xff7100, with opaque
        // alpha added in alpha mode. Non-hex text makes Integer.parseInt throw
        // NumberFormatException.
        final String cleanColorValueHex = colorValueHex.startsWith( "#" )? colorValueHex.substring( 1 ) : colorValueHex;
        final int color = Integer.parseInt( cleanColorValueHex, 16);
        return A_MODE ? getARGBColor( 255, color ) : color;
    }

    public static int getColorFromRGB( final int red, final int green, final int blue ) {
        return getColorFromRGB( red, green, blue, A_MODE );
    }

    public static int getColorFromRGB( final int red, final int green, final int blue, final boolean a ) {
        // With the alpha flag the top byte is set to 0xFF, making the int negative; e.g. (255, 0,
        // 0) gives 0xFFFF0000.
        return a ? ( ( red << 16 ) | ( green << 8 ) | blue ) | 0xFF000000 : ( red << 16 ) | ( green << 8 ) | blue;
    }
    
    public static int getColorFromARGB( int a, int r, int g, int b ) {
    	return (a << 24) | (getColorFromRGB( r, g, b, false ));
    }

    /**
     * Works on a new instance built from the value, so no shared state changes.
     */
    public static int brighter( final int colorValue, double multi ) {
        return new TwsColor( colorValue ).brighter( multi );
    }

    public int brighter( double multi ) {
        // Adds the same amount to each channel, derived from the brightest one; e.g. r=100, g=50,
        // b=0 with multi 0.5 adds 50, giving 150, 100, 50. Pure black uses 255 as its base so it
        // can still brighten. This changes the instance's own channels.
        double max = Math.max( b, Math.max( r, g ) );
        if( max == 0 ) {
            max = 255.0;
        }

        final int t = (int) (max * multi);
        // Each channel is clipped at 255.
        r = Math.min( r + t, 255 );
        g = Math.min( g + t, 255 );
        b = Math.min( b + t, 255 );

        if( A_MODE ) {
            return getColorFromARGB( a, r, g, b );
        }
        else {
            return getColorFromRGB( r, g, b );
        }
    }

    public static int getARGBColor( final int a, final int rgb ) {
        // Keeps the low 24 bits of rgb and puts a in the top byte.
        return a << 24 | rgb & 0xFFFFFF;
    }

    public static int invertColor( int colorValue ){
        // Subtracts the value from 0xFFFFFF and forces full alpha; e.g. 0x102030 gives 0xFFEFDFCF.
        return 0xFF000000 | (0xFFFFFF - colorValue );
    }

}
