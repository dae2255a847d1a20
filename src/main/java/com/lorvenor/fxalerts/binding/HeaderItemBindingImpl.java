/*
 * Binds a HeaderItem to a header row: the title text, the title's alpha, and whether the row can
 * take focus. setItem and the item's property callbacks OR bits into mDirtyFlags and request a
 * rebind. executeBindings takes and clears those bits under the lock, calls isEnabled() and
 * getTitle() only for the dirty parts, and writes the matching views. The constructor calls
 * invalidateAll so the first pass sets everything.
 */
package com.lorvenor.fxalerts.binding;

import android.os.Build;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lorvenor.fxalerts.HeaderItem;

public class HeaderItemBindingImpl extends HeaderItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    /**
     * 0x1 marks the whole item, 0x2 item property 8, 0x4 item property 14, and 0x8 a full refresh.
     * The initial -1 is replaced in the constructor.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final LinearLayout mboundView0;

    public HeaderItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: 0 for the root layout and 1 for titleText, with no included layouts or
        // id-only views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private HeaderItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (TextView) bindings[1]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * 0x8 lies in both masks, 0xb and 0xd, so the next pass writes focus, alpha and title.
     */
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x8L;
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
                return onChangeItem((HeaderItem) object, fieldId);
        }
        return false;
    }
    /**
     * Property 8 sets 0x2, which only the alpha and focus mask 0xb contains. Property 14 sets 0x4,
     * which only the title mask 0xd contains. fieldId 0 sets 0x1, which is in both masks.
     */
    private boolean onChangeItem(HeaderItem Item, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 11 is the item variable, as setItem announces it.
        if (variableId == 11) {
            setItem((HeaderItem) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setItem(@Nullable HeaderItem Item) {
        // Registering in slot 0 routes the new item's property changes to onChangeItem, and 0x1
        // refreshes both the focus and the title.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Clearing under the lock lets changes that arrive during the pass set new bits for the
        // next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean titleVisible = false;
        boolean rootFocusable = false;
        String itemTitle = null;
        HeaderItem mItem = this.mItem;
        float titleAlpha = 0f;

        if ((dirtyFlags & 0xfL) != 0) {
            long levelFlags = dirtyFlags & 0xbL;
            if (levelFlags != 0) {
                if (mItem != null) {
                    titleVisible = mItem.isEnabled();
                }
                if (levelFlags != 0) {
                    dirtyFlags |= titleVisible ? 0x20L : 0x10L;
                }
                // Example: isEnabled() true gives alpha 1.0, and false or a null item gives 0.3.
                titleAlpha = titleVisible ? 1.0f : 0.3f;
                // the row takes focus only while the title is dimmed
                rootFocusable = !titleVisible;
            }
            // A null item leaves itemTitle null, which clears the title text.
            if ((dirtyFlags & 0xdL) != 0 && mItem != null) {
                itemTitle = mItem.getTitle();
            }
        }
        if ((dirtyFlags & 0xbL) != 0) {
            this.mboundView0.setFocusable(rootFocusable);
            // setAlpha exists only from API 11, so on older platforms only the focus changes.
            if (getBuildSdkInt() >= Build.VERSION_CODES.HONEYCOMB) {
                this.titleText.setAlpha(titleAlpha);
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.titleText, itemTitle);
        }
    }
}
