/*
 * Base activity that keeps app-wide appearance settings in static fields: a color palette array
 * resource, a light or dark choice, and two font sets. onCreate picks one of four themes from the
 * palette and the light or dark choice, and applies it before super.onCreate. Settings therefore
 * take effect only for activities created after they are set. Static helpers read palette colors
 * by index and fonts by text style.
 */
package ru.brirerio.appui;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.brirerio.app.AppMb;
import ru.brirerio.rmt.call.R;

public class w_base extends AppCompatActivity {

    /**
     * Holds an array resource id. The default sky palette also selects the Sky variants of the
     * themes.
     */
    private static int colorTheme = R.array.sky;
    private static TypeColorTheme typeColorTheme = TypeColorTheme.White;
    /**
     * Both font arrays stay null until their Init method runs. They are indexed by
     * TypeTextStyle.getInt, so italic needs at least three entries.
     */
    private static Typeface[]     MainFonts;
    private static Typeface[]     CardFonts;

    public static int getColorFromIndex(int aIdxColor) {
        // Loads the typed array from the application resources on each call and returns 0 when the
        // index holds no color. It recycles the array, so no handle is kept.
        TypedArray colors = AppMb.getInstance().getResources().obtainTypedArray(colorTheme);
        int color = colors.getColor(aIdxColor, 0);
        colors.recycle();
        return color;
    }

    public static TypeColorTheme getTypeColorTheme() {
        return typeColorTheme;
    }
    public static void setTypeColorTheme(TypeColorTheme typeColorTheme) {
        w_base.typeColorTheme = typeColorTheme;
    }
    public static void setColorTheme(int aColorTheme) {
        colorTheme = aColorTheme;
    }
    public static     int  getColorTheme() {
        return colorTheme;
    }
    public static     int  getPrimaryColor(){
        // The primary color is the palette entry at index 2.
        return getColorFromIndex(2);
    }
    public static void InitMainFonts(Typeface[] aMainFonts){
        MainFonts = aMainFonts;
    }
    public static void InitCardFonts(Typeface[] aCardFonts){
        CardFonts = aCardFonts;
    }
    public static Typeface getCardTextStyle(TypeTextStyle aTypeTextStyle) {
        return CardFonts[TypeTextStyle.getInt(aTypeTextStyle)];
    }
    public static Typeface getMainTextStyle(TypeTextStyle aTypeTextStyle) {
        return MainFonts[TypeTextStyle.getInt(aTypeTextStyle)];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views the activity creates use
        // it.
        setTheme(getCurrentTheme());
        super.onCreate(savedInstanceState);
    }

    /**
     * For example, the sky palette with Black gives AppThemeDarkSky, and any other palette with
     * White gives AppThemeLight.
     */
    public int getCurrentTheme() {
        if (getColorTheme() != R.array.sky) {
            if (getTypeColorTheme() == TypeColorTheme.Black) {
                return R.style.AppThemeDark;
            } else {
                return R.style.AppThemeLight;
            }
        } else {
            if (getTypeColorTheme() == TypeColorTheme.Black) {
                return R.style.AppThemeDarkSky;
            } else {
                return R.style.AppThemeLightSky;
            }
        }
    }

    //тип цветовой гаммы
    public enum TypeColorTheme {
        White,
        Black;
        /**
         * Maps White to 1 and Black to 0; getMode inverts this and turns any other int into Black.
         */
        public static int getInt(TypeColorTheme aMode){
            switch(aMode){
                case White:
                    return 1;
                case Black:
                    return 0;
            }
            return 0;
        }
        public static TypeColorTheme getMode(int aMode){
            switch(aMode){
                case 1:
                    return TypeColorTheme.White;
                case 0:
                    return TypeColorTheme.Black;
            }
            return Black;
        }
    }

    public enum TypeTextStyle {
        normal,
        bold,
        italic;
        /**
         * The ints 0, 1 and 2 are the indices into the font arrays; getMode maps any other int to
         * normal.
         */
        public static int getInt(TypeTextStyle aMode){
            switch(aMode){
                case bold:
                    return 1;
                case italic:
                    return 2;
            }
            return 0;
        }
        public static TypeTextStyle getMode(int aMode){
            switch(aMode){
                case 1:
                    return TypeTextStyle.bold;
                case 2:
                    return TypeTextStyle.italic;
            }
            return normal;
        }
    }

}
