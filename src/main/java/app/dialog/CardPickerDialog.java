/*
 * Offers four card types as buttons. A tap builds the chosen card fragment by reflection, gives it
 * flags and the change listener, and adds it with an animated transaction into the container named
 * by the rootId argument; then the picker closes. createForRoot sets rootId and homeRoot, while
 * the callback and restoreOrientation come from setters. homeRoot and restoreOrientation are
 * written to saved state and read back in onCreate, but the callback is not saved. If the picker
 * is destroyed with no card added and restoreOrientation set, onDestroy returns the activity to
 * sensor orientation.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.views.base.BaseCardEditFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.carbs.AddCarbsFragment;
import com.solvobex.nimbus.card.views.glucose.GlucoseAddFragment;
import com.solvobex.nimbus.card.views.insulin.AddInsulinCard;
import com.solvobex.nimbus.card.views.weight.WeightAddCard;
import com.solvobex.nimbus.shared.Nimbus;

public class CardPickerDialog extends DialogFragment {

    /**
     * Set once a card transaction is committed, so onDestroy leaves the orientation alone when a
     * card was opened.
     */
    private boolean cardAdded = false;
    private BaseCardEditFragment.CardChangeListener callback;
    /**
     * True when the target container is the home root; handed to the card as the reenable_sensor
     * argument.
     */
    public boolean homeRoot = false;

    private boolean restoreOrientation;

    private void bindCardButtons(View v) {
        View addGlucose = v.findViewById(R.id.square_add_glucose);
        View addInsulin = v.findViewById(R.id.square_add_insulin);
        View addCarbs = v.findViewById(R.id.square_add_carbs);
        View addWeight =  v.findViewById(R.id.square_add_weight);

        // Each tag holds a card fragment class, so one listener serves all four buttons by reading
        // the tag back.
        addGlucose.setTag(GlucoseAddFragment.class);
        addInsulin.setTag(AddInsulinCard.class);
        addCarbs.setTag(AddCarbsFragment.class);
        addWeight.setTag(WeightAddCard.class);

        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                openCard((Class<Fragment>) v.getTag());
            }
        };

        addGlucose.setOnClickListener(listener);
        addInsulin.setOnClickListener(listener);
        addCarbs.setOnClickListener(listener);
        addWeight.setOnClickListener(listener);
    }

    private void openCard(Class<Fragment> cls) {
        Fragment fragment = null;
        try {
            // Uses the class's public no-arg constructor; a failure is only printed.
            fragment = cls.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Bundle args = new Bundle();
        args.putBoolean("com.solvobex.nimbus.AnimateData", true);
        args.putBoolean("orientation_sensor_setting", true);
        args.putBoolean("reenable_sensor", homeRoot);
        fragment.setArguments(args);
        ((BaseCardEditFragment)fragment).setChangeListener(callback);

        // A missing rootId falls back to the home root container; getArguments must not be null,
        // which createForRoot ensures.
        int fragment_holder = getArguments().getInt("rootId", R.id.home_root_container);
        FragmentManager fragmentManager = getFragmentManager();
        // A picker shown from a fragment adds the card through that fragment's child manager, so
        // the container id is looked up among that fragment's views.
        if (getParentFragment() != null) {
            fragmentManager = getParentFragment().getChildFragmentManager();
        }
        FragmentTransaction fragmentTransaction = Nimbus.getInstance().beginAnimatedTransaction(fragmentManager, R.animator.slide_in_from_top, R.animator.fade_out, R.animator.slide_in_from_top, R.animator.fade_out);
        fragmentTransaction.add(fragment_holder, fragment, TimestampedCard.CLASS_NAME);
        // The back stack entry lets the back button remove the card again.
        fragmentTransaction.addToBackStack(TimestampedCard.CLASS_NAME);
        fragmentTransaction.commit();
        cardAdded = true;
        this.dismiss();
    }

    /**
     * Preferred factory: stores rootId in the arguments so it survives recreation; homeRoot
     * survives in the saved state.
     */
    public static CardPickerDialog createForRoot(int rootId) {
        CardPickerDialog dialog = new CardPickerDialog();
        // homeRoot is derived from rootId and kept in saved state, not in the arguments.
        dialog.homeRoot = rootId == R.id.home_root_container;
        Bundle args = new Bundle();
        args.putInt("rootId", rootId);
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker rebuilt by the framework takes back the flags that its opener set.
        if (savedInstanceState != null) {
            homeRoot = savedInstanceState.getBoolean("homeRoot");
            restoreOrientation = savedInstanceState.getBoolean("restoreOrientation");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("homeRoot", homeRoot);
        outState.putBoolean("restoreOrientation", restoreOrientation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_card_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        bindCardButtons(view);

        builder.setTitle(getResources().getString(R.string.pick_card_type));
        builder.setView(view);
        builder.create();
        // show() builds a fresh dialog and displays it; that instance is the one returned.
        return builder.show();
    }


    @Override
    public void onDestroy() {
        // Example: the opener set restoreOrientation and the user closes the picker without
        // choosing; cardAdded is still false, so the activity goes back to sensor orientation.
        if(!cardAdded && restoreOrientation){
            Activity activity = getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        super.onDestroy();
    }


    public void setRestoreOrientation(boolean restoreOrientation){
        this.restoreOrientation = restoreOrientation;
    }

    public void setCallback(BaseCardEditFragment.CardChangeListener callback){
        this.callback = callback;
    }

}
