/*
 * Abstract binding for the star_pop_more_operation layout, holding its two triangle images and the
 * withdraw text view. The static inflate methods create a new view tree from that layout and bind
 * a subclass to it, while bind attaches to a view that already exists. The forms without a
 * component use DataBindingUtil's default component and delegate to the deprecated ones that take
 * a component.
 */
package com.elvator.chat.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.elvator.chat.sdk.R;

public abstract class StarPopMoreOperationBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView imgTriangleBottom;

  @NonNull
  public final AppCompatImageView imgTriangleTop;

  @NonNull
  public final TextView tvWithdraw;

  protected StarPopMoreOperationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView imgTriangleBottom, AppCompatImageView imgTriangleTop, TextView tvWithdraw) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgTriangleBottom = imgTriangleBottom;
    this.imgTriangleTop = imgTriangleTop;
    this.tvWithdraw = tvWithdraw;
  }

  @NonNull
  public static StarPopMoreOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static StarPopMoreOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates star_pop_more_operation into root, attaching only when attachToRoot
    // is true, and returns the binding created for it.
    return ViewDataBinding.<StarPopMoreOperationBinding>inflateInternal(inflater, R.layout.star_pop_more_operation, root, attachToRoot, component);
  }

  @NonNull
  public static StarPopMoreOperationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static StarPopMoreOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the root view to a
    // hierarchy itself.
    return ViewDataBinding.<StarPopMoreOperationBinding>inflateInternal(inflater, R.layout.star_pop_more_operation, null, false, component);
  }

  public static StarPopMoreOperationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static StarPopMoreOperationBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds to the existing view as star_pop_more_operation; the cast assumes the view came from
    // that layout.
    return (StarPopMoreOperationBinding)bind(component, view, R.layout.star_pop_more_operation);
  }
}
