/*
 * A plain Preference that only changes its layout: each of the four constructors passes the
 * context and attributes to Utils.setLayoutResource right after the superclass is set up, with
 * null attributes in the one-argument form. Nothing else about the preference's behaviour is
 * changed.
 */
package ru.brirerio.appui.customs;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import ru.brirerio.utils.Utils;

public class MaterialPrefScreen extends Preference {
    public MaterialPrefScreen(Context context) {
        super(context);
        init(context, null);
    }

    public MaterialPrefScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialPrefScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MaterialPrefScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Utils.setLayoutResource(context, this, attrs);
    }
}
