/*
 * A CheckBoxPreference whose constructors all end in the same init step. First,
 * Utils.setLayoutResource picks the preference layout from the given context and attributes. Then
 * a standalone AppCompatCheckBox is built from the same attributes, given the framework checkbox
 * id, enabled, and handed out through getmCheckBox; this class never adds that checkbox to a view
 * itself.
 */
package ru.brirerio.appui.customs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CheckBox;

import ru.brirerio.utils.Utils;

public class MaterialPrefCheckBox extends CheckBoxPreference {

    private CheckBox mCheckBox;

    public MaterialPrefCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    public MaterialPrefCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialPrefCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MaterialPrefCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        Utils.setLayoutResource(context, this, attrs);
        // The attributes may be null when the one-argument constructor was used.
        mCheckBox = new AppCompatCheckBox(context, attrs);
        mCheckBox.setId(android.R.id.checkbox);
        mCheckBox.setEnabled(true);
    }

    public CheckBox getmCheckBox() {
        return mCheckBox;
    }
}
