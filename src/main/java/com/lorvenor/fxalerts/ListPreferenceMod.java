/*
 * Keeps a list preference's value in AppPreferences instead of the framework's own storage. Each
 * constructor seeds the default from the stored value, and the two persistence overrides send
 * reads and writes to the same key.
 */
package com.lorvenor.fxalerts;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceMod extends ListPreference {

    private Context context;

    public ListPreferenceMod(Context context) {
        super(context);
        setupDefault(context);
    }

    public ListPreferenceMod(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDefault(context);
    }

    public ListPreferenceMod(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDefault(context);
    }

    public ListPreferenceMod(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDefault(context);
    }

    /**
     * Shared by all four constructors and run after super, so getKey() already holds any key read
     * from the XML attributes.
     */
    private void setupDefault(Context context)
    {
        this.context = context;
        // get default value from preference
        String defaultStringValue = AppPreferences.getInstance().getString(context, getKey());
        setDefaultValue(defaultStringValue);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue)
    {
        // The framework's fallback defaultReturnValue is ignored, so the stored value is always
        // what the list shows.
        return AppPreferences.getInstance().getString(context, getKey());
    }

    @Override
    protected boolean persistString(String value)
    {
        AppPreferences.getInstance().putString(context, getKey(), value);
        // Returning true tells the framework the write succeeded, whatever putString did.
        return true;
    }
}
