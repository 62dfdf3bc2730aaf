/*
 * Shows one checkbox each for glucose, insulin, carbohydrates and weight, seeded from the module's
 * show flags; a toggle calls the matching setter and then stores the whole module. setModule has
 * to be called before the view is created, because onViewCreated reads the module's name and flags
 * straight from the field.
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
import com.solvobex.nimbus.shared.NimbusBaseFragment;

/**
 * Edits one dashboard module: which entry types it includes. Each change is stored at once; the
 * dashboard reloads its modules when this screen is popped.
 */
public class ModuleEditFragment extends NimbusBaseFragment {

    public static final String MODULE_EDIT_TAG = ModuleEditFragment.class.getName();

    /**
     * Held only in this field, not in the fragment's arguments or saved state.
     */
    private DashboardModule module;

    public static ModuleEditFragment newInstance() {
        return new ModuleEditFragment();
    }

    public void setModule(DashboardModule module) {
        this.module = module;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_module_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.module_list_title)).setText(module.getModuleNameLocalized());
        LinearLayout list = view.findViewById(R.id.module_list_container);
        addOption(list, R.string.glucose, module.showGlucose(), checked -> module.setIncludeGlucose(checked));
        addOption(list, R.string.insulin, module.showInsulin(), checked -> module.setIncludeInsulin(checked));
        addOption(list, R.string.carbohydrates, module.showCarbs(), checked -> module.setIncludeCarbs(checked));
        addOption(list, R.string.weight, module.showWeight(), checked -> module.setIncludeWeight(checked));
    }

    /**
     * Callback that takes the new checked state and passes it to one include setter of the module.
     */
    private interface Option {
        void set(boolean checked);
    }

    private void addOption(LinearLayout list, int label, boolean checked, Option option) {
        CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setChecked(checked);
        // Attached after setChecked, so filling in the initial state does not commit anything.
        box.setOnCheckedChangeListener((button, isChecked) -> {
            option.set(isChecked);
            // Each toggle commits right away; there is no batching across the four boxes.
            module.commitToDatabase();
        });
        list.addView(box);
    }
}
