package com.lorvenor.fxalerts;

import androidx.databinding.BaseObservable;

/**
 * A header row's title and whether the row is enabled, read by HeaderItemBindingImpl.
 */
public class HeaderItem extends BaseObservable {
    private final String title;
    private final boolean enabled;

    public HeaderItem(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
