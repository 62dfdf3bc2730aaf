/*
 * Shows the non-deleted carbs entries as pages in a view pager, one CarbsCardFragment per entry.
 * It keeps those pages in step with local CARD_DELETED and CARD_EDITED messages and with results
 * from the add screen. onPrepare loads carbsList, and initializeUI builds the adapter on it and
 * opens the pager at the newest end. setupPagerAdapter registers one CarbsHandler for both
 * messages, and onDestroy removes it. A delete removes one entry by position from the in-memory
 * list, while edits and adds reload the whole list and move the pager to the changed card.
 */
package com.solvobex.nimbus.card.views.carbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.CarbsList;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;

import java.util.List;

/**
 *
 * This is the Carbs List card activity fragment.
 *
 */
public class CarbsListFragment extends ScrollingCardViewFragment {

    /**
     * The adapter reads carbsList on every call, so carbsList must be loaded before the pager asks
     * for pages.
     */
    private CarbsPagerAdapter pagerAdapter;

    private CarbsList carbsList;
    private Handler handler;

    /**
     * Pager adapter for carbs list
     */
    private class CarbsPagerAdapter extends FragmentStatePagerAdapter {

        public CarbsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        //This is based on the number of carbs cards
        @Override
        public int getCount() {
            // The count is read live, so replacing or shrinking carbsList and then calling
            // notifyDataSetChanged makes the pager see the new size.
            return carbsList.getEntries().size();
        }

        @Override
        public Fragment getItem(int position) {

                Carbs carbs = (Carbs) carbsList.getEntries().get(position);
                // The page position is handed to the card fragment. A delete message carries a
                // position under MKCard.CarbsPosition that indexes this same list.
                Fragment fragment = CarbsCardFragment.newInstance(carbs,position,R.id.card_view_activity_parent);

                return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every page rebuild on notifyDataSetChanged. Entries
            // shift after a remove or reload, so cached pages would otherwise show the wrong card
            // or position.
            return POSITION_NONE;
        }
    }

    /**
     * A static class that holds its owner explicitly, so the fragment it changes is fixed when the
     * handler is created.
     */
    private static class CarbsHandler extends Handler {

        private final CarbsListFragment owner;

        private CarbsHandler(CarbsListFragment this_) {
            this.owner = this_;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == CardMessage.CARD_DELETED.code) {
                Analytics.logEvent("Delete Card", "Details", "Carbs");

                /*
                 * fetch the carbs card from delete message and refresh list
                 */
                Bundle d = message.getData();
                Parcelable carbsParcel = d.getParcelable(MKCard.Carbs.value);
                Carbs carbs = ((Carbs) carbsParcel);

                // Marks the copy of the card taken from the message parcel.
                carbs.markForDeletion();

                int carbsPosition = d.getInt(MKCard.CarbsPosition.value);
                // getInt yields an int, so this is List.remove(int) by index. Removing position 2
                // from 5 entries leaves 4, and the later entries shift down by one.
                owner.carbsList.getEntries().remove(carbsPosition);
                owner.pagerAdapter.notifyDataSetChanged();
                owner.viewPager.invalidate();
                owner.pagerContainer.invalidate();
                owner.updateEmptyState();
            }

            else if (message.what == CardMessage.CARD_EDITED.code) {
                Analytics.logEvent("Edit Card", "Details", "Carbs");

                // An edit reloads the list rather than patching it, because the timestamp may have
                // changed the entry's order.
                owner.carbsList = CarbsList.newInstance().nonDeleted();

                /*
                 * fetch the carbs card from edit complete message and refresh list
                 */
                Bundle d = message.getData();
                Parcelable carbsParcel = d.getParcelable("card_datum");
                Carbs carbs = ((Carbs) carbsParcel);

                // indexOf uses the Carbs equals method, and it gives -1 when no entry matches.
                // ViewPager clamps a negative item to the first page.
                int entryIndex = owner.carbsList.getEntries().indexOf(carbs);

                owner.pagerAdapter.notifyDataSetChanged();
                owner.viewPager.setCurrentItem(entryIndex);
                owner.viewPager.invalidate();
                owner.pagerContainer.invalidate();
                owner.updateEmptyState();

            }
        }
    }

    @Override
    protected String getCardTitle() {
        return getString(R.string.carbohydrates);
    }

    @Override
    protected void setupPagerAdapter() {
        // setup handlers for local notifications
        handler = new CarbsHandler(this);
        // The same handler serves both messages and is removed again in onDestroy.
        CardMessage.CARD_DELETED.addHandler(handler);
        CardMessage.CARD_EDITED.addHandler(handler);
    }

    @Override
    protected String getAnalyticsScreen() {
        return "Carbs";
    }

    @Override
    protected long getTimestampAt(int position) {
        // Returns 0 for an empty list rather than indexing into it.
        if (!carbsList.getEntries().isEmpty()) {
            return ((Carbs) carbsList.getEntries().get(position)).getTimestamp();
        }
        return 0;
    }

    @Override
    protected List<? extends Datum> getCards() {
        return carbsList.getEntries();
    }

    @Override
    protected TimestampedCard createEditorFragment() {
        return new AddCarbsFragment();
    }

    @Override
    protected void initializeUI(View view) {
        // setup the pager adapter
        super.initializeUI(view);
        pagerAdapter = new CarbsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Passing the count, one past the last index, lets ViewPager clamp to the last page. With
        // 5 entries the pager opens on index 4.
        viewPager.setCurrentItem(pagerAdapter.getCount());
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove local notification handlers
        CardMessage.CARD_DELETED.removeHandler(handler);
        CardMessage.CARD_EDITED.removeHandler(handler);
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();

        carbsList = CarbsList.newInstance().nonDeleted();

        Analytics.logScreen("Carbs");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Only a successful result for request code 2000 reloads the list.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            Analytics.logEvent("Add Card","Details","Carbs");

            // reload list and show the added card
            carbsList = CarbsList.newInstance().nonDeleted();
            Carbs carbs =  (Carbs) data.getExtras().getParcelable("card_datum");
            // Finds the added card in the reloaded list, which relies on Carbs equality just as
            // the edit handler does.
            int entryIndex = carbsList.getEntries().indexOf(carbs);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(entryIndex);
            viewPager.invalidate();
            pagerContainer.invalidate();
            updateEmptyState();


        }
    }
}
