/*
 * Dialog fragment that shows a page of new features in a WebView, with a dismiss button. The
 * content stays hidden until the page finishes loading, and neither back nor an outside tap
 * cancels the dialog. Pressing the button closes it and calls
 * AppPreferences.resetNewFeaturesAcknowledgedVer.
 */
package com.solvobex.nimbus.shared;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.profile.settings.AppPreferences;

import com.solvobex.nimbus.R;

public class WhatsNewDialogFragment extends DialogFragment {

    private WebView webView;
    /**
     * Uses the fully qualified class name as the tag under which the dialog can be shown and
     * found.
     */
    public final static String FRAGMENT_TAG = WhatsNewDialogFragment.class.getName();

    /**
     * Returning true consumes every long press, so the WebView's default long-press handling never
     * runs.
     */
    private void disableLongClick() {
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set, which DialogFragment does later, so it
        // belongs here and not in onViewCreated.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setBackground(null);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whats_new, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hidden until WhatsNewWebViewClient sees the page finish.
        view.setVisibility(View.GONE);

        webView = (WebView) view.findViewById(R.id.webview_new_features);
        webView.setWebViewClient(new WhatsNewWebViewClient());
        webView.loadUrl(getString(R.string.whats_new_url));
        Button dismissButton = view.findViewById(R.id.button_accept);
        dismissButton.setText(getString(R.string.dismiss));

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                AppPreferences.resetNewFeaturesAcknowledgedVer();
            }
        });

        // Only the dismiss button can close the dialog.
        getDialog().setCancelable(false);

        disableLongClick();
    }

    /**
     * An inner class, so it can reach the fragment's getView and dismiss.
     */
    private class WhatsNewWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // If the fragment's view is gone by the time loading ends, the dialog is dismissed
            // instead of shown.
            if(getView()!=null) {
                getView().setVisibility(View.VISIBLE);
            } else {
                dismiss();
            }
        }
    }

}
