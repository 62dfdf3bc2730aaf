/*
 * Hosts the screen for one card type. onCreate first stops if the saved permission state differs
 * from the current one. It sends the user to HomeActivity when no wallpaper URI is stored.
 * Otherwise it pairs a content fragment with a summary fragment for types 1 to 4 and adds both to
 * their containers. New cards reach the content fragment as request code 2000 with RESULT_OK,
 * through onActivityResult or onCardCreated. When the activity finishes, onPause recomputes the
 * matching model's global extremes.
 */
package com.solvobex.nimbus.card.views;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Carbs;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.Insulin;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.card.views.base.BaseCardEditFragment;
import com.solvobex.nimbus.card.views.base.CardDetailFragment;
import com.solvobex.nimbus.card.views.base.ScrollingCardViewFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.carbs.CarbsListFragment;
import com.solvobex.nimbus.card.views.carbs.CarbsSummaryFragment;
import com.solvobex.nimbus.card.views.glucose.GlucoseCardPagerFragment;
import com.solvobex.nimbus.card.views.glucose.GlucoseSummaryFragment;
import com.solvobex.nimbus.card.views.insulin.InsulinListFragment;
import com.solvobex.nimbus.card.views.insulin.InsulinSummaryCard;
import com.solvobex.nimbus.card.views.weight.WeightListCard;
import com.solvobex.nimbus.card.views.weight.WeightSummaryCard;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusPermissionActivity;
import app.profile.settings.ProfileSettings;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Activity for the card view page.
 */
public class CardViewActivity extends NimbusPermissionActivity implements BaseCardEditFragment.CardCreatedListener {
    /**
     * Scrolling list or pager for the chosen type. It stays null when the type is not 1 to 4, and
     * onCreate checks that to stop early.
     */
    private ScrollingCardViewFragment contentFragment;
    private CardDetailFragment detailFragment;
    /**
     * Kept so onPause can pick the model to update; 0 matches no case.
     */
    private int cardType = 0;

    /**
     * Both fragments go into one transaction, tagged by their base class names.
     * commitAllowingStateLoss lets the commit go ahead even after instance state has been saved.
     */
    private void commitFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.add(R.id.scrolling_card_view_container, contentFragment, ScrollingCardViewFragment.class.getName());
        trans.add(R.id.detail_view_container, detailFragment, CardDetailFragment.class.getName());
        trans.commitAllowingStateLoss();
    }

    /**
     * Maps 1 to glucose, 2 to insulin, 3 to carbs and 4 to weight. Any other value is invalid,
     * including the 0 default that onCreate uses when the extra is missing.
     */
    private void createFragments(final int cardType) {
        this.cardType = cardType;
        switch (cardType) {
            case 1:
                contentFragment = new GlucoseCardPagerFragment();
                detailFragment = new GlucoseSummaryFragment();
                break;
            case 2:
                contentFragment = new InsulinListFragment();
                detailFragment = new InsulinSummaryCard();
                break;
            case 3:
                contentFragment = new CarbsListFragment();
                detailFragment = new CarbsSummaryFragment();
                break;
            case 4:
                contentFragment = new WeightListCard();
                detailFragment = new WeightSummaryCard();
                break;
            default:
                Log.e("Nimbus", "Invalid Card Type for CardViewFragment");
                // finish() does not stop this method, so it returns here while contentFragment
                // is still null.
                finish();
                return;
        }

        // All intent extras become the content fragment's arguments, not just card_type.
        contentFragment.setArguments(getIntent().getExtras());
    }

    /**
     * A null wallpaper URI is taken to mean settings are not loaded. Meal times are reset before
     * true is returned.
     */
    private boolean sharedPrefsNotLoaded() {
        Uri imgUri = ProfileSettings.instance.getWallpaperUri();
        if (imgUri == null) {
            ProfileSettings.instance.resetMealTimes();
            return true;
        }
        return false;
    }

    public void refreshDetail() {
        detailFragment.refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2000 with RESULT_OK is forwarded to the content fragment; every result
        // still reaches the superclass.
        if (requestCode == 2000 && resultCode == RESULT_OK) {
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // While an edit fragment under either tag is shown, back pops it instead of leaving the
        // activity.
        if (fm.findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null ||
            fm.findFragmentByTag(TimestampedCard.CLASS_NAME) != null) {
            fm.popBackStackImmediate();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    @Override
    public void onCardCreated(Intent data) {
        // Refreshes the summary first, then hands the card over as a successful request-2000
        // result.
        refreshDetail();
        contentFragment.onActivityResult(2000, RESULT_OK, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, a changed permission state sets the idling flag and finishes before any
        // view is built.
        if (savedInstanceState != null && Nimbus.getInstance().permissionsChanged(savedInstanceState)) {
            Log.e("Nimbus", "CardViewActivity -> Determined system permission change, restarting the app");
            Nimbus.idlingEnabled = true;
            finish();
            return;
        }

        // Without a wallpaper URI, HomeActivity is started with CLEAR_TOP and no animation, and
        // this task is removed.
        if (sharedPrefsNotLoaded()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finishAndRemoveTask();
            return;
        }

        setContentView(R.layout.activity_card_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        int cardType = getIntent().getIntExtra("card_type", 0);
        createFragments(cardType);
        // createFragments already finished the activity for an unknown type.
        if (contentFragment == null) {
            return;
        }

        try {
            ImageView backgroundCardImg = findViewById(R.id.background_card_container);
            // Only a missing file is caught. In that case the background stays unset and the
            // fragments are still committed.
            Uri imgUri = ProfileSettings.instance.getWallpaperUri();
            InputStream stream = getContentResolver().openInputStream(imgUri);
            Drawable wallpaper = Drawable.createFromStream(stream, imgUri.toString());
            backgroundCardImg.setImageDrawable(wallpaper);
        } catch (FileNotFoundException e) {
            Log.e("Nimbus", "Error loading the selected image for wallpaper", e);
        }
        commitFragments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when leaving for good, the current type's global min/max is recomputed with true.
        // For carbs only the max is recomputed.
        if (isFinishing()) {
            switch (cardType) {
                case 1:
                    Glucose.updateGlobalMinMax(true);
                    break;
                case 2:
                    Insulin.updateGlobalMinMax(true);
                    break;
                case 3:
                    Carbs.updateGlobalMax(true);
                    break;
                case 4:
                    Weight.updateGlobalMinMax(true);
                    break;
                default:
                    Log.e("Nimbus", "Invalid Card Type for CardViewFragment in onPause()");
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can detect a permission change on recreation.
        Nimbus.getInstance().putPermissionState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // On a final stop, orientation returns to sensor-driven unless analytics is disabled.
        if (isFinishing() && !Nimbus.isAnalyticsDisabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
