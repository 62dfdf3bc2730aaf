/*
 * Lets the user pick one country from a scrolling list, either as a step of the first-run flow or,
 * with picker mode off, as an editor for the profile country. populateCountries builds rows from
 * two string arrays aligned by index. The adapter's click handler moves the single selection and
 * reports it through selectCountry, and the continue button turns the chosen display string back
 * into a code with getCountryCode. In first-run mode the code is written to the activity's
 * "country" setting and the gender picker follows; in edit mode it goes to ProfileSettings and the
 * fragment pops itself. Edit mode registers this fragment as the back-press and min-max listener
 * from onViewCreated until onDestroy.
 */
package com.solvobex.nimbus.firstrun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.BuildConfigProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class CountryPickerFragment extends NimbusBaseFragment implements HomeActivity.OnBackPressedListener, PropertyChangeListener
{
    private CountryAdapter adapter;
    private ImageView continueButton;
    private RecyclerView countryList;
    private TextView countryLabel;
    /**
     * True for the first-run flow; onCreate overrides it from the "CountryPickerModeKey" argument.
     * False hides the back arrow, hides the action bar and sends the continue result to
     * ProfileSettings.
     */
    private boolean countryPickerMode = true;
    private ImageView previousButton;
    /**
     * Holds the display string of the chosen row, not its code, and getCountryCode maps it back.
     * It stays null until a row is clicked or a saved country is matched, and continue stays
     * disabled while it is null.
     */
    private String selectedCountry;

    /**
     * One list row. As populateCountries fills it, name holds the entry from
     * getSupportedCountryCodes and code holds the matching display string. So code is the text
     * shown and compared on click, while name is compared against the saved setting.
     */
    private class CountryItem
    {
        String code;
        String name;
        boolean selected;

        public CountryItem(String name, String code)
        {
            this.name = name;
            this.code = code;
            this.selected = false;
        }

        private String getName()
        {
            return this.name;
        }

        private boolean isSelected()
        {
            return this.selected;
        }

        private String getCode()
        {
            return this.code;
        }

        private void setSelected(boolean selected)
        {
            this.selected = selected;
        }
    }

    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder>
    {
        /**
         * Shared by every row. It matches rows by their shown text, so two entries with the same
         * display string would both end up selected.
         */
        private View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TextView countryTextView = (TextView) view.findViewById(R.id.text_selection_name);
                String clickedCountry = countryTextView.getText().toString();
                for(int x = 0; x < items.size(); x++)    // Deselect the current country and select the clicked one.
                {
                    if(items.get(x).isSelected())
                        items.get(x).setSelected(false);
                    if(items.get(x).getCode().equalsIgnoreCase(clickedCountry))
                        items.get(x).setSelected(true);
                }
                // The clicked row is marked at once. notifyDataSetChanged below then rebinds every
                // row from the items' selected flags, which clears the mark on the row selected
                // before.
                view.findViewById(R.id.layout_selection_root).setActivated(true);
                view.findViewById(R.id.image_selection_checked).setVisibility(View.VISIBLE);
                // Records the display string and enables continue.
                selectCountry(countryTextView.getText().toString());
                notifyDataSetChanged();
            }
        };
        private List<CountryItem> items;

        CountryAdapter(List<CountryItem> countries)
        {
            // Copies the entries into a new list, so later changes to the caller's list do not
            // reach the adapter; null or empty input gives an empty list.
            this.items = new ArrayList();
            if(countries != null && countries.size() > 0)
                this.items.addAll(countries);
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_first_run_selection, parent, false);
            return new CountryViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(CountryViewHolder viewHolder, int p)
        {
            // Rows are recycled, so both branches below must set the check mark and the activated
            // state; without one of them a row would keep the state of another country.
            CountryItem country = (CountryItem) items.get(p);
            // Reads the code field, which holds the display string, so this is the text shown in
            // the row.
            String countryName = country.getCode();
            Boolean selected = country.isSelected();
            View row = viewHolder.rowView;
            View btn = row.findViewById(R.id.layout_selection_root);
            btn.setOnClickListener(clickListener);
            if(selected)
            {
                row.findViewById(R.id.image_selection_checked).setVisibility(View.VISIBLE);
                btn.setActivated(true);
            }
            else
            {
                row.findViewById(R.id.image_selection_checked).setVisibility(View.INVISIBLE);
                btn.setActivated(false);
            }
            ((TextView) row.findViewById(R.id.text_selection_name)).setText(countryName);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        class CountryViewHolder extends RecyclerView.ViewHolder
        {
            View rowView;

            CountryViewHolder(View view)
            {
                super(view);
                rowView = view;
            }
        }
    }

    /**
     * In country picker mode (first run) continuing saves the country and moves on to the gender picker;
     * otherwise the selected country is applied to the profile settings.
     */
    private void initializeListeners()
    {
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(countryPickerMode)
                {
                    saveCountry(true);
                    showGenderPicker();
                }
                else
                {
                    // In edit mode nothing happens when the stored string has no code, for example
                    // while nothing is selected.
                    String country = getCountryCode(selectedCountry);
                    if(country != null)
                    {
                        // Detaches this fragment as the min-max listener before the country is
                        // written; the fragment then pops itself here rather than through
                        // propertyChange.
                        ProfileSettings.setMinMaxListener(null);
                        ProfileSettings.instance.setCountry(country);
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The back arrow is hidden in edit mode, so it only acts in first-run mode. Saving
                // without navigate keeps a selection made here when the user goes back, without
                // logging analytics.
                if(countryPickerMode)
                {
                    if(selectedCountry != null)
                        saveCountry(false);
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Maps a display string to its code by position. It finds the index in the display array,
     * taken from build properties when analytics is disabled and from resources otherwise, and
     * returns the code at that index of getSupportedCountryCodes. Matching ignores case, and a
     * null or unknown string returns null. For example, if the string is the third display entry,
     * the third code is returned.
     */
    private String getCountryCode(String country)
    {
        String[] countries;
        if (Nimbus.isAnalyticsDisabled()) {
            countries = BuildConfigProperties.getInstance().getSupportedCountries();
        } else {
            countries = getResources().getStringArray(R.array.supported_countries);
        }
        final String[] countryCodes = BuildConfigProperties.getInstance().getSupportedCountryCodes();
        for(int x = 0; x < countries.length; x++)
        {
            if(countries[x].equalsIgnoreCase(country))
                return countryCodes[x];
        }
        return null;
    }

    /**
     * Builds the rows, restores a saved selection in first-run mode and installs the adapter. The
     * loop runs over the code array and reads the display array at the same index, so the two must
     * be aligned and the display array must be at least as long.
     */
    private void populateCountries()
    {
        List<CountryItem> data = new ArrayList();
        String[] countries = null;

        if (Nimbus.isAnalyticsDisabled())
        {
            countries = BuildConfigProperties.getInstance().getSupportedCountries();
        }
        else
        {
            countries = getResources().getStringArray(R.array.supported_countries);
        }

        final String[] countryCodes = BuildConfigProperties.getInstance().getSupportedCountryCodes();
        for(int x = 0; x < countryCodes.length; x++)
        {
            CountryItem countryItem = new CountryItem(countryCodes[x], countries[x]);
            data.add(countryItem);
        }
        String savedCountry;
        if(countryPickerMode)
        {
            // The saved setting holds a code, as written by saveCountry, so it is compared with
            // the name field. A match sets both the row flag and selectedCountry, the latter to
            // the display string.
            savedCountry = ((FirstRunActivity) getActivity()).getStringSetting("country", null);
            if(savedCountry != null)
            {
                for(int x = 0; x < data.size(); x++)
                {
                    if(data.get(x).getName().equalsIgnoreCase(savedCountry))
                    {
                        data.get(x).setSelected(true);
                        selectedCountry = data.get(x).getCode();
                        break;
                    }
                }
            }
        }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        countryList.setLayoutManager(layoutManager);
        adapter = new CountryAdapter(data);
        countryList.setAdapter(adapter);
        // Enables continue only when a saved country was matched; with no match, continue stays
        // dimmed and disabled.
        selectCountry(selectedCountry);
    }

    private void showGenderPicker()
    {
        GenderPickerFragment fragment = new GenderPickerFragment();
        // Replaces this fragment in the first-run frame and adds the step to the back stack, so
        // back returns here. The commit allows state loss, so it does not throw after state was
        // saved.
        FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getActivity().getSupportFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        transaction.replace(R.id.content_frame_first_run, fragment, GenderPickerFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The flag travels in the arguments bundle so it survives recreation; onCreate reads it back.
     */
    public static CountryPickerFragment newInstance(boolean isCountryPicker)
    {
        CountryPickerFragment fragment = new CountryPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("CountryPickerModeKey", isCountryPicker);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the code for the selected display string under "country", and null when nothing maps.
     * Only a forward move logs the analytics event and the user property.
     */
    private void saveCountry(boolean navigate)
    {
        String countryName = getCountryCode(selectedCountry);
        ((FirstRunActivity) getActivity()).putStringSetting("country", countryName);
        if(navigate)
        {
            Analytics.logEvent("Profile", "element", "Country");
            Analytics.setUserProperty("Country", countryName);
        }
    }

    private void setContinueEnabled(boolean enabled)
    {
        // Disabled means a quarter-opacity button that ignores taps.
        continueButton.setAlpha(enabled ? 1.0F : 0.25F);
        continueButton.setEnabled(enabled);
    }

    @Override
    public void onBackPressed()
    {
        // Edit mode finishes the whole activity on back; first-run mode does nothing here.
        if(!countryPickerMode)
        {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without the key the mode keeps its default of true.
        if(args != null && args.containsKey("CountryPickerModeKey"))
            countryPickerMode = args.getBoolean("CountryPickerModeKey", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_first_run_country, container, false);
    }

    @Override
    public void onDestroy()
    {
        // Only edit mode registered these listeners, so only edit mode clears them.
        if(!countryPickerMode)
        {
            HomeActivity.setOnBackPressedListener(null);
            ProfileSettings.setMinMaxListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        continueButton = (ImageView) view.findViewById(R.id.button_country_continue);
        previousButton = (ImageView) view.findViewById(R.id.button_country_previous);
        previousButton.setColorFilter(getResources().getColor(R.color.white));
        countryLabel = (TextView) view.findViewById(R.id.text_select_country);
        countryList = (RecyclerView) view.findViewById(R.id.layout_countries_available);
        // Edit mode shows the blue screen with a label instead of the back arrow, hides the action
        // bar while open, and registers for back presses and min-max changes.
        if(!countryPickerMode)
        {
            ProfileSettings.setMinMaxListener(this);
            previousButton.setVisibility(View.INVISIBLE);
            countryLabel.setVisibility(View.VISIBLE);
            view.findViewById(R.id.country_selection_screen_root).setBackgroundColor(getColor(R.color.action_bar_blue));
            if(((AppCompatActivity) getActivity()).getSupportActionBar() != null)
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            HomeActivity.setOnBackPressedListener(this);
        }
        // populateCountries calls selectCountry, which uses continueButton, so the views must be
        // found first; listeners are attached after the list is filled.
        populateCountries();
        initializeListeners();
    }

    /**
     * Any min-max property change closes the edit screen the same way continue does, by showing
     * the action bar again and popping the back stack.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * A null argument keeps the current selection, so populateCountries can call this when nothing
     * matched. The continue state always follows the stored value.
     */
    public void selectCountry(String codeString)
    {
        if(codeString != null)
        {
            this.selectedCountry = codeString;
        }

        setContinueEnabled(this.selectedCountry != null);
    }
}
