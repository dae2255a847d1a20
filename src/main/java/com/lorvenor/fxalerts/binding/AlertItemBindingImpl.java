/*
 * Binds an Alert and a Quote to the views of one alert row, rewriting only the views whose inputs
 * changed. Setters and property-change callbacks OR bits into mDirtyFlags and request a rebind.
 * executeBindings then takes and clears those bits under the object's lock, calls only the getters
 * whose masks are dirty, derives visibilities from isEditMode() and the trigger date, and writes
 * each view only when its mask matches. invalidateAll sets the one bit that every view mask
 * contains, and the constructor calls it so the first pass fills every view.
 */
package com.lorvenor.fxalerts.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lorvenor.fxalerts.Alert;
import com.lorvenor.fxalerts.CustomImageView;
import com.lorvenor.fxalerts.R;
import com.lorvenor.fxalerts.Quote;

import java.util.Date;

public class AlertItemBindingImpl extends AlertItemBinding {

    /**
     * No layouts are included. The three views that have ids but no binding expressions get fixed
     * slots 14 to 16 in the bindings array, while the other slots are found through their view
     * tags.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.centerSpace1, 14);
        sViewsWithIds.put(R.id.quoteSeparatorTextView, 15);
        sViewsWithIds.put(R.id.centerSpace2, 16);
    }
    /**
     * Bits 0x1 to 0x800 mark the alert or one of its properties, 0x2 marks the quote, 0x1000 and
     * 0x2000 mark quote properties, and 0x4000 marks a full refresh. Higher bits are only ever set
     * on the local copy inside executeBindings. The initial -1 is replaced by invalidateAll in the
     * constructor.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    private final View mboundView1;
    @NonNull
    private final TextView mboundView5;

    public AlertItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 17 slots hold index 0 for the root, 1 to 13 for the tagged views, and 14 to 16 for
        // the id-only views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }

    private AlertItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The count 2 matches the two registrations used below: slot 0 for the alert and slot 1
        // for the quote.
        super(bindingComponent, root, 2
            , (TextView) bindings[8]
            , (TextView) bindings[7]
            , (Space) bindings[14]
            , (Space) bindings[16]
            , (TextView) bindings[10]
            , (ImageButton) bindings[2]
            , (TextView) bindings[12]
            , (TextView) bindings[6]
            , (CustomImageView) bindings[13]
            , (TextView) bindings[4]
            , (TextView) bindings[15]
            , (TextView) bindings[9]
            , (TextView) bindings[3]
            , (TextView) bindings[11]
            );
        // Tags are cleared once mapping has used them. setRootTag stores this binding on the root
        // so it can be looked up from the view.
        this.askTextView.setTag(null);
        this.bidTextView.setTag(null);
        this.symbolText.setTag(null);
        this.deleteButton.setTag(null);
        this.labelText.setTag(null);
        this.statusText.setTag(null);
        this.handleImageView.setTag(null);
        this.descriptionText.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (View) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.dateText.setTag(null);
        this.valueText.setTag(null);
        this.timeText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Assigns rather than ORs, so any pending bits are dropped. 0x4000 is part of every view mask
     * in executeBindings, so the next pass rewrites all views.
     */
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeAlert((Alert) object, fieldId);
            case 1 :
                return onChangeQuote((Quote) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 means the whole alert changed and sets 0x1, which every alert mask includes. Each
     * other property sets one bit that reaches only its own views. For example, property 6 sets
     * 0x4, which among the view masks only 0x4005 and 0x400d contain, and property 16 sets 0x8,
     * used by the date mask 0x4009 and by 0x400d.
     */
    private boolean onChangeAlert(Alert Alert, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 15) {
            synchronized(this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 5) {
            synchronized(this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }
    /**
     * 0x2 marks the whole quote, 0x1000 property 2 and 0x2000 property 1. Property 2 reaches only
     * bidTextView (mask 0x5002), and property 1 only askTextView (mask 0x6002).
     */
    private boolean onChangeQuote(Quote Quote, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 11 is the alert variable and 12 the quote, as setAlert and setQuote announce them.
        if (variableId == 11) {
            setAlert((Alert) variable);
        } else if (variableId == 12) {
            setQuote((Quote) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setAlert(@Nullable Alert Alert) {
        updateRegistration(0, Alert);
        this.mAlert = Alert;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    @Override
    public void setQuote(@Nullable Quote Quote) {
        updateRegistration(1, Quote);
        this.mQuote = Quote;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Alert mAlert = this.mAlert;
        Quote mQuote = this.mQuote;
        // dateAbsent starts true so that a null alert counts as having no date. The int defaults
        // are 0, which equals View.VISIBLE.
        boolean dateAbsent = true;
        String alertDescription = null;
        String alertTime = null;
        boolean removeVisible = false;
        Date alertDate = null;
        int removeVisibility = 0;
        boolean rootClickable = false;
        String alertValue = null;
        String alertStatus = null;
        String alertSubtitle = null;
        String alertLabel = null;
        String alertSymbol = null;
        String alertDateText = null;
        int dateVisibility = 0;
        boolean quotePresent = false;
        int labelDateVisibility = 0;
        int labelVisibility = 0;
        int statusVisibility = 0;

        // 0x4ffd holds every alert bit and the refresh bit but none of the quote bits, so a
        // quote-only change skips all alert getters.
        if ((dirtyFlags & 0x4ffdL) != 0) {
            // Each getter runs only when its view's mask is dirty. With a null alert the value
            // stays null, and the view's text is cleared.
            if ((dirtyFlags & 0x4021L) != 0 && mAlert != null) {
                alertDescription = mAlert.getDescription();
            }
            if ((dirtyFlags & 0x4401L) != 0 && mAlert != null) {
                alertTime = mAlert.getElapsedText();
            }
            // The result of isEditMode() drives the visibility of the remove button and icon, the root's
            // clickability, and whether label and status are hidden.
            if ((dirtyFlags & 0x400dL) != 0) {
                if (mAlert != null) {
                    removeVisible = mAlert.isEditMode();
                }
                if ((dirtyFlags & 0x4005L) != 0) {
                    dirtyFlags |= removeVisible ? 0x10000L : 0x8000L;
                }
                if ((dirtyFlags & 0x400dL) != 0) {
                    if (removeVisible) {
                        dirtyFlags |= 0x400000L | 0x1000000L;
                    } else {
                        // Only this branch sets 0x200000 and 0x800000, so the date block below
                        // runs only when isEditMode() returned false.
                        dirtyFlags |= 0x200000L | 0x800000L;
                    }
                }
                // Example: isEditMode() true makes deleteButton and handleImageView VISIBLE and
                // the root non-clickable; false makes them GONE and the root clickable.
                if ((dirtyFlags & 0x4005L) != 0) {
                    removeVisibility = removeVisible ? View.VISIBLE : View.GONE;
                    rootClickable = !removeVisible;
                }
            }
            if ((dirtyFlags & 0x4011L) != 0 && mAlert != null) {
                alertValue = mAlert.getValue();
            }
            if ((dirtyFlags & 0x4081L) != 0 && mAlert != null) {
                alertStatus = mAlert.getStatus();
            }
            if ((dirtyFlags & 0x4041L) != 0 && mAlert != null) {
                alertSubtitle = mAlert.getSubtitle();
            }
            if ((dirtyFlags & 0x4801L) != 0 && mAlert != null) {
                alertLabel = mAlert.getLabel();
            }
            // dateVisibility here depends only on the trigger date, so mboundView1 follows the
            // date whether or not edit mode is on. For example, a null date gives GONE.
            if ((dirtyFlags & 0x4009L) != 0) {
                if (mAlert != null) {
                    alertDate = mAlert.getTriggerDate();
                }
                boolean noDate = alertDate == null;
                if ((dirtyFlags & 0x204009L) != 0) {
                    dirtyFlags |= noDate ? 0x40000L : 0x20000L;
                }
                if ((dirtyFlags & 0x800000L) != 0) {
                    dirtyFlags |= noDate ? 0x4000000L : 0x2000000L;
                }
                dateVisibility = noDate ? View.GONE : View.VISIBLE;
            }
            if ((dirtyFlags & 0x4201L) != 0 && mAlert != null) {
                alertSymbol = mAlert.getSymbol();
            }
            if ((dirtyFlags & 0x4101L) != 0 && mAlert != null) {
                alertDateText = mAlert.getDateText();
            }
        }
        // Runs for a new quote, a change to quote property 1 or 2, or a full refresh. quotePresent
        // then picks between quote text and a dash for each of the two quote views.
        if ((dirtyFlags & 0x7002L) != 0) {
            quotePresent = mQuote != null;
            if ((dirtyFlags & 0x5002L) != 0) {
                dirtyFlags |= quotePresent ? 0x100000L : 0x80000L;
            }
            if ((dirtyFlags & 0x6002L) != 0) {
                dirtyFlags |= quotePresent ? 0x10000000L : 0x8000000L;
            }
        }
        // Ask text is read only when a quote is present (bit 0x10000000). Otherwise askTextView
        // gets a dash below.
        String quoteAskText = (dirtyFlags & 0x10000000L) != 0 && mQuote != null ? mQuote.getAskText() : null;
        // Reading the date again matters when only 0x4 changed. In that case the date block above
        // is skipped and alertDate is still null, yet the status visibility below needs the real
        // date.
        if ((dirtyFlags & 0xa00000L) != 0) {
            // the date is read again for the label and status visibility
            if ((mAlert != null ? mAlert.getTriggerDate() : alertDate) != null) {
                dateAbsent = false;
            }
            if ((dirtyFlags & 0x204009L) != 0) {
                dirtyFlags |= dateAbsent ? 0x40000L : 0x20000L;
            }
            if ((dirtyFlags & 0x800000L) != 0) {
                dirtyFlags |= dateAbsent ? 0x4000000L : 0x2000000L;
            }
            if ((dirtyFlags & 0x200000L) != 0) {
                // When only 0x4 is dirty, this value feeds statusVisibility but is not written to
                // mboundView1, whose mask 0x4009 is then clean.
                dateVisibility = dateAbsent ? View.GONE : View.VISIBLE;
            }
            // INVISIBLE keeps the label's space in the layout, unlike GONE.
            if ((dirtyFlags & 0x800000L) != 0 && !dateAbsent) {
                labelDateVisibility = View.INVISIBLE;
            }
        }
        // Bid text is read only when a quote is present (bit 0x100000), in the same way as the ask
        // text above.
        String quoteBidText = (dirtyFlags & 0x100000L) != 0 && mQuote != null ? mQuote.getBidText() : null;
        // bidTextView is rewritten only for a new quote object, a change to quote property 2,
        // or a full refresh.
        long quoteBidFlags = dirtyFlags & 0x5002L;
        if (quoteBidFlags != 0) {
            // a dash stands in while no quote is bound
            if (!quotePresent) {
                quoteBidText = "-";
            }
        } else {
            quoteBidText = null;
        }
        long visibilityFlags = dirtyFlags & 0x400dL;
        if (visibilityFlags != 0) {
            // When isEditMode() is true, label and status are both GONE. Otherwise, with a date the label
            // is INVISIBLE and status VISIBLE, and without a date the label is VISIBLE and status
            // GONE.
            labelVisibility = !removeVisible ? labelDateVisibility : View.GONE;
            statusVisibility = removeVisible ? View.GONE : dateVisibility;
        }
        long quoteAskFlags = dirtyFlags & 0x6002L;
        // Example: if quote property 1 changes while a quote is bound, 0x2000 is dirty,
        // quotePresent is true, and askTextView gets getAskText(). After setQuote(null), 0x2 is
        // dirty and the view shows a dash.
        String askText = quoteAskFlags != 0 ? (quotePresent ? quoteAskText : "-") : null;
        if (quoteAskFlags != 0) {
            TextViewBindingAdapter.setText(this.askTextView, askText);
        }
        if (quoteBidFlags != 0) {
            TextViewBindingAdapter.setText(this.bidTextView, quoteBidText);
        }
        if ((dirtyFlags & 0x4201L) != 0) {
            TextViewBindingAdapter.setText(this.symbolText, alertSymbol);
        }
        // deleteButton, handleImageView and the root change together because all three come from
        // the same isEditMode() result.
        if ((dirtyFlags & 0x4005L) != 0) {
            this.deleteButton.setVisibility(removeVisibility);
            this.handleImageView.setVisibility(removeVisibility);
            this.mboundView0.setClickable(rootClickable);
        }
        // Runs for either an edit-mode change or a date change, so the label and status can swap
        // after either one changes alone.
        if (visibilityFlags != 0) {
            this.labelText.setVisibility(labelVisibility);
            this.statusText.setVisibility(statusVisibility);
        }
        if ((dirtyFlags & 0x4801L) != 0) {
            TextViewBindingAdapter.setText(this.labelText, alertLabel);
        }
        if ((dirtyFlags & 0x4081L) != 0) {
            TextViewBindingAdapter.setText(this.statusText, alertStatus);
        }
        if ((dirtyFlags & 0x4021L) != 0) {
            TextViewBindingAdapter.setText(this.descriptionText, alertDescription);
        }
        if ((dirtyFlags & 0x4009L) != 0) {
            this.mboundView1.setVisibility(dateVisibility);
        }
        if ((dirtyFlags & 0x4041L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView5, alertSubtitle);
        }
        if ((dirtyFlags & 0x4101L) != 0) {
            TextViewBindingAdapter.setText(this.dateText, alertDateText);
        }
        if ((dirtyFlags & 0x4011L) != 0) {
            TextViewBindingAdapter.setText(this.valueText, alertValue);
        }
        if ((dirtyFlags & 0x4401L) != 0) {
            TextViewBindingAdapter.setText(this.timeText, alertTime);
        }
    }
}
