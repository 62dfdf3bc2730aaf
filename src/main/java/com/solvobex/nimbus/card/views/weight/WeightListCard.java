/*
 * Pages through the non-deleted weight entries, one WeightDetailCard per entry. onPrepare loads
 * the list, and initializeUI attaches the adapter and jumps to the end. setupPagerAdapter
 * registers a WeightHandler for CARD_DELETED and CARD_EDITED messages, and onDestroy removes it.
 * New entries come from WeightAddCard. When the result for request 2000 arrives, the list is
 * reloaded and the pager scrolls to the new entry. The adapter reports every page as
 * POSITION_NONE, so each notifyDataSetChanged rebuilds the pages from the current weightList.
 */
package com.solvobex.nimbus.card.views.weight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.MKCard;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.models.WeightList;
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;

import java.util.List;

import app.profile.settings.Analytics;

public class WeightListCard extends ScrollingCardViewFragment {

    private Handler handler;

    private WeightList weightList;
    private WeightPagerAdapter pagerAdapter;

    @Override
    protected void initializeUI(View view){
        super.initializeUI(view);
        pagerAdapter = new WeightPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // getCount is one past the last index; ViewPager clamps it to the last page, e.g. 5
        // entries gives 5, clamped to 4.
        viewPager.setCurrentItem(pagerAdapter.getCount());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_OK) {
                Analytics.trackEvent("Add Card", "Details", "Weight");
                // Reloaded from storage instead of appending, so the new entry sits at its stored
                // place in the list.
                weightList = WeightList.newInstance().nonDeleted();
                Weight newEntry = data.getExtras().getParcelable("card_datum");
                // indexOf compares with equals, so finding the returned weight depends on Weight's
                // equality; -1 means it was not found.
                int position = weightList.getEntries().indexOf(newEntry);
                pagerAdapter.notifyDataSetChanged();
                // Jumping to the page before without animation and then animating to the target
                // makes the new card slide in. For example, position 3 jumps to 2, then scrolls to
                // 3; position 0 gives -1, which ViewPager clamps to 0.
                viewPager.setCurrentItem(position - 1, false);
                viewPager.setCurrentItem(position, true);
                viewPager.invalidate();
                pagerContainer.invalidate();
                updateEmptyState();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations are removed so later card messages no longer reach this destroyed
        // fragment.
        CardMessage.CARD_DELETED.removeHandler(handler);
        CardMessage.CARD_EDITED.removeHandler(handler);
    }

    @Override
    protected String getCardTitle() {
        return getString(R.string.weight);
    }

    @Override
    protected long getTimestampAt(int position) {
        // An empty list returns 0 instead of indexing into it.
        if (!weightList.getEntries().isEmpty())
            return ((Weight) weightList.getEntries().get(position)).getTimestamp();
        return 0;
    }

    @Override
    protected List<? extends Datum> getCards() {
        return weightList.getEntries();
    }

    @Override
    protected TimestampedCard createEditorFragment() {
        return new WeightAddCard();
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        weightList = WeightList.newInstance().nonDeleted();
        Analytics.trackScreenView("Weight");
    }

    @Override
    protected void setupPagerAdapter() {
        // WeightHandler is a static nested class, so it has no implicit outer reference and
        // reaches the fragment only through its field.
        handler = new WeightHandler(this);
        CardMessage.CARD_DELETED.addHandler((WeightHandler)handler);
        CardMessage.CARD_EDITED.addHandler(handler);
    }

    @Override
    protected String getAnalyticsScreen() {
        return "Weight";
    }

    private static class WeightHandler extends Handler {

        private final WeightListCard fragment;

        private WeightHandler(WeightListCard fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // The entry is removed by the index the sender supplied, without a reload, so that
            // index must still match the current list.
            if (msg.what == CardMessage.CARD_DELETED.code) {
                Analytics.trackEvent("Delete Card", "Details", "Weight");
                Bundle bundle = msg.getData();
                Weight weight = bundle.getParcelable(MKCard.Weight.value);
                weight.markForDeletion();
                int index = bundle.getInt(MKCard.WeightPosition.value);
                fragment.weightList.getEntries().remove(index);
                fragment.pagerAdapter.notifyDataSetChanged();
                fragment.viewPager.invalidate();
                fragment.pagerContainer.invalidate();
                fragment.updateEmptyState();

            } else if (msg.what == CardMessage.CARD_EDITED.code) {
                Analytics.trackEvent("Edit Card", "Details", "Weight");
                // After an edit the whole list is reloaded, and the pager moves to the edited
                // weight's index in the new list.
                fragment.weightList = WeightList.newInstance().nonDeleted();
                Weight weight = msg.getData().getParcelable("card_datum");
                int index = fragment.weightList.getEntries().indexOf(weight);
                fragment.pagerAdapter.notifyDataSetChanged();
                fragment.viewPager.setCurrentItem(index);
                fragment.viewPager.invalidate();
                fragment.pagerContainer.invalidate();
                fragment.updateEmptyState();
            }
        }

    }

    private class WeightPagerAdapter extends FragmentStatePagerAdapter {

        public WeightPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return weightList.getEntries().size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its entry, that entry's index and the container id; deleteDatum sends
            // the index back.
            return WeightDetailCard.newInstance((Weight) weightList.getEntries().get(position), position, R.id.card_view_activity_parent);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // so removed or moved entries and new indexes show up.
            return PagerAdapter.POSITION_NONE;
        }
    }

}
