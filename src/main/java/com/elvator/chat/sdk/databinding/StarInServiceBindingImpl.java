/*
 * Data binding for a horizontally scrolling bar with two text buttons, filled from a
 * CustomerButtonList bean. setBean and invalidateAll mark dirty bits and request a rebind.
 * executeBindings later takes and clears the bits under the lock, then copies the bean's
 * visibility and label values onto both text views. Bit 0x1 marks a new bean and 0x2 a full
 * refresh, so either one triggers the update.
 */
package com.elvator.chat.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.elvator.chat.sdk.BR;

public class StarInServiceBindingImpl extends StarInServiceBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    /* flag mapping
        flag 0 (0x1L): bean
        flag 1 (0x2L): null
    flag mapping end*/
    private long mDirtyFlags = -1L;
    public StarInServiceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects the three bound views into an array indexed as the private constructor reads
        // it: 0 is the scroll view, 1 and 2 are the two text views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private StarInServiceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (HorizontalScrollView) bindings[0]
            , (com.elvator.chat.sdk.common.view.WTextView) bindings[1]
            , (com.elvator.chat.sdk.common.view.WTextView) bindings[2]
            );
        // Clears the tags the views carried for mapping; the root tag is then set to this binding.
        this.layoutService.setTag(null);
        this.tvManualCustomerService.setTag(null);
        this.tvServiceEvaluation.setTag(null);
        setRootTag(root);
        // Starts with the full-refresh bit so the first executeBindings fills the views even
        // before any bean is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, since 0x2 already covers everything a pending 0x1 would
                // update.
                mDirtyFlags = 0x2L;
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the bean variable is accepted; any other id returns false so the caller knows it
        // was not handled.
        if (BR.bean == variableId) {
            setBean((com.elvator.chat.sdk.bean.CustomerButtonList) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBean(@Nullable com.elvator.chat.sdk.bean.CustomerButtonList Bean) {
        this.mBean = Bean;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.bean);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String beanTransferHumanBtn = null;
        int beanVisibilityHuman = 0;
        java.lang.String beanEvaluateBtn = null;
        com.elvator.chat.sdk.bean.CustomerButtonList Bean = mBean;
        int beanVisibilityEvaluate = 0;

        // Either bit under the 0x3 mask means the bean's values must be re-read.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null bean the locals keep their defaults: visibility 0, which equals
                // View.VISIBLE, and null text, so both buttons show with no label.
                if (Bean != null) {
                    // read Bean.visibilityHuman
                    beanVisibilityHuman = Bean.isVisibilityHuman();
                    // read Bean.evaluateBtn
                    beanEvaluateBtn = Bean.getEvaluate_btn();
                    // read Bean.transferHumanBtn
                    beanTransferHumanBtn = Bean.getTransfer_human_btn();
                    // read Bean.visibilityEvaluate
                    beanVisibilityEvaluate = Bean.isVisibilityEvaluate();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.tvManualCustomerService.setVisibility(beanVisibilityHuman);
            this.tvManualCustomerService.setText(beanTransferHumanBtn);
            this.tvServiceEvaluation.setVisibility(beanVisibilityEvaluate);
            this.tvServiceEvaluation.setText(beanEvaluateBtn);
        }
    }
}
