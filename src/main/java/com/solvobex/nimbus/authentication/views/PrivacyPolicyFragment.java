/*
 * Shows the bundled privacy policy HTML in a WebView and picks its buttons by host activity.
 * Inside NimbusAccountAuthenticatorActivity it hides the single dismiss button and shows an
 * accept/decline panel that reports to the parent SignUpFragment; elsewhere the dismiss button
 * pops the back stack. onViewCreated sets the visibility that onActivityCreated later reads to
 * choose listeners, so that call order is required. Stopping in the authenticator without
 * accepting finishes the activity.
 */
package com.solvobex.nimbus.authentication.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

public class PrivacyPolicyFragment extends NimbusBaseFragment
{
    public static final String TAG = PrivacyPolicyFragment.class.getName();

    public static PrivacyPolicyFragment newInstance()
    {
        return new PrivacyPolicyFragment();
    }

    private Button acceptButton, declineButton, agreeButton;
    private WebView webView;
    /**
     * Set only by the accept button and read in onStop to decide whether the activity must close.
     */
    private Boolean accepted = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webview_main);
        acceptButton = view.findViewById(R.id.button_accept);
        declineButton = view.findViewById(R.id.button_decline);
        agreeButton = view.findViewById(R.id.button_agree);
        agreeButton.setText(getString(R.string.dismiss));


        if (getActivity() instanceof NimbusAccountAuthenticatorActivity)
        {
            agreeButton.setVisibility(View.GONE);
            view.findViewById(R.id.button_panel_accept_decline).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The visibility set in onViewCreated selects the mode: visible means the host is not the
        // authenticator, so only the dismiss button gets a listener.
        if (agreeButton.getVisibility() == View.VISIBLE)
        {
            agreeButton.setOnClickListener(v -> getFragmentManager().popBackStack());
        }
        else
        {
            acceptButton.setOnClickListener(v -> {
                accepted = true;
                ((SignUpFragment) getParentFragment()).clearChildFragment();
            });
            declineButton.setOnClickListener(v -> ((SignUpFragment) getParentFragment()).closeActivity());
        }

        webView.loadUrl("file:///android_asset/html/PrivacyPolicy/policy/privacy_policy.html");
        disableLongClick();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Any stop in the authenticator before accepting finishes the activity, whether from the
        // decline button or from the screen going to the background.
        if (getActivity() instanceof NimbusAccountAuthenticatorActivity && !accepted)
            getActivity().finish();
    }

    private void disableLongClick()
    {
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long click, so the WebView's default long-press
                // handling never runs.
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        return view;
    }
}
