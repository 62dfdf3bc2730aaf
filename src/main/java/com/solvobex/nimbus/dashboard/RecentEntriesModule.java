/*
 * Shows up to three of the most recent entries across the glucose, insulin, carbs and weight types
 * that its DashboardModule enables. loadAverages fetches at most three non-deleted entries for
 * each enabled type and merges them. bindEntries then sorts them with DatumTimestampComparator,
 * keeps the first three and binds them to three fixed list items. Tapping an item turns its Datum
 * into the matching card fragment and hands it to the callback; the edit button hands back the
 * module. Entries load once at construction and again on each refresh.
 */
package com.solvobex.nimbus.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.carbs.CarbsCardFragment;
import com.solvobex.nimbus.card.views.glucose.GlucoseCardFragment;
import com.solvobex.nimbus.card.views.insulin.InsulinCardFragment;
import com.solvobex.nimbus.card.views.weight.WeightDetailCard;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentEntriesModule extends TimeRangeModuleView {

    /**
     * Module settings from the constructor. They decide which data types are queried and are
     * passed back when an edit is requested.
     */
    private DashboardModule module2;


    /**
     * Implemented by the host screen: one method opens the module editor, the other shows a card.
     */
    public interface RecentEntriesCallback {

        void onModuleEditRequested(DashboardModule module2);

        void onCardRequested(CardScrollFragment cardFragment);

    }

    private RecentEntriesCallback callback;
    private TextView noEntriesText;

    private RecentEntryListItem firstItem;
    private RecentEntryListItem secondItem;
    private RecentEntryListItem thirdItem;

    /**
     * Merged recent entries. The list is emptied on each load and holds at most three entries
     * after bindEntries.
     */
    private List<Datum> entries = new ArrayList<Datum>();

    public RecentEntriesModule(Context context, RecentEntriesCallback callback, DashboardModule module) {
        super(context);
        this.callback = callback;
        module2 = module;
        initViews();
    }

    /**
     * Shared by all three items. Each item's tag must hold the Datum bound to it. createCard
     * returns null for a null or unsupported Datum, and that case is logged instead of opening a
     * card.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Datum datum = (Datum) v.getTag();
            CardScrollFragment cardFragment = createCard(datum);
            if (callback != null && cardFragment != null) {
                callback.onCardRequested(cardFragment);
            } else {
                NimbusLog.logInfo("RecentEntriesDashboardModule: Dashboard Callback Intfc is null OR EditCardFragment was null");
            }
        }
    };

    private void bindEntries() {
        Collections.sort(entries, new DatumTimestampComparator());
        // For example, with glucose and carbs enabled and three of each, six entries are sorted
        // and only the first three are kept.
        if (entries.size() > 3) {
            // subList returns a view of the list, not a copy, so the first three are copied into
            // a new list that loadAverages can clear and refill on its own.
            entries = new ArrayList<Datum>(entries.subList(0, 3));
        }

        // Items beyond the entry count are hidden. An empty list never reaches here, because
        // loadAverages shows the no-entries text instead.
        switch (entries.size()) {
            case 1:
                firstItem.bind(entries.get(0), clickListener);
                firstItem.setTag(entries.get(0));
                secondItem.setVisibility(View.GONE);
                thirdItem.setVisibility(View.GONE);
                break;
            case 2:
                firstItem.bind(entries.get(0), clickListener);
                secondItem.bind(entries.get(1), clickListener);
                firstItem.setTag(entries.get(0));
                secondItem.setTag(entries.get(1));
                thirdItem.setVisibility(View.GONE);
                break;
            case 3:
                firstItem.bind(entries.get(0), clickListener);
                secondItem.bind(entries.get(1), clickListener);
                thirdItem.bind(entries.get(2), clickListener);
                firstItem.setTag(entries.get(0));
                secondItem.setTag(entries.get(1));
                thirdItem.setTag(entries.get(2));
                break;
        }
    }


    /**
     * Each supported type gets its own card fragment, built with 0 and the dashboard card
     * container id; any other Datum type gives null.
     */
    private CardScrollFragment createCard(Datum datum) {
        if (datum == null) {
            return null;
        }

    CardScrollFragment cardFragment;

        if (datum instanceof Glucose) {
            cardFragment = GlucoseCardFragment.newInstance((Glucose) datum, 0, R.id.dashboard_card_container);
        } else if (datum instanceof Insulin) {
            cardFragment = InsulinCardFragment.newInstance((Insulin) datum, 0, R.id.dashboard_card_container);
        } else if (datum instanceof Carbs) {
            cardFragment = CarbsCardFragment.newInstance((Carbs) datum, 0, R.id.dashboard_card_container);
        } else if (datum instanceof Weight) {
            cardFragment = WeightDetailCard.newInstance((Weight) datum, 0, R.id.dashboard_card_container);
        } else {
            return null;
        }
        return cardFragment;
    }

    private void initViews() {
        resources = getResources();
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.recent_entries_module, this);
        firstItem = root.findViewById(R.id.recent_item_1);
        secondItem = root.findViewById(R.id.recent_item_2);
        thirdItem = root.findViewById(R.id.recent_item_3);
        // These index tags are replaced by Datum objects when bindEntries binds each item.
        firstItem.setTag(0);
        secondItem.setTag(1);
        thirdItem.setTag(2);

        firstItem.setOnClickListener(clickListener);
        secondItem.setOnClickListener(clickListener);
        thirdItem.setOnClickListener(clickListener);

        noEntriesText = root.findViewById(R.id.no_entries_text);


        View editModuleButton = root.findViewById(R.id.recent_entries_module_nav_button);
        editModuleButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                if (callback != null) {
                    callback.onModuleEditRequested(module2);
                }
            }
        });

        // Entries load right away, so the module has content as soon as it is constructed.
        loadAverages();
    }

    @Override
    TextView getTimeRangeTextView() {
        return null;
    }

    @Override
    void loadAverages() {
        // Cleared first so a refresh does not duplicate entries.
        entries.clear();
        List<Glucose> glucoseList = new ArrayList<Glucose>();
        List<Insulin> insulinList = new ArrayList<Insulin>();
        List<Carbs> carbsList = new ArrayList<Carbs>();
        List<Weight> weightList = new ArrayList<Weight>();
        // A disabled type keeps its empty list, so the addAll calls below add nothing for it. With
        // all four types enabled, up to 12 entries are merged.
        if (module2.showGlucose()) {
            glucoseList = GlucoseList.newInstance().nonDeletedMostRecent(3L);
        }
        if (module2.showInsulin()) {
            insulinList = InsulinList.newInstance().nonDeletedMostRecent(3L);
        }
        if (module2.showCarbs()) {
            carbsList = CarbsList.newInstance().nonDeletedMostRecent(3L);
        }
        if (module2.showWeight()) {
            weightList = WeightList.newInstance().nonDeletedMostRecent(3L);
        }

        entries.addAll(glucoseList);
        entries.addAll(carbsList);
        entries.addAll(insulinList);
        entries.addAll(weightList);
        if (entries.isEmpty()) {
            noEntriesText.setVisibility(View.VISIBLE);
            firstItem.setVisibility(View.GONE);
            secondItem.setVisibility(View.GONE);
            thirdItem.setVisibility(View.GONE);
        } else {
            noEntriesText.setVisibility(View.GONE);
            // All three items are made visible here; bindEntries then hides any item without an
            // entry.
            firstItem.setVisibility(View.VISIBLE);
            secondItem.setVisibility(View.VISIBLE);
            thirdItem.setVisibility(View.VISIBLE);
            bindEntries();
        }
    }

    @Override
    public void refresh() {
        loadAverages();
    }

    @Override
    public void dismissDialogs() {

    }

}
