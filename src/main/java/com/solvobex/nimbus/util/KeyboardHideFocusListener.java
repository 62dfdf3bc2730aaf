/*
 * Hides the soft keyboard for a field's window as soon as that field loses focus.
 */
package com.solvobex.nimbus.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard when the field loses focus.
 */
public class KeyboardHideFocusListener implements View.OnFocusChangeListener
{
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, and then hiding is skipped; flag 0 asks for no
            // special hide behaviour.
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
