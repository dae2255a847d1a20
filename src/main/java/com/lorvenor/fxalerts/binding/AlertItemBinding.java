/*
 * Declares the abstract binding for one alert row. It holds the row's views as public final fields
 * and keeps the bound Alert and Quote in protected fields. AlertItemBindingImpl passes the views
 * in through the constructor from its mapped bindings array. It also implements setAlert and
 * setQuote, which store into mAlert and mQuote and schedule a rebind that fills the views.
 */
package com.lorvenor.fxalerts.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorvenor.fxalerts.Alert;
import com.lorvenor.fxalerts.CustomImageView;
import com.lorvenor.fxalerts.Quote;

public abstract class AlertItemBinding extends ViewDataBinding {

    /**
     * Both may be null, and the implementation reads them again on every rebind rather than
     * keeping their values.
     */
    protected Alert mAlert;
    protected Quote mQuote;

    public final TextView askTextView;

    public final TextView bidTextView;

    public final TextView symbolText;

    public final ImageButton deleteButton;

    public final TextView labelText;

    public final TextView statusText;

    public final CustomImageView handleImageView;

    public final TextView descriptionText;

    public final TextView dateText;

    public final TextView valueText;

    public final TextView timeText;

    /**
     * _localFieldCount is the number of observable objects the base class tracks. The
     * implementation passes 2: the alert in slot 0 and the quote in slot 1.
     */
    protected AlertItemBinding(Object _bindingComponent, View _root, int _localFieldCount
       , TextView askTextView
       , TextView bidTextView
       , Space centerSpace1
       , Space centerSpace2
       , TextView symbolText
       , ImageButton deleteButton
       , TextView labelText
       , TextView statusText
       , CustomImageView handleImageView
       , TextView descriptionText
       , TextView separatorText
       , TextView dateText
       , TextView valueText
       , TextView timeText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.askTextView = askTextView;
        this.bidTextView = bidTextView;
        this.symbolText = symbolText;
        this.deleteButton = deleteButton;
        this.labelText = labelText;
        this.statusText = statusText;
        this.handleImageView = handleImageView;
        this.descriptionText = descriptionText;
        this.dateText = dateText;
        this.valueText = valueText;
        this.timeText = timeText;
    }
    public abstract void setAlert(@Nullable Alert alert);
    public abstract void setQuote(@Nullable Quote quote);
}
