/*
 * Declares the abstract binding for a header row. It exposes the title TextView and holds the
 * bound HeaderItem in mItem, which setItem assigns and each rebind reads.
 */
package com.lorvenor.fxalerts.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorvenor.fxalerts.HeaderItem;

public abstract class HeaderItemBinding extends ViewDataBinding {

    protected HeaderItem mItem;

    public final TextView titleText;

    protected HeaderItemBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView titleText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
    }
    public abstract void setItem(@Nullable HeaderItem item);
}
