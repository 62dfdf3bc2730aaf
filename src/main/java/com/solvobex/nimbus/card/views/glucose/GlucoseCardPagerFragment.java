/*
 * Pages through every non-deleted glucose reading, with one GlucoseCardFragment per page. The
 * adapter reads its count and its pages straight from glucoseList, so glucoseList must be loaded
 * before the adapter is attached, and each change to the list must be followed by
 * notifyDataSetChanged. CardEventHandler is registered for CARD_DELETED and CARD_EDITED in
 * setupPagerAdapter and removed in onDestroy. A delete removes the entry at the message's
 * position, while an edit or an add reloads the whole list and jumps to the entry.
 */
package com.solvobex.nimbus.card.views.glucose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;

import java.util.List;

public class GlucoseCardPagerFragment extends ScrollingCardViewFragment {

    public GlucoseCardPagerFragment() {}

    private GlucosePagerAdapter pagerAdapter;
    private GlucoseList glucoseList;
    private Handler eventHandler;

    @Override
    protected void initializeUI(View root) {
        super.initializeUI(root);
        pagerAdapter = new GlucosePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The requested index is one past the last entry, and the pager clamps it, so it opens on
        // the last reading. The offscreen limit keeps two pages built on each side of the current
        // one.
        viewPager.setCurrentItem(pagerAdapter.getCount());
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2000 with RESULT_OK means a card was added. The list is reloaded, and the
        // new entry is found with indexOf, which depends on Glucose.equals and returns -1 if no
        // entry matches.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            Analytics.logCardEvent("Add Card", "Details", "Glucose");

            glucoseList = GlucoseList.newInstance().nonDeleted();
            Glucose newEntry = data.getExtras().getParcelable("card_datum");
            int position = glucoseList.getEntries().indexOf(newEntry);

            // notifyDataSetChanged runs before setCurrentItem so that the pager already knows the
            // new count when it moves.
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(position);
            viewPager.invalidate();
            pagerContainer.invalidate();
            updateEmptyState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the handlers stops later card messages from reaching this fragment after it is
        // destroyed.
        CardMessage.CARD_DELETED.removeHandler(eventHandler);
        CardMessage.CARD_EDITED.removeHandler(eventHandler);
    }

    @Override
    protected String getCardTitle() {
        return getString(R.string.glucose);
    }

    @Override
    protected long getTimestampAt(int position) {
        // An empty list gives 0. Otherwise the position must be a valid index into the entries.
        if (!glucoseList.getEntries().isEmpty()) {
            return ((Glucose) glucoseList.getEntries().get(position)).getTimestamp();
        }
        return 0;
    }

    @Override
    protected List<? extends Datum> getCards() {
        return glucoseList.getEntries();
    }

    @Override
    protected TimestampedCard createEditorFragment() {
        return new GlucoseAddFragment();
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        glucoseList = GlucoseList.newInstance().nonDeleted();
        Analytics.logScreen("Glucose");
    }

    @Override
    protected void setupPagerAdapter() {
        eventHandler = new CardEventHandler(this);
        CardMessage.CARD_DELETED.addHandler(eventHandler);
        CardMessage.CARD_EDITED.addHandler(eventHandler);
    }

    @Override
    protected String getAnalyticsScreen() {
        return "Glucose";
    }

    /**
     * The class is static, so it reaches the fragment only through the explicit field.
     */
    private static class CardEventHandler extends Handler {
        private final GlucoseCardPagerFragment pagerFragment;

        @Override
        public void handleMessage(Message message) {
            // The position comes from GlucoseCardFragment.newInstance when the page was built.
            // Because getItemPosition rebuilds every page after each change, positions stay in
            // step with the list: deleting page 3 of 5 leaves 4 entries, and the pages are rebuilt
            // as 0 to 3.
            if (message.what == CardMessage.CARD_DELETED.code) {
                Analytics.logCardEvent("Delete Card", "Details", "Glucose");
                Bundle args = message.getData();
                Glucose deleted = args.getParcelable(MKCard.Glucose.value);
                // This marks the unparcelled copy that came in the message bundle.
                deleted.markForDeletion();
                int position = args.getInt(MKCard.GlucosePosition.value);
                // This calls remove(int), so the entry at that index is removed, not an object
                // lookup.
                pagerFragment.glucoseList.getEntries().remove(position);
                pagerFragment.pagerAdapter.notifyDataSetChanged();
                pagerFragment.viewPager.invalidate();
                pagerFragment.pagerContainer.invalidate();
                pagerFragment.updateEmptyState();
            } else if (message.what == CardMessage.CARD_EDITED.code) {
                Analytics.logCardEvent("Edit Card", "Details", "Glucose");
                // An edit reloads the whole list rather than patching one entry, then moves to the
                // edited reading's new index, found by indexOf as in onActivityResult.
                pagerFragment.glucoseList = GlucoseList.newInstance().nonDeleted();
                Glucose newEntry = message.getData().getParcelable("card_datum");
                int position = pagerFragment.glucoseList.getEntries().indexOf(newEntry);
                pagerFragment.pagerAdapter.notifyDataSetChanged();
                pagerFragment.viewPager.setCurrentItem(position);
                pagerFragment.viewPager.invalidate();
                pagerFragment.pagerContainer.invalidate();
                pagerFragment.updateEmptyState();
            }
        }

        private CardEventHandler(GlucoseCardPagerFragment pagerFragment) {
            this.pagerFragment = pagerFragment;
        }
    }

    public class GlucosePagerAdapter extends FragmentStatePagerAdapter {

        public GlucosePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return glucoseList.getEntries().size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page carries its position so a delete message can name the entry to remove. The
            // card_view_activity_parent id keeps the logbook click behaviour off pager cards.
            return GlucoseCardFragment.newInstance((Glucose) glucoseList.getEntries().get(position), position, R.id.card_view_activity_parent);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: pages are rebuilt on every data change
            return -2;
        }
    }
}
