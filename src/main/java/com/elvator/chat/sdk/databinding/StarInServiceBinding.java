/*
 * Holds the views of the customer-service button strip and the CustomerButtonList they show. The
 * views are a horizontal scroll container and two WTextView buttons, handed in once by a
 * subclass's constructor and final afterwards. The bean arrives through setBean, which subclasses
 * implement, and mBean is nullable.
 */
package com.elvator.chat.sdk.databinding;

import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.elvator.chat.sdk.bean.CustomerButtonList;
import com.elvator.chat.sdk.common.view.WTextView;

/**
 * Abstract binding for R.layout.star_in_service: the customer-service buttons bound to a
 * CustomerButtonList.
 */
public abstract class StarInServiceBinding extends ViewDataBinding {
  @NonNull
  public final HorizontalScrollView layoutService;

  @NonNull
  public final WTextView tvManualCustomerService;

  @NonNull
  public final WTextView tvServiceEvaluation;

  @Nullable
  protected CustomerButtonList mBean;

  protected StarInServiceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      HorizontalScrollView layoutService, WTextView tvManualCustomerService, WTextView tvServiceEvaluation) {
    super(_bindingComponent, _root, _localFieldCount);
    this.layoutService = layoutService;
    this.tvManualCustomerService = tvManualCustomerService;
    this.tvServiceEvaluation = tvServiceEvaluation;
  }

  public abstract void setBean(@Nullable CustomerButtonList bean);
}
