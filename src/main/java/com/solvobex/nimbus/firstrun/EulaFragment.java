/*
 * Shows the licence text in a WebView, loaded from an address held in a string resource, with one
 * dismiss button and an analytics opt-out switch. onViewCreated finds the views and
 * onActivityCreated, which runs after it, wires them, so the fields are set before use. Dismissing
 * pops the back stack.
 */
package com.solvobex.nimbus.firstrun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

public class EulaFragment extends NimbusBaseFragment
{
    public static final String TAG = EulaFragment.class.getName();
    private Button agreeButton;
    private WebView webView;

    /**
     * Returning true consumes every long press, so the WebView's own long-press handling, such as
     * text selection, does not start.
     */
    private void disableLongClick()
    {
        this.webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return true;
            }
        });
    }

    public static EulaFragment newInstance()
    {
        return new EulaFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The agree button of the shared webview layout is relabelled as a dismiss button.
        this.agreeButton.setText(R.string.dismiss);

        // Analytics opt-out switch.
        this.getView(R.id.opt_out_switch_divider).setVisibility(View.VISIBLE);
        final Switch optOutSwitch = (Switch) this.getView(R.id.analytics_opt_out_switch);
        optOutSwitch.setVisibility(View.VISIBLE);
        // The switch is bound to the analytics-disabled profile flag, not to a separate
        // analytics setting. Each toggle writes through at once.
        optOutSwitch.setChecked(ProfileSettings.instance.isAnalyticsDisabled());
        optOutSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ProfileSettings.instance.setAnalyticsDisabled(b);
            }
        });

        this.agreeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only pops this screen; the switch has already written any change, so nothing is
                // saved here.
                EulaFragment.this.getFragmentManager().popBackStack();
            }
        });
        // Loads the licence text from the address held in the string resource.
        this.webView.loadUrl(getString(R.string.eula_file));
        disableLongClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.webView = (WebView) view.findViewById(R.id.webview_main);
        this.agreeButton = (Button) view.findViewById(R.id.button_agree);
    }
}
