/*
 * Holds integer identifiers for theme, theme-overlay and dialog style resources as compile-time
 * constants, so code can name a style by field instead of by number. The class is abstract and has
 * only static fields, so it is never instantiated, and because the values are constants they are
 * inlined into any code that reads them.
 */
package com.lannelor.shared;

public abstract class R$style {
    public static final int AppCompatAlertDialogDarkDestructive = 2132148242;
    public static final int AppCompatAlertDialogDestructive = 2132148243;
    public static final int AppCompatIconDialogDarkNoneDimming = 2132148248;
    public static final int AppCompatIconDialogNoneDimming = 2132148249;
    public static final int ChartDialog = 2132148547;
    public static final int ChartDialogDark = 2132148548;
    public static final int ThemeOverlay_Impact_BottomSheetDialog_SoftInputMode = 2132149124;
    public static final int ThemeOverlay_Impact_Inverted = 2132149132;
    public static final int ThemeOverlay_Impact_OrderEntryQuantityEditor = 2132149135;
    public static final int ThemeOverlay_Impact_ProximaNova = 2132149136;
    public static final int ThemeOverlay_Impact_ProximaSoft = 2132149137;
    public static final int ThemeOverlay_Impact_UniversNext = 2132149144;
    /**
     * Each base theme is followed by its Accessible variant; the values must match the resource
     * table they index, so they are not chosen by hand.
     */
    public static final int Theme_ImpactBase_Dark_GlobalTrader = 2132149014;
    public static final int Theme_ImpactBase_Dark_GlobalTrader_Accessible = 2132149015;
    public static final int Theme_ImpactBase_Dark_Impact = 2132149016;
    public static final int Theme_ImpactBase_Dark_Impact_Accessible = 2132149017;
    public static final int Theme_ImpactBase_Light_GlobalTrader = 2132149019;
    public static final int Theme_ImpactBase_Light_GlobalTrader_Accessible = 2132149020;
    public static final int Theme_ImpactBase_Light_HSBC = 2132149021;
    public static final int Theme_ImpactBase_Light_HSBC_Accessible = 2132149022;
    public static final int Theme_ImpactBase_Light_Impact = 2132149025;
    public static final int Theme_ImpactBase_Light_Impact_Accessible = 2132149026;
    public static final int TwsDarkTheme = 2132149271;
    public static final int TwsDarkThemeInverted = 2132149274;
    public static final int TwsLightTheme = 2132149283;
    public static final int TwsLightThemeInverted = 2132149286;
    public static final int fullscreenDialogStyleDark = 2132149769;
    public static final int windowTitleText = 2132149840;
}
