/*
 * Turns a layout id and its root view into a binding for the one bound layout, and a layout tag
 * back into that layout id. Every other layout gets null or 0, and the library's base-adapters
 * mapper is listed as a dependency.
 */
package com.lorvenor.fxalerts;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorvenor.fxalerts.binding.AlertItemBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's binding mapper, as the data-binding compiler would generate it: the alert row (tag
 * layout/alert_row_0) binds to AlertItemBindingImpl.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.alert_row) {
            if ("layout/alert_row_0".equals(view.getTag())) {
                return new AlertItemBindingImpl(component, view);
            }
            // A view inflated from alert_row with any other tag throws instead of getting a
            // binding.
            throw new IllegalArgumentException("The tag for alert_row is invalid. Received: " + view.getTag());
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No multi-root layout is bound, so this always returns null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/alert_row_0".equals(tag) ? R.layout.alert_row : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // No binding property names are mapped, so every id gives null.
        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
