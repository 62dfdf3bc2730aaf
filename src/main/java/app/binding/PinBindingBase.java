/*
 * Abstract data-binding base for a layout with a root ConstraintLayout and a TextInputLayout; a
 * subclass finds the views and passes them up, and both are kept as public final fields.
 */
package app.binding;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class PinBindingBase extends ViewDataBinding {
  public final ConstraintLayout rootLayout;

  public final TextInputLayout pinInputLayout;

  protected PinBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout rootLayout, TextInputLayout pinInputLayout, TextInputEditText pinInput) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.pinInputLayout = pinInputLayout;
  }
}
