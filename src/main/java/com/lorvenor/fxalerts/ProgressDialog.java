/*
 * An AlertDialog that shows a custom progress layout and sends setMessage text to that layout's
 * own text view; touches outside do not dismiss it.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ProgressDialog extends AlertDialog {
    private TextView messageView;

    public ProgressDialog(Context context) {
        super(context);

        // The cast requires the context to be an Activity. When a parent is passed, inflate
        // attaches the layout to it and returns the parent, whose view search still finds the
        // message text view.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        ViewGroup contentView = findViewById(android.R.id.content);
        if (contentView != null && contentView.getChildCount() > 0) contentView = (ViewGroup) contentView.getChildAt(0);
        else contentView = null;
        View dialogView = inflater.inflate(R.layout.dialog_progress, contentView);

        messageView = dialogView.findViewById(R.id.progressMessageTextView);
        setView(dialogView);

        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
