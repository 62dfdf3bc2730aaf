/*
 * Shows the user's non-deleted insulin entries as swipeable cards and keeps the pager in step with
 * adds, edits and deletes. onPrepare loads the list, and initializeUI attaches
 * InsulinPagerAdapter, which reads that list for its count and pages. Adds come back through
 * onActivityResult. Edits and deletes arrive as CardMessage events on InsulinMessageHandler, which
 * is registered in setupPagerAdapter and removed in onDestroy. Each change updates insulinList,
 * tells the adapter, repaints the pager and refreshes the empty state.
 */
package com.solvobex.nimbus.card.views.insulin;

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
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.InsulinList;
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;

import java.util.List;

public class InsulinListFragment extends ScrollingCardViewFragment {

    /**
     * Backing list for the pager. It is replaced by a fresh load in onPrepare, after an add and on
     * CARD_EDITED, and trimmed in place on CARD_DELETED. It must be non-null before the adapter is
     * attached, because getCount reads it.
     */
    private InsulinList insulinList;
    private InsulinPagerAdapter pagerAdapter;
    /**
     * Registered for both CARD_DELETED and CARD_EDITED in setupPagerAdapter, and unregistered in
     * onDestroy so the messages stop reaching a destroyed fragment.
     */
    private Handler handler;

    @Override
    protected void initializeUI(View view) {
        super.initializeUI(view);
        pagerAdapter = new InsulinPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // getCount is one past the last index, and ViewPager clamps it to count - 1. With 5
        // entries the pager opens on position 4, the last entry in the list.
        viewPager.setCurrentItem(pagerAdapter.getCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            Analytics.trackEvent("Add Card", "Details", "Insulin");
            // Reloads rather than appending, so the new card sits wherever the loaded list orders
            // it.
            insulinList = InsulinList.newInstance().nonDeleted();

            Insulin parcelable = data.getExtras().getParcelable("card_datum");
            // Finds the added card by Insulin equality. The adapter is notified before
            // setCurrentItem so the pager's count already includes that index.
            int indexOf = insulinList.getEntries().indexOf(parcelable);
            pagerAdapter.notifyDataSetChanged();

            viewPager.setCurrentItem(indexOf);
            viewPager.invalidate();
            super.pagerContainer.invalidate();
            updateEmptyState();
        }
    }

    private class InsulinPagerAdapter extends FragmentStatePagerAdapter {

        public InsulinPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return InsulinCardFragment.newInstance(insulinList.getEntries().get(position), position,
                    R.id.card_view_activity_parent);
        }

        @Override
        public int getCount() {
            return insulinList.getEntries().size();
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged rebuild all pages. Removing or reloading
         * entries shifts positions, and each card fragment is created with its position baked in,
         * so kept pages would show the wrong entry.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Static, with an explicit fragment reference, so it holds only the fragment passed to its
     * constructor.
     */
    private static class InsulinMessageHandler extends Handler {

        private final InsulinListFragment fragment;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CardMessage.CARD_DELETED.code) {
                Analytics.trackEvent("Delete Card", "Details", "Insulin");
                Bundle data = msg.getData();
                Insulin card = data.getParcelable(MKCard.Insulin.value);
                card.markForDeletion();
                // The position comes from the deleting card. With entries [a, b, c] and position
                // 1, b is removed and c moves to index 1, which the POSITION_NONE rebuild then
                // reflects.
                int position = data.getInt(MKCard.InsulinPosition.value);
                fragment.insulinList.getEntries().remove(position);
                fragment.pagerAdapter.notifyDataSetChanged();
                fragment.viewPager.invalidate();
                fragment.pagerContainer.invalidate();
                fragment.updateEmptyState();
            } else if (msg.what == CardMessage.CARD_EDITED.code) {
                Analytics.trackEvent("Edit Card", "Details", "Insulin");
                // An edit can change an entry's place in the list, so the whole list is reloaded
                // and the edited card is found again by equality.
                fragment.insulinList = InsulinList.newInstance().nonDeleted();
                Insulin parcelable = msg.getData().getParcelable("card_datum");
                int indexOf = fragment.insulinList.getEntries().indexOf(parcelable);
                fragment.pagerAdapter.notifyDataSetChanged();
                fragment.viewPager.setCurrentItem(indexOf);
                fragment.viewPager.invalidate();
                fragment.pagerContainer.invalidate();
                fragment.updateEmptyState();
            }
        }

        private InsulinMessageHandler(InsulinListFragment fragment) {
            this.fragment = fragment;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CardMessage.CARD_DELETED.removeHandler(handler);
        CardMessage.CARD_EDITED.removeHandler(handler);
    }

    @Override
    protected String getCardTitle() {
        return getString(R.string.insulin);
    }

    @Override
    protected long getTimestampAt(int position) {
        // An empty list yields 0 instead of indexing. Otherwise position must be a valid index
        // into the entries.
        if (insulinList.getEntries().isEmpty()) {
            return 0;
        }
        Insulin datum = insulinList.getEntries().get(position);
        return datum.getTimestamp();
    }

    @Override
    protected List<? extends Datum> getCards() {
        return insulinList.getEntries();
    }

    @Override
    protected TimestampedCard createEditorFragment() {
        return new AddInsulinCard();
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        insulinList = InsulinList.newInstance().nonDeleted();
        Analytics.trackScreen("Insulin");
    }

    @Override
    protected void setupPagerAdapter() {
        handler = new InsulinMessageHandler(this);
        CardMessage.CARD_DELETED.addHandler(handler);
        CardMessage.CARD_EDITED.addHandler(handler);
    }

    @Override
    protected String getAnalyticsScreen() {
        return "Insulin";
    }
}
