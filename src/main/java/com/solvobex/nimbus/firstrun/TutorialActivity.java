/*
 * Runs a six-page tutorial with two pagers: the top one shows titles and icons, the bottom one
 * images, and Next advances both together. The activity listens to the top pager to keep the
 * bottom one aligned after swipes and to highlight one of six page indicators. Skip, or Next on
 * the last page, ends the tutorial. On first run that logs whether the tour was skipped or
 * completed and opens HomeActivity; otherwise the activity just closes. Without a wallpaper URI in
 * ProfileSettings the tutorial is not shown and HomeActivity is started instead.
 */
package com.solvobex.nimbus.firstrun;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.NimbusPermissionActivity;
import com.solvobex.nimbus.shared.widgets.LinkableViewPager;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class TutorialActivity extends NimbusPermissionActivity implements ViewPager.OnPageChangeListener {
    private LinkableViewPager topPager;
    private ViewPager bottomPager;
    private ImageView[] pageIndicators;
    /**
     * Read from the "isFirstRun" extra; false when the extra is missing.
     */
    private boolean isFirstRun;

    private void finishTutorial() {
        if (isFirstRun) {
            // With six pages, finishing from index 5 logs "Completed", and finishing from any
            // lower index, such as 2 after Skip, logs "Skipped".
            String actionLabel = topPager.getCurrentItem() < topPager.getAdapter().getCount() - 1 ? "Skipped" : "Completed";
            Analytics.logEvent("Tutorial", "status", actionLabel);

            goHome();
        } else {
            finish();
        }
    }

    private void goHome() {
        startActivity(new Intent(TutorialActivity.this, HomeActivity.class));
        finish();
    }

    /**
     * Returns true when no wallpaper URI is stored, and resets meal times as a side effect.
     */
    private boolean sharedPrefsNotLoaded() {
        Uri uriPath = ProfileSettings.instance.getWallpaperUri();

        if (uriPath == null) {
            ProfileSettings.instance.resetMealTimes();
            return true;
        } else return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sharedPrefsNotLoaded()) {
            Intent intent = new Intent(TutorialActivity.this, HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity forward and removes the activities above
            // it; finishAndRemoveTask and the zero transition close this activity without
            // animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finishAndRemoveTask();
            overridePendingTransition(0, 0);
        } else {
            setContentView(R.layout.activity_tutorial);

            Analytics.logScreen("Tutorial");

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            try {
                // If the URI cannot be opened, the error is logged and the layout's own background
                // remains.
                InputStream imageStream = getContentResolver().openInputStream(ProfileSettings.instance.getWallpaperUri());
                Drawable wallpaper = Drawable.createFromStream(imageStream, ProfileSettings.instance.getWallpaperUri().toString());

                View root = findViewById(R.id.tutorial_root);
                root.setBackground(wallpaper);
            } catch (FileNotFoundException e) {
                Log.e("Nimbus", "Error loading the selected image for wallpaper", e);
            }

            Intent intent = getIntent();
            isFirstRun = intent.getBooleanExtra("isFirstRun", false);

            bottomPager = findViewById(R.id.pager_bottom_tutorial);
            topPager = findViewById(R.id.pager_top_tutorial);
            TutorialTextAdapter topPagerAdapter = new TutorialTextAdapter(getSupportFragmentManager());
            TutorialSlideAdapter bottomPagerAdapter = new TutorialSlideAdapter(getSupportFragmentManager());
            ImageButton nextButton = findViewById(R.id.btnTutorialNext);
            Button skipButton = findViewById(R.id.btnSkip);
            // Six indicators, one per adapter page; onPageSelected indexes this array with the
            // page position.
            pageIndicators = new ImageView[]{
                    findViewById(R.id.page1_indicator),
                    findViewById(R.id.page2_indicator),
                    findViewById(R.id.page3_indicator),
                    findViewById(R.id.page4_indicator),
                    findViewById(R.id.page5_indicator),
                    findViewById(R.id.page6_indicator),
            };

            bottomPager.setPageMargin(0);
            bottomPager.setAdapter(bottomPagerAdapter);
            // setOffscreenPageLimit keeps three bottom pages on each side of the current one in
            // memory, and two for the top pager.
            bottomPager.setOffscreenPageLimit(3);
            bottomPager.setCurrentItem(0);

            // Links the top pager to the bottom one; onDestroy clears the link.
            topPager.setLinkedPager(bottomPager);
            topPager.setPageMargin(0);
            topPager.setAdapter(topPagerAdapter);
            topPager.setOffscreenPageLimit(2);
            topPager.setCurrentItem(0);
            // Only the top pager reports page changes, so it drives the indicators and the
            // alignment check.
            topPager.addOnPageChangeListener(this);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = topPager.getCurrentItem();

                    if (position < topPager.getAdapter().getCount() - 1) {
                        // The bottom pager is moved before the top one, both animated, so they
                        // land on the same page.
                        bottomPager.setCurrentItem(position + 1, true);
                        topPager.setCurrentItem(position + 1, true);
                    } else {
                        finishTutorial();
                    }
                }
            });

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishTutorial();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null checks cover the redirect branch of onCreate, where neither pager is assigned.
        if (topPager != null) {
            topPager.setLinkedPager(null);
        }
        if (bottomPager != null) {
            bottomPager.destroyDrawingCache();
        }
    }

    /**
     * Required by OnPageChangeListener; scroll offsets are not used.
     */
    @Override
    public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Make sure the pages are always equal after swipe
        if ((state == ViewPager.SCROLL_STATE_IDLE) && (bottomPager.getCurrentItem() != topPager.getCurrentItem())) {
            int currentItem = topPager.getCurrentItem();
            bottomPager.setCurrentItem(currentItem, false);
        }
    }

    @Override
    public void onPageSelected(int pageIndex) {
        // Exactly one indicator, at pageIndex, gets the current drawable, and every other one is
        // reset.
        for (int i = 0; i < pageIndicators.length; i++) {
            if (i == pageIndex) {
                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator_current);
            } else {
                pageIndicators[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }

    private final class TutorialSlideAdapter extends FragmentPagerAdapter {

        /**
         * Index 0 has no image and the analytics name "blank"; both arrays must hold at least
         * getCount() entries.
         */
        final int[] imageResIds = new int[]{0, R.drawable.slide_timeline_top_sm, R.drawable.slide_timeline_swipe_sm, R.drawable.slide_meter, R.drawable.slide_reminders, R.drawable.slide_logbook};
        final String[] analyticsNames = new String[]{"blank", "Tutorial - Timeline - Add Data", "Tutorial - Timeline - Navigation", "Tutorial - Meter - Pairing", "Tutorial - Reminders", "Tutorial - Logbook"};

        public TutorialSlideAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public TutorialFragment getItem(int position) {

            TutorialFragment tutorialFragment = TutorialFragment.newInstance();
            // Passes the image and the analytics name, with icon and title left as 0.
            tutorialFragment.configure(imageResIds[position], 0, 0, analyticsNames[position]);
            return tutorialFragment;
        }

        @Override
        public int getCount() {
            // Must match the text adapter's count and the six indicators, or the pagers and
            // indicators fall out of step.
            return 6;
        }
    }

    private final class TutorialTextAdapter extends FragmentPagerAdapter {

        /**
         * The first two pages have no icon.
         */
        final int[] iconResIds = new int[]{0, 0, R.drawable.icon_swipe, R.drawable.icon_bluetooth, 2131231135, R.drawable.icon_rotate};
        final int[] titleResIds = new int[]{R.string.tutorial_tour_the_app, R.string.tutorial_add_data_info, R.string.tutorial_swipe_to_navigate, R.string.tutorial_pair_meter, R.string.tutorial_reminders, R.string.tutorial_rotate_for_logbook};

        public TutorialTextAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public TutorialFragment getItem(int position) {

            TutorialFragment tutorialFragment = TutorialFragment.newInstance();
            // Passes icon and title, with no image and a null analytics name.
            tutorialFragment.configure(0, iconResIds[position], titleResIds[position], null);
            return tutorialFragment;
        }

        @Override
        public int getCount() {
            return 6;
        }
    }
}
