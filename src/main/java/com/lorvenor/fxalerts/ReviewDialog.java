/*
 * Asks the user to rate the app with three buttons, each of which logs its own analytics event,
 * calls the matching ReviewListener method and then dismisses the dialog. Touches outside do not
 * close it.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class ReviewDialog extends AlertDialog {
    public interface ReviewListener{
        void onRemindLater();
        void onRateNow();
        void onNoThanks();
    }
    public ReviewDialog(final Context context, final ReviewListener listener){
        super(context);

        // The context must be an Activity for this cast. With a parent found, inflate attaches the
        // layout to it and returns the parent, and the button lookups below still find the buttons
        // inside.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        ViewGroup contentView = findViewById(android.R.id.content);
        if (contentView != null && contentView.getChildCount() > 0) contentView = (ViewGroup) contentView.getChildAt(0);
        else contentView = null;
        View dialogView = inflater.inflate(R.layout.dialog_review, contentView);

        setView(dialogView);

        Button rateItNowButton = dialogView.findViewById(R.id.rateItNowButton);
        Button remindMeLatterButton = dialogView.findViewById(R.id.remindMeLatterButton);
        Button noThanksButton = dialogView.findViewById(R.id.noThanksButton);

        // The listener is called directly on each click, so a non-null listener is required.
        rateItNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().logEvent("rate_it_now_pressed",null);
                listener.onRateNow();
                dismiss();
            }
        });

        remindMeLatterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().logEvent("remind_me_latter_pressed",null);
                listener.onRemindLater();
                dismiss();
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().logEvent("no_thanks_pressed",null);
                listener.onNoThanks();
                dismiss();
            }
        });

        setCanceledOnTouchOutside(false);

        // Logged when the dialog is built, whether or not show is ever called.
        AnalyticsHelper.getInstance().logEvent("review_dialog_shown",null);
    }
}
