package com.solvobex.nimbus.home.about;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.PrivacyPolicyFragment;
import com.solvobex.nimbus.firstrun.EulaFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DateUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Calendar;

public class AboutFragment extends NimbusBaseFragment implements AdapterView.OnItemClickListener, GestureDetector.OnDoubleTapListener {
    public static final String TAG = AboutFragment.class.getName();

    private HomeActivity mHomeActivity;

    /**
     * Set in onCreateView from the package info. If that lookup fails it stays null, and string
     * concatenation then shows it as the text "null".
     */
    private String mVersionName;

    private TextView mCopyright;

    private View mLogo;
    private ImageView mTopBackground;

    private View mTitle;

    private TextView mVersionText;
    private AboutListAdapter mAboutListAdapter;

    private GestureDetector mDetector;

    /**
     * Kept in a field so that a later applyBlur call, and onDestroy, can remove the same instance
     * that was added.
     */
    ViewTreeObserver.OnDrawListener mOnDrawListener;

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector only goes on to detect double taps when onDown returns true, so
            // without this the fragment's onDoubleTap would never fire.
            return true;
        }
    }

    private void applyBlur() {
        // Waits for the first pre-draw, because blur sizes its bitmap from the parent's measured
        // size, which is zero before layout.
        mTopBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first, so the capture and blur run once and not on every frame.
                mTopBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                mTopBackground.buildDrawingCache();

                // The drawing cache holds the image view as drawn, wallpaper included, and becomes
                // the source bitmap for blur.
                final Bitmap bmp = mTopBackground.getDrawingCache();
                final View v = getView().findViewById(R.id.about_background_parent); // get the reference of the root layout
                // The Runnable is run directly, so the blur and the background reset happen
                // synchronously inside this pre-draw callback on the UI thread.
                new Runnable() {
                    @Override
                    public void run() {
                        blur(bmp, v);

                        // Hide the background
                        mTopBackground.setBackground(null);
                    }
                }.run();

                // Returning true lets the current frame go on drawing.
                return true;
            }
        });

        // This is used to delay the showing the logos until the process of blurring is done
        if (mOnDrawListener != null && mTopBackground != null) {
            // Removing any earlier listener keeps repeat calls from stacking several listeners on
            // the same tree.
            mTopBackground.getViewTreeObserver().removeOnDrawListener(mOnDrawListener);
        }

        // Runs on every draw of the tree. The first frame after the blur makes the four views
        // visible, and later calls only set the same state again.
        mOnDrawListener = () -> {
            mLogo.setVisibility(View.VISIBLE);
            mCopyright.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mVersionText.setVisibility(View.VISIBLE);
        };

        mTopBackground.getViewTreeObserver().addOnDrawListener(mOnDrawListener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void blur(Bitmap bkg, View view) {
        // The parent area is drawn at half size before blurring. With a 1080x1920 parent the
        // overlay is 540x960, so radius 5 covers about twice as much once the drawable is
        // stretched back over the full view.
        float scaleFactor = 0.5f;
        float radius = 5;

        Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(overlay);
        // Shifts by half the parent's offset so the region under the parent lands at the overlay's
        // origin. A source point at y maps to (y - top) / 2, so with top = 200 the source row 200
        // becomes overlay row 0.
        canvas.translate(-view.getLeft() / 2, -view.getTop() / 2);
        canvas.scale(scaleFactor, scaleFactor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the half-size downscale.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bkg, 0, 0, paint);

        RenderScript rs = RenderScript.create(getActivity());

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);

        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so the radius of 5 lies inside
        // that range.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());

        blur.setInput(overlayAlloc);

        blur.setRadius(radius);
        // The allocation is both input and output, so forEach leaves the blurred pixels in
        // overlayAlloc, and copyTo moves them back into overlay.
        blur.forEach(overlayAlloc);

        overlayAlloc.copyTo(overlay);

        // The drawable gets an immutable copy, so recycling overlay below does not clear the new
        // background.
        view.setBackground(new BitmapDrawable(getResources(), overlay.copy(overlay.getConfig(), false)));

        // Each call creates its own RenderScript context and script and frees both before
        // returning.
        rs.destroy();
        blur.destroy();
        overlay.recycle();
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(mOnDrawListener);
        // Clearing the background and the drawing cache lets the bitmaps captured for the blur be
        // released together with the fragment.
        mTopBackground.setBackground(null);
        mTopBackground.destroyDrawingCache();
        super.onDestroy();
    }

    private String getCommitString() {
        return "0adf0eefa" + "";
    }

    private String getMeterList() {
        String metersList = "";
        // Joins the serial numbers of all bonded meters with ", ", so serials A1 and B2 give "A1,
        // B2". With no meters the result is an empty string.
        for (Meter meter : Meter.getAllBondedMeters()) {
            if (!"".equalsIgnoreCase(metersList)) {
                metersList += ", ";
            }

            metersList += meter.getSerialNumber();
        }
        return metersList;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        String commit = getCommitString();
        // The contains check keeps repeated double taps from appending the string a second time.
        if (!mVersionText.getText().toString().contains(commit)) {
            mVersionText.setText(getString(R.string.nimbus_version) + mVersionName + " - " + commit);
        }

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    // LISTVIEW
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long SPAM_DELAY = 250;
        // Ignores a tap within 250 ms of the last time marked through DateUtils. That time is
        // shared static state, so a mark set elsewhere in that window also blocks the tap.
        if (SystemClock.elapsedRealtime() - DateUtils.getLastRefreshTime() < SPAM_DELAY) {
            return;
        }

        // The time is marked before any handling, so the next tap is measured from this one.
        DateUtils.markRefreshTime();

        BaseListItem baseListItem = mAboutListAdapter.getItem(position);
        if (baseListItem != null) {
            // The cast holds because the adapter only adds ListItem entries.
            ListItem listItem = (ListItem) baseListItem;

            // Stays "-" for an unknown tag, so the analytics event below is still logged.
            String analyticsValue = "-";
            int positionItems = listItem.getTag();
            switch (positionItems) {
                case AboutListAdapter.EULA_TAG: {
                    /**
                     * Show End User License Agreement fragment (EULA)
                     */
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    // The child fragment is added into about_root over the list and put on the
                    // back stack, so Back removes it and shows the list again.
                    fragmentTransaction.add(R.id.about_root, EulaFragment.newInstance(), EulaFragment.TAG);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    analyticsValue = "EULA";
                    break;
                }
                case AboutListAdapter.PRIVACY_POLICY_TAG: {
                    /**
                     * Show Privacy Policy fragment
                     */
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.about_root, PrivacyPolicyFragment.newInstance(), PrivacyPolicyFragment.TAG);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();

                    analyticsValue = "Privacy";
                    break;
                }
                case AboutListAdapter.FEEDBACK_TAG: {
                    /**
                     * Show send feedback intent
                     */
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array of addresses, not a single string.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.intent_email_address)});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.intent_email_subject));
                    // The body gives the app version, device, model and SDK level, then the bonded
                    // meter serials from getMeterList.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.intent_version) + mVersionName + "\n" +
                            getString(R.string.intent_device_type) + android.os.Build.DEVICE + "\n" +
                            getString(R.string.intent_model) + android.os.Build.MODEL + "\n" +
                            getString(R.string.intent_os_version) + android.os.Build.VERSION.SDK_INT +
                            "\n" + getString(R.string.bgms) + "\n" + getMeterList());
                    // The message/rfc822 type limits the chooser to apps that handle email.
                    intent.setType("message/rfc822");
                    startActivity(android.content.Intent.createChooser(intent, getString(R.string.intent_chooser_title)));

                    analyticsValue = "Feedback";
                    break;
                }
                case AboutListAdapter.RATE_APP_TAG: {
                    /**
                     * Show Rate Nimbus App Intent
                     */
                    // Using market:// scheme to open play store
                    Intent rateApp = new Intent(Intent.ACTION_VIEW);
                    // Opens the store page for this app's own package name. If no app handles the
                    // market scheme, the error is logged and the tap is still recorded in
                    // analytics.
                    rateApp.setData(Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
                    try {
                        startActivity(rateApp);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Google Play Activity not supported", e);
                    }

                    analyticsValue = "App Rate";
                    break;
                }
                default:
                    break;
            }

            Analytics.logEvent("About Item", "element", analyticsValue);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the nav button and the home menu item can toggle HomeActivity's menu. The cast
        // requires the fragment to be hosted by a HomeActivity.
        mHomeActivity = ((HomeActivity) getActivity());
        mAboutListAdapter = new AboutListAdapter(getActivity());

        PackageManager manager = getActivity().getPackageManager();
        try {
            int mVersionCode = manager.getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            // On NameNotFoundException the stack trace is printed and mVersionName keeps its
            // previous value.
            mVersionName = manager.getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.logScreen("About");

        mVersionText = (TextView) view.findViewById(R.id.about_version_text);
        ListView listView = (ListView) view.findViewById(R.id.listview_about);

        mLogo = view.findViewById(R.id.img_app_icon);
        mTitle = view.findViewById(R.id.text_app_title);
        mCopyright = (TextView) view.findViewById(R.id.text_copyright);

        listView.setAdapter(mAboutListAdapter);
        listView.setOnItemClickListener(this);

        mDetector = new GestureDetector(getActivity(), new MyGestureListener());
        mDetector.setOnDoubleTapListener(this);
        // Every touch on the version text goes to the detector, and returning true makes the view
        // consume all of its own touch events.
        mVersionText.setOnTouchListener((v, event) -> { mDetector.onTouchEvent(event); return true; });

        mVersionText.setText(getString(R.string.nimbus_version) + mVersionName);
        mCopyright.setText(getString(R.string.copyright, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        initializeActionBar();

        mTopBackground = (ImageView) view.findViewById(R.id.about_root_background);

        try {
            if (getActivity() != null) {
                Drawable wallpaper;
                // The URI comes from ProfileSettings. If the file cannot be opened, the error is
                // logged, the image view gets no drawable, and applyBlur still runs.
                InputStream inputStream = getActivity().getContentResolver().openInputStream(ProfileSettings.instance.getWallpaperUri());
                wallpaper = Drawable.createFromStream(inputStream, ProfileSettings.instance.getWallpaperUri().toString());
                mTopBackground.setImageDrawable(wallpaper);
            }
        } catch (FileNotFoundException err) {
            Log.e("Nimbus", "Error loading the selected image for wallpaper", err);
        }

        // Runs last, after the drawable is set, so the pre-draw capture includes the wallpaper.
        applyBlur();
    }

    private void initializeActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Hides the default title, logo and icon and uses a centered custom title view instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.color.nimbus_transparent);
        actionBar.setIcon(R.color.nimbus_transparent);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_centered_title);

        ((ImageView) getActivity().findViewById(R.id.btn_nav_menu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHomeActivity.toggle();
            }
        });

        ((TextView) getView(R.id.text_actionbar_title)).setText(R.string.company_inc);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // The home item toggles the same HomeActivity menu as the nav button in the action
                // bar.
                mHomeActivity.toggle();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
