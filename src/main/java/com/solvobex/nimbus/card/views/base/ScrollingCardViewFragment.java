/*
 * Pages through a subclass's cards in a ViewPager held by a PagerContainer, and opens the add-card
 * editor from the action bar or the options menu. Subclasses supply the cards, adapter, title,
 * analytics screen and per-position timestamps. onViewCreated reads a selected card or clicked
 * timestamp from the arguments, sets up the pager, listeners, action bar and adapter, then picks
 * the initial page. The timestamp of the current page is kept in a static field shared by all
 * instances. Other code reads and clears it once through consumePendingTimestamp.
 */
package com.solvobex.nimbus.card.views.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.models.Datum;
import com.solvobex.nimbus.card.views.CardViewActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.widgets.PagerContainer;

import java.util.List;

public abstract class ScrollingCardViewFragment extends NimbusBaseFragment {

    /**
     * Static, so it outlives the fragment. It is set from the initial page, every page selection
     * and a successful activity result, and is cleared to 0 by consumePendingTimestamp.
     */
    private static long pendingTimestamp;
    
    /**
     * A value of 0 means no timestamp was requested. It is read from the arguments only when no
     * card was passed.
     */
    private long requestedTimestamp = 0;
    private Datum selectedCard;

    protected ViewPager viewPager;
    protected PagerContainer pagerContainer;
    private View missingDataView;
    
    protected void onPrepare() {}
    
    protected abstract void setupPagerAdapter();
    
    protected abstract List<? extends Datum> getCards();
    
    protected abstract String getCardTitle();
    
    protected abstract String getAnalyticsScreen();
    
    protected abstract long getTimestampAt(int position);
    
    /**
     * Create the {@link TimestampedCard} editor for the view pager
     * @return The fragment used for adding cards to this view pager
     */
    protected abstract TimestampedCard createEditorFragment();
    
    /**
     * The hosting activity must be a CardViewActivity, since it is asked to refresh its detail
     * after the empty hint is updated.
     */
    protected void updateEmptyState() {
        if (getCards().isEmpty()) {
            missingDataView.setVisibility(View.VISIBLE);
        } else {
            missingDataView.setVisibility(View.GONE);
        }
        ((CardViewActivity) getActivity()).refreshDetail();
    }
    
    /**
     * Initialize the activity's action bar
     */
    private void initializeActionBar() {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        ActionBar actionbar = activity.getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setIcon(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));

        actionbar.setHomeAsUpIndicator(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        // inject add card into view
        actionbar.setCustomView(R.layout.actionbar_scrolling_cards);
        ((TextView)getView(R.id.text_add_card_type)).setText(getCardTitle());
        ((TextView)getView(R.id.txt_up_navigation)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        // Both the add icon and the card title open the editor, but only when none is already
        // open.
        View.OnClickListener onAdd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEditorOpen()) {
                    openAddCard();
                }
            }
        };
        getView(R.id.image_add_card_icon).setOnClickListener(onAdd);
        getView(R.id.text_add_card_type).setOnClickListener(onAdd);
    }
    
    /**
     * Adds the editor over the activity's parent container rather than inside this fragment, then
     * moves the pager to the end.
     */
    private void openAddCard() {
        TimestampedCard fragment = createEditorFragment();

        Bundle bundle = new Bundle();
        // orientation_sensor_setting is the key BaseCardEditFragment reads to choose the
        // activity's requested orientation.
        bundle.putBoolean("orientation_sensor_setting", true);
        fragment.setArguments(bundle);

        Nimbus nimbus = Nimbus.getInstance();
        FragmentTransaction transaction = nimbus.beginAnimatedTransaction(
                getActivity().getSupportFragmentManager(),
                R.animator.slide_in_from_top, R.animator.fade_out, R.animator.slide_in_from_top, R.animator.fade_out);
        transaction.add(R.id.card_view_activity_parent, fragment, TimestampedCard.CLASS_NAME);
        // The tag and the back-stack name are both CLASS_NAME, which isEditorOpen looks up to
        // block a second editor.
        transaction.addToBackStack(TimestampedCard.CLASS_NAME);
        transaction.commit();

        // The index equals the page count, one past the last page, and ViewPager clamps it to the
        // last page.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount());
    }
    
    /**
     * The default is the last page. A selected card is located with indexOf, which relies on Datum
     * equality. Without one, a positive requested timestamp picks the nearest card, but only if
     * there are cards.
     */
    private void selectInitialPage() {
        ViewPager viewPager = this.viewPager;

        int initialIdx = viewPager.getAdapter().getCount() - 1;  // default position for ViewPagers
        List<? extends Datum> cards = getCards();

        if (cards.isEmpty()) {
            showMissingDataHint();
        }

        if (selectedCard != null) {
            initialIdx = getCards().indexOf(selectedCard);
            // indexOf returns -1 when the card is not in the list; that case falls back to the
            // last page.
            if (initialIdx < 0) {
                initialIdx = viewPager.getAdapter().getCount() - 1;
            }
        }
        else if (requestedTimestamp > 0 && getCards().size() > 0) {
            initialIdx = findNearestIndex(requestedTimestamp);
        }

        viewPager.setCurrentItem(initialIdx, false);
        // Records the starting page's timestamp even if the user never scrolls.
        pendingTimestamp = getTimestampAt(initialIdx);
    }

    private void showMissingDataHint() {
        missingDataView.setVisibility(View.VISIBLE);
    }

    private void initializeListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            private boolean isScrolling = false;

            // page scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The container is redrawn on every scroll step while dragging or settling, so
                // pages drawn outside the pager's bounds follow the scroll.
                if (isScrolling) { pagerContainer.invalidate(); }
            }

            // scroll state changed
            @Override
            public void onPageScrollStateChanged(int state) {
                // One analytics event is sent each time a drag starts, not for each page passed.
                isScrolling = state != ViewPager.SCROLL_STATE_IDLE;
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    Analytics.e("Details Scroll", "screen", getAnalyticsScreen());
                }
            }

            // page selected
            @Override
            public void onPageSelected(int position) {
                // Keeps pendingTimestamp in step with the visible card.
                pendingTimestamp = getTimestampAt(position);
            }
        });
    }
    
    /**
     * Find datum closest to requested timestamp index via modified binary search
     * @param requestedTimestamp timestamp to look for
     * @return index of the datum closest to the timestamp
     */
    private int findNearestIndex(long requestedTimestamp) {
        List<? extends Datum> arr = getCards();

        int l = 0, r = arr.size() - 1, m = (l + r) / 2;
        while (l <= m && m <= r) {
            long t = arr.get(m).getTimestamp();
            if (t > requestedTimestamp) {
                r = m - 1;
            } else {
                l = m + 1;
            }
            m = (l + r) / 2;
        }
        // If l is still a valid index, it is the later candidate. When r is below 0, every card is
        // later than the request, and both candidates become the first card. When l has run past
        // the end, both stay on the last card.
        if (l < arr.size()) {
            r = (r < 0 ? m : r);
            m = l;
        }
        // On equal distances the earlier card wins. For a request of 15 between 10 and 20, index 0
        // is returned.
        return Math.abs(requestedTimestamp - arr.get(m).getTimestamp()) <
                Math.abs(requestedTimestamp - arr.get(r).getTimestamp()) ? m : r;
    }

    /**
     * Returns {@link #pendingTimestamp} and resets it to 0 so
     * that this pendingTimestamp is not used again.
     */
    public static long consumePendingTimestamp() {
        long pendingTimestamp = ScrollingCardViewFragment.pendingTimestamp;
        ScrollingCardViewFragment.pendingTimestamp = 0;
        return pendingTimestamp;
    }

    /**
     * Detect if an add card fragment is currently open
     * @return Is add card open
     */
    private boolean isEditorOpen() {
        return getFragmentManager().findFragmentByTag(TimestampedCard.CLASS_NAME) != null
                || getFragmentManager().findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scrolling_card_view, container, false);

        return v;
    }

    protected void initializeUI(View view) {
        view.setBackgroundResource(R.drawable.dark_shadow);

        // Keeps two pages on each side alive. With clipChildren off, neighbouring cards show at
        // the edges with a 10 px gap.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(10);
        viewPager.setClipChildren(false);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK with data for request code 2000 is used. The returned card's timestamp
        // replaces pendingTimestamp.
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                pendingTimestamp = ((Datum) data.getExtras().getParcelable("card_datum")).getTimestamp();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);  
    }
    
    @Override
    public void onDestroy() {
        CardMessage.CARD_DELETED.clearHandlers();
        CardMessage.CARD_EDITED.clearHandlers();
        
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scrolling_card_view_action_bar, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_card) {
            if (!isEditorOpen()) {
                openAddCard();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagerContainer = (PagerContainer) view.findViewById(R.id.pagercontainer_scrolling_card);
        this.viewPager = pagerContainer.getViewPager();
        missingDataView = view.findViewById(R.id.missing_data_hint_view);

        Bundle args = getArguments();
        if (args != null) {
            Bundle bundle = getArguments();
            this.selectedCard = (Datum) bundle.get("card_datum");
            // Without a selected card, open the detail screen at the timestamp which was clicked.
            if (selectedCard == null) {
                this.requestedTimestamp = bundle.getLong("com.solvobex.nimbus.timeClicked");
            }
        }

        // The adapter must exist before selectInitialPage reads its count, so setupPagerAdapter
        // runs last among the setup steps.
        onPrepare();
        initializeUI(view);
        initializeListeners();
        initializeActionBar();
        setupPagerAdapter();

        // Builds the empty-state hint from the card title in lower case.
        final String title = getString(R.string.missing_card_data_hint, getCardTitle().toLowerCase());
        ((TextView) missingDataView.findViewById(R.id.text_missing_card_data_hint)).setText(title);

        // select the initial card
        selectInitialPage();
    }
}
