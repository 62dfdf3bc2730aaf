/*
 * Lists every module from DashboardModuleList as a checkbox that starts at the module's
 * visibility, and stores each toggle straight away through that module.
 */
package com.solvobex.nimbus.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.dashboard.database.DashboardModuleList;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

/**
 * The dashboard's layout editor: one switch per module, in position order, turning it on or off
 * the dashboard. Each change is stored at once; the dashboard reloads when this screen is popped.
 */
public class DashboardModulesFragment extends NimbusBaseFragment {

    public static final String DASHBOARD_MODULES_TAG = DashboardModulesFragment.class.getName();

    /**
     * The section argument is not used; every call returns a plain new fragment.
     */
    public static DashboardModulesFragment newInstance(int section) {
        return new DashboardModulesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_module_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.module_list_title)).setText(R.string.edit_layout);
        LinearLayout list = view.findViewById(R.id.module_list_container);
        // The modules are read once when the view is built; a toggle changes the module but does
        // not reload this list.
        for (final DashboardModule module : DashboardModuleList.newInstance().getAllModules()) {
            CheckBox box = new CheckBox(getContext());
            box.setText(module.getModuleNameLocalized());
            box.setChecked(module.isVisible());
            // The listener is set after setChecked, so seeding the initial state does not write to
            // the database.
            box.setOnCheckedChangeListener((button, isChecked) -> {
                module.setVisible(isChecked);
                // Written on every toggle, so there is no separate save or cancel step.
                module.commitToDatabase();
            });
            list.addView(box);
        }
    }
}
