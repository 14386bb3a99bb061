/*
 * Holds generated Android styleable arrays, each listing the attribute resource ids that one
 * styled element reads. DrawerLayout_elevation is a position inside DrawerLayout rather than a
 * resource id. The static block fills every array once at class load. Index constants and array
 * order must stay matched, since attribute values are looked up by position.
 */
package androidx.drawerlayout;

public abstract class R$styleable
{
 /**
  * These final arrays have no initializer here and are assigned exactly once in the static block.
  */
 public static final int ColorStateListItem[];
 public static final int DrawerLayout[];
 /**
  * Index 0 points at the single entry of the DrawerLayout array.
  */
 public static final int DrawerLayout_elevation = 0;
 public static final int FontFamily[];
 public static final int FontFamilyFont[];
 public static final int GradientColor[];
 public static final int GradientColorItem[];

 
 static
 {
  // Each array is built in a local and then assigned to its field, so the entry order is
  // preserved.
  int colorStateListItemAttrs[] = new int[5];
  colorStateListItemAttrs[0] = 16843173;
  colorStateListItemAttrs[1] = 16843551;
  colorStateListItemAttrs[2] = 16844359;
  colorStateListItemAttrs[3] = 2130968636;
  colorStateListItemAttrs[4] = 2130969553;
  ColorStateListItem = colorStateListItemAttrs;
  int drawerLayoutAttrs[] = new int[1];
  drawerLayoutAttrs[0] = 2130969151;
  DrawerLayout = drawerLayoutAttrs;
  int fontFamilyAttrs[] = new int[7];
  fontFamilyAttrs[0] = 2130969284;
  fontFamilyAttrs[1] = 2130969285;
  fontFamilyAttrs[2] = 2130969286;
  fontFamilyAttrs[3] = 2130969287;
  fontFamilyAttrs[4] = 2130969288;
  fontFamilyAttrs[5] = 2130969289;
  fontFamilyAttrs[6] = 2130969290;
  FontFamily = fontFamilyAttrs;
  int fontFamilyFontAttrs[] = new int[10];
  fontFamilyFontAttrs[0] = 16844082;
  fontFamilyFontAttrs[1] = 16844083;
  fontFamilyFontAttrs[2] = 16844095;
  fontFamilyFontAttrs[3] = 16844143;
  fontFamilyFontAttrs[4] = 16844144;
  fontFamilyFontAttrs[5] = 2130969282;
  fontFamilyFontAttrs[6] = 2130969291;
  fontFamilyFontAttrs[7] = 2130969292;
  fontFamilyFontAttrs[8] = 2130969293;
  fontFamilyFontAttrs[9] = 2130970310;
  FontFamilyFont = fontFamilyFontAttrs;
  int gradientColorAttrs[] = new int[12];
  gradientColorAttrs[0] = 16843165;
  gradientColorAttrs[1] = 16843166;
  gradientColorAttrs[2] = 16843169;
  gradientColorAttrs[3] = 16843170;
  gradientColorAttrs[4] = 16843171;
  gradientColorAttrs[5] = 16843172;
  gradientColorAttrs[6] = 16843265;
  gradientColorAttrs[7] = 16843275;
  gradientColorAttrs[8] = 16844048;
  gradientColorAttrs[9] = 16844049;
  gradientColorAttrs[10] = 16844050;
  gradientColorAttrs[11] = 16844051;
  GradientColor = gradientColorAttrs;
  int gradientColorItemAttrs[] = new int[2];
  // Ids may repeat across arrays; this entry matches the first entry of ColorStateListItem.
  gradientColorItemAttrs[0] = 16843173;
  gradientColorItemAttrs[1] = 16844052;
  GradientColorItem = gradientColorItemAttrs;
 }
}
