/*
 * Static helpers for phone numbers, screen size, audio recording formats, preference layouts,
 * placing calls and a sync check. Phone numbers are stripped of formatting and given an alternate
 * form that swaps the +7 and 8 prefixes. Encoder and output-format names are listed by SDK level.
 * getSupportTypeFormats filters ItemsSettings.MAP_FMT to the rows whose encoder and output format
 * the running SDK level offers and returns their indices. getCodecByTypeFormat and
 * getOutFormatByTypeFormat map such an index back to its two values.
 */
package ru.brirerio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.log.Loger;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.ItemsSettings;
import ru.brirerio.settings.SettingsManager;

public class Utils {


    /**
     * Only strips formatting characters through preparePhoneNumber; no prefix is changed.
     */
    public static  String PhoneFromCsSystem(String phone) {
        String result = phone;
        result = preparePhoneNumber(result);
        return result;
    }

    /**
     * Builds "app name v.versionName (versionCode)". If the package manager or package info is
     * null, or the lookup throws, it returns the placeholder "..." and logs the error.
     */
    public static String getAppInfo(Context context)
    {
        String result = "...";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm!=null) {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi!=null) {
                    result = context.getString(R.string.app_name) + " v." + pi.versionName + " (" + pi.versionCode + ")";
                }
            }

        }
        catch(Exception e)
        {
            Loger.ToLogDebug("Error getAppInfo: "+e.getLocalizedMessage());
        }

        return result;

    }

    /**
     * Returns the cleaned number first, then at most one alternate. A leading 8 becomes +7.
     * Otherwise the first +7 becomes 8, and any text before it is dropped. So "8 (912) 345-67-89"
     * gives ["89123456789", "+79123456789"], and "+79123456789" gives ["+79123456789",
     * "89123456789"]. A number with neither prefix yields a one-element array.
     */
    public static String[] parsePhoneNumber(String sNum)
    {
        List<String> lPhone = new ArrayList<String>();

        String sTemp = preparePhoneNumber(sNum);
        lPhone.add(sTemp);

        int iTemp = sTemp.indexOf("+7");
        if (iTemp == -1)
        {
            if (sTemp.startsWith("8")) lPhone.add("+7"+sTemp.substring(1));
        }
        else
        {
            lPhone.add("8"+sTemp.substring(iTemp+2));
        }


        return lPhone.toArray(new String[lPhone.size()]);
    }

    public static String preparePhoneNumber(String sNum)
    {
        // Removes only parentheses, hyphens, underscores and spaces; a plus sign and any other
        // character stay. A null input throws NullPointerException at the first replace.
        sNum = sNum.replace("(","").replace(")","").replace("-","").replace("_","").replace(" ","");

        return sNum;
    }

    /**
     * Returns {width, height} in pixels. It starts from DisplayMetrics, then overwrites both
     * values by reflection: getRawWidth and getRawHeight on SDK 14 to 16, getRealSize on SDK 17
     * and later. An exception from a reflective call is swallowed, keeping the DisplayMetrics
     * values.
     */
    public static int[] read_size_windows(AppCompatActivity acl) {
        Display display = acl.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int windowWidth = displayMetrics.widthPixels;
        int windowHeight = displayMetrics.heightPixels;
        if(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
        {
            try
            {
                windowWidth = ((Integer) Display.class.getMethod("getRawWidth").invoke(display)).intValue();
                windowHeight = ((Integer) Display.class.getMethod("getRawHeight").invoke(display)).intValue();
            }
            catch(Exception e) {}
        }
        // includes window decorations (statusbar bar/menu bar)
        if(Build.VERSION.SDK_INT >= 17)
        {
            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                windowWidth = realSize.x;
                windowHeight = realSize.y;
            }
            catch(Exception e) {}
        }
        return new int[] {windowWidth, windowHeight};
    }

    /**
     * Maps an encoder number to a label by array position, so 3 gives "AAC" and 6 or more gives
     * "unknown: 6" and so on.
     */
    public static String getNameCodec(int codec)
    {
        String[] sArr = {"DEFAULT_SYS", "AMR_NB", "AMR_WB", "AAC", "HE_AAC", "AAC_ELD"};

        if (codec < sArr.length) return sArr[codec];
        else return "unknown: "+codec;
    }

    /**
     * Same position lookup for output formats: 6 gives "AAC_ADTS", and 7 gives "unknown: 7".
     */
    public static String getNameOutputFormat(int nof)
    {
        String[] sOF = {"DEFAULT_SYS", "THREE_GPP", "MPEG_4", "AMR_NB", "AMR_WB", "unknown: 5", "AAC_ADTS"};

        if (nof < sOF.length) return sOF[nof];
        else return "unknown: "+nof;
    }

    /**
     * Builds a comma-separated row: the given label, then each encoder name available at the
     * running SDK level, each followed by a comma. On SDK 16 with label "X" it gives
     * "X,DEFAULT_SYS,AMR_NB,AMR_WB,AAC,HE_AAC,AAC_ELD,".
     */
    public static String generateSupportCodec(String lineSep) {
        String sTemp = "";
        int os = android.os.Build.VERSION.SDK_INT;

        sTemp += lineSep + ",DEFAULT_SYS,AMR_NB,";
        if (os >= 10) {
            sTemp += "AMR_WB,AAC,";
        }
        if (os >= 16) {
            sTemp += "HE_AAC,AAC_ELD,";
        }
        if (os >= 21) {
            sTemp += "VORBIS,";
        }

        return  sTemp;
    }

    /**
     * Numeric counterpart of the String overload, using the same SDK thresholds and column order
     * with the MediaRecorder.AudioEncoder constants, so the two rows line up column for column.
     */
    public static String generateSupportCodec(int ICO) {
        String sTemp = "";
        int os = android.os.Build.VERSION.SDK_INT;

        sTemp += ICO + "," + MediaRecorder.AudioEncoder.DEFAULT+","+MediaRecorder.AudioEncoder.AMR_NB+",";
        if (os >= 10) {
            sTemp += MediaRecorder.AudioEncoder.AMR_WB+","+MediaRecorder.AudioEncoder.AAC+",";
        }
        if (os >= 16) {
            sTemp += MediaRecorder.AudioEncoder.HE_AAC+","+MediaRecorder.AudioEncoder.AAC_ELD+",";
        }
        if (os >= 21) {
            sTemp += MediaRecorder.AudioEncoder.VORBIS+",";
        }

        return  sTemp;
    }

    /**
     * Builds the output-format row the same way. THREE_GPP and MPEG_4 are always present, AMR_NB
     * and AMR_WB come from SDK 10, AAC_ADTS from 16 and WEBM from 21.
     */
    public static String generateSupportOF(String lineSep) {
        String sTemp = "";
        int os = android.os.Build.VERSION.SDK_INT;

        sTemp += lineSep + ",DEFAULT_SYS,THREE_GPP,MPEG_4,";

        if (os >= 10) {
            sTemp += "AMR_NB,AMR_WB,";
        }
        if (os >= 16) {
            sTemp += "AAC_ADTS,";
        }
        if (os >= 21) {
            sTemp += "WEBM,";
        }

        return  sTemp;
    }

    /**
     * Numeric row matching generateSupportOF(String) column for column, using the
     * MediaRecorder.OutputFormat constants.
     */
    public static String generateSupportOF(int ICO) {
        String sTemp = "";
        int os = android.os.Build.VERSION.SDK_INT;

        sTemp += ICO + "," + MediaRecorder.OutputFormat.DEFAULT+","+MediaRecorder.OutputFormat.THREE_GPP+","+MediaRecorder.OutputFormat.MPEG_4+",";

        if (os >= 10) {
            sTemp += MediaRecorder.OutputFormat.AMR_NB+","+MediaRecorder.OutputFormat.AMR_WB+",";
        }
        if (os >= 16) {
            sTemp += MediaRecorder.OutputFormat.AAC_ADTS+",";
        }
        if (os >= 21) {
            sTemp += MediaRecorder.OutputFormat.WEBM+",";
        }

        return  sTemp;
    }


    /**
     * Returns the MAP_FMT indices usable here. A row with two or more values is kept only if its
     * first value, the encoder, and its second value, the output format, each appear in the tables
     * below with a minimum level not above the running SDK level. A value missing from a table
     * rejects the row.
     */
    public static List<Integer> getSupportTypeFormats()
    {
        List<Integer> lIntSupport = new ArrayList<Integer>();
        int os = android.os.Build.VERSION.SDK_INT;

        // Each pair is {constant, lowest SDK level}; level 0 passes on any version.
        int[][] checkVerison = {
                                {MediaRecorder.AudioEncoder.DEFAULT, 0},
                                {MediaRecorder.AudioEncoder.AMR_NB, 0},
                                {MediaRecorder.AudioEncoder.AMR_WB, 10},
                                {MediaRecorder.AudioEncoder.AAC, 10},
                                {MediaRecorder.AudioEncoder.HE_AAC, 16},
                                {MediaRecorder.AudioEncoder.AAC_ELD, 16},
                                {MediaRecorder.AudioEncoder.VORBIS, 21}
                                };

        int[][] checkVerisonOF = {
                {MediaRecorder.OutputFormat.DEFAULT,      0},
                {MediaRecorder.OutputFormat.THREE_GPP,    0},
                {MediaRecorder.OutputFormat.MPEG_4,       0},
                {MediaRecorder.OutputFormat.AMR_NB,       10},
                {MediaRecorder.OutputFormat.AMR_WB,       10},
                {MediaRecorder.OutputFormat.AAC_ADTS,     16},
                {MediaRecorder.OutputFormat.WEBM,         21}
        };

        for (int i = 0 ; i<ItemsSettings.MAP_FMT.length; i++)
        {
            int[] iCollFMT = ItemsSettings.MAP_FMT[i];
            int codec = 0;
            int nof   = 0;
            boolean bGood = false;

            if (iCollFMT.length>1)
            {
                codec = iCollFMT[0];
                nof   = iCollFMT[1];
                bGood = false; // require check support codec and nof
                for (int[] j : checkVerison)
                {
                    if (j[0] == codec && os>=j[1])
                    {
                        bGood = true;
                        break;
                    }
                }
                // The output format is checked only after the encoder passes. bGood is reset
                // first, so a format miss rejects the row.
                if (bGood)
                {
                    bGood = false;
                    for (int[] j : checkVerisonOF)
                    {
                        if (j[0] == nof && os>=j[1])
                        {
                            bGood = true;
                            break;
                        }
                    }
                }
            }
            else
            {
                bGood = true; // use ONLY native formats
            }

            if (bGood) {lIntSupport.add(i);}
        }

        return lIntSupport;
    }


    /**
     * Sets md_preference_custom as the layout unless the XML declares android:layout or the styled
     * attribute at index 27 of R.styleable.Preference is true. The cast requires attrs to be an
     * XmlResourceParser, as it is for inflated XML.
     */
    public static void setLayoutResource(Context context, Preference preference, AttributeSet attrs) {
        boolean hasCustomLayout = false;
        if (attrs != null) {
            for (int ai = 0; ai < attrs.getAttributeCount(); ++ai) {
                // Only attributes in the Android namespace are checked, so a layout attribute in
                // another namespace does not count.
                String attrName = ((XmlResourceParser) attrs).getAttributeNamespace(ai);
                if (attrName.equals("http://schemas.android.com/apk/res/android")) {
                    String attrVal = attrs.getAttributeName(ai);
                    if (attrVal.equals("layout")) {
                        hasCustomLayout = true;
                        break;
                    }
                }
            }
        }

        boolean allowCustomLayout = false;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Preference, 0, 0);
            try {
                allowCustomLayout = a.getBoolean(27, false);
            } finally {
                // Recycled in finally, so the TypedArray is released even if getBoolean throws.
                a.recycle();
            }
        }

        if (!hasCustomLayout && !allowCustomLayout) {
            preference.setLayoutResource(R.layout.md_preference_custom);
        }
    }

    /**
     * Returns the first value of a MAP_FMT row. An index below 0 or at least MAP_FMT.length gives
     * 0.
     */
    public static int getCodecByTypeFormat(int TypeFormat)
    {
        int codec = 0;
        if ((TypeFormat>=0) && (TypeFormat < ItemsSettings.MAP_FMT.length))
        {
            codec = ItemsSettings.MAP_FMT[TypeFormat][0];
        }
        return codec;
    }

    /**
     * Returns the second value of a row. It gives 0 for an out-of-range index or a row with only
     * one value, which getSupportTypeFormats keeps without checks.
     */
    public static int getOutFormatByTypeFormat(int TypeFormat)
    {
        int nof = 0;
        if ((TypeFormat>=0) && (TypeFormat < ItemsSettings.MAP_FMT.length) && (ItemsSettings.MAP_FMT[TypeFormat].length>1))
        {
            nof = ItemsSettings.MAP_FMT[TypeFormat][1];
        }
        return nof;
    }

    public enum ModeWorkStorage {
        OnlyRead,
        WriteAndRead
    }

    /**
     * Starts ACTION_CALL for a tel: URI built from sPhone; setFlags replaces any flags already on
     * the intent. It returns false and logs if startActivity throws, as it does when no activity
     * handles the intent or the call permission is missing.
     */
    public static boolean MakeCall(Context ctx, String sPhone, int flags )
    {
        boolean bCall = true;

        Intent callIntent = null;

        try
        {
            callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.fromParts("tel", sPhone, null));
            callIntent.setFlags(flags);
            ctx.startActivity(callIntent);
        }
        catch (Exception ex)
        {
            bCall = false;
            Loger.ToLogDebug("Error MakeCall: "+ex.getLocalizedMessage());
        }

        return bCall;
    }

    /**
     * True only on SDK 21 or later with TYPE_NETWORK_BACKGROUND_SYNC above 0; an unset value reads
     * as 0 and gives false.
     */
    public static boolean NeedJobTask(Context ctx)
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SettingsManager sm = SettingsManager.getInstance(ctx);
            result = (sm.GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0) > 0);
        }

        return result;
    }
}
