/*
 * Runs the wallpaper selection grid of ten checkable thumbnails, where slot 0 is a gallery image
 * picked by the user and slots 1 to 9 are bundled drawables. onCreate sends the user to the home
 * screen when settings are not loaded; otherwise it builds android.resource URIs for the bundled
 * images, wires the thumbnails and installs the gallery fetcher and setter. Tapping a bundled slot
 * opens a DefaultWallpaperPreviewFragment. Tapping slot 0 first checks the media or storage
 * permission, then either opens the gallery picker, whose result reaches GalleryWallpaperSetter
 * through onActivityResult, or previews the stored custom image. Once the back stack is empty
 * again, refreshCustomWallpaper runs, and an applied choice arrives through onWallpaperChanged.
 */
package com.solvobex.nimbus.home.settings.wallpaper;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.kronos.Meter.MeterBrand;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusPermissionActivity;
import com.solvobex.nimbus.shared.widgets.CheckableImageView;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusPermission;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class WallpaperActivity extends NimbusPermissionActivity implements
		FragmentManager.OnBackStackChangedListener, WallpaperChangedListener {
	/**
	 * Starts the system image picker. The chosen image comes back later through onActivityResult,
	 * so getBitmapUri always returns null and fetchBitmap ignores the return value.
	 */
	private class GalleryWallpaperUriFetcher implements WallpaperUriFetcher {

		@Override
		public void fetchBitmap() {
			getBitmapUri();
		}

		@Override
		public Uri getBitmapUri() {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Make sure we can use the chosen return data
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Request code 0; onActivityResult does not check it, so any OK result is treated as a
			// picked image.
			startActivityForResult(intent, 0);
			return null;
		}
	}

	public class GalleryWallpaperSetter implements WallpaperSetter {

		/**
		 * Decodes the picked image, scales it to a fixed 200 by 355 thumbnail for slot 0, then
		 * opens the slot 0 preview with new_wp set to true.
		 */
		@Override
		public void onOkUri(Uri uri) {
			try {
				// Get the input stream of the selected image
				Bitmap bitmap = Bitmap
						.createScaledBitmap(BitmapFactory
								.decodeStream(getContentResolver().openInputStream(
										uri)), 200, 355, false);
				BitmapDrawable drawable = new BitmapDrawable(getResources(),
						bitmap);
				mImage1.setImageDrawable(drawable);
				launchPreview(0, uri, true);
			} catch (FileNotFoundException e) {
				Log.e("Nimbus",
						"Error loading the selected image for wallpaper editor", e);
				ProfileSettings.instance.setCustomWallpaperUri(emptyUri);
				refreshCustomWallpaper();
				showWallpaperError();
			}
		}

	}

	public static final int REQUEST_SET_WALLPAPER = 5;
	public static final String RESOURCE_URI_PREFIX = "android.resource://";
	/**
	 * Resource ids in grid order, where index 0 is the placeholder for the custom slot. These
	 * arrays are static, so the slot 1 choice written by configDefaultWallpaper and
	 * setWallpaperResources carries over to later activity instances. Both arrays must keep the
	 * same length as mImageViews, which is 10.
	 */
	private static final int[] mResourceIds = {R.drawable.bgcus, R.drawable.bg0,
			R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
			R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8};
	private static final int[] mThumbnailResourceIds = {R.drawable.bgcusthumb,
			R.drawable.bg0thumb, R.drawable.bg1thumb, R.drawable.bg2thumb,
			R.drawable.bg3thumb, R.drawable.bg4thumb, R.drawable.bg5thumb,
			R.drawable.bg6thumb, R.drawable.bg7thumb, R.drawable.bg8thumb};
	/**
	 * Filled by setWallpaperResources with one URI per grid slot built from mResourceIds; index 0
	 * holds the placeholder's resource URI, not the custom image.
	 */
	private static Uri[] mWallpaperUris = new Uri[10];
	private CheckableImageView mImage1;
	private CheckableImageView mImage2;
	private CheckableImageView mImage3;
	private CheckableImageView mImage4;
	private CheckableImageView mImage5;
	private CheckableImageView mImage6;
	private CheckableImageView mImage7;
	private CheckableImageView mImage8;
	private CheckableImageView mImage9;
	private CheckableImageView mImage10;

	/**
	 * Set in onCreate. The setter receives picker results, and the fetcher starts the picker for
	 * slot 0.
	 */
	WallpaperSetter setter;
    WallpaperUriFetcher fetcher;

	private CheckableImageView mImageViews[];
	private AlertDialog mPermissionDialog;

	private static final int EXTENDED_DEBOUNCE_INTERVAL = 500;
	/**
	 * Time of the last accepted thumbnail click in elapsedRealtime milliseconds; it changes only
	 * when a click gets through.
	 */
	long mLastClickTime = 0;

	/**
	 * Stored as the custom wallpaper URI to drop a custom image that failed to load.
	 */
	private static final Uri emptyUri = Uri.parse("");

	public WallpaperSetter getWallpaperSetter() {
        return setter;
    }

    /**
	 * Determine the default wallpaper and set it into the default position
	 */
	private void configDefaultWallpaper()
	{
		final Uri defaultWallpaperUri = Uri.parse(new StringBuilder()
			.append(RESOURCE_URI_PREFIX)
			.append(getResources().getResourceName(R.drawable.bg0).replace(":", "/"))
			.toString())
		;
		final Uri logoUri = ProfileSettings.instance.getLogoUri();
		// A stored logo URI whose path differs from the bg0 path switches slot 1 to the alternate
		// image; a null logo, or one with the same path, keeps bg0.
		if ((logoUri != null) &&
				(!logoUri.getPath().equals(defaultWallpaperUri.getPath()))) {
			Log.v("Nimbus", "Using the Brightway wallpaper in the default position");
			mResourceIds[1] = R.drawable.bg0meijer;
			mThumbnailResourceIds[1] = R.drawable.bg0meijerthumb;
		}
		else {
			Log.v("Nimbus", "Using the Corvana wallpaper in the default position");
			mResourceIds[1] = R.drawable.bg0;
			mThumbnailResourceIds[1] = R.drawable.bg0thumb;
		}
	}

	private void initializeActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setLogo(new ColorDrawable(getResources().
					getColor(R.color.nimbus_transparent)));
			actionBar.setIcon(new ColorDrawable(getResources().
					getColor(R.color.nimbus_transparent)));

			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			actionBar.setCustomView(R.layout.actionbar_back_nav);

			// The tint applies only when exactly one meter is bonded and it has the brand tested
			// here; zero or several meters keep the default colour.
			final List<Meter> meters = Meter.getAllBondedMeters();
			if ((meters.size() == 1) && (meters.get(0).getMeterBrand() == MeterBrand.AMAZON)) {
				actionBar.setBackgroundDrawable(new ColorDrawable(getResources().
						getColor(R.color.amazon_orange)));
			}
		}
		TextView txtUpNavigation = (TextView)findViewById(R.id.txt_up_navigation);
		txtUpNavigation.setText(R.string.settings);
		// Leaving through this label slides the grid out to the right.
		txtUpNavigation.setOnClickListener(view -> {
			finish();
			overridePendingTransition(R.anim.slide_in_from_left,
					R.anim.slide_out_to_right);
		});
	}

	private void initializeThumbnails() {
		// Paints each slot with its bundled thumbnail first, so slot 0 shows the placeholder
		// unless the custom image loads below.
		for (int i = 0; i < mImageViews.length; i++) {
			Drawable drawable = this.getResources().getDrawable(
					mThumbnailResourceIds[i], null).mutate();
			mImageViews[i].setImageDrawable(drawable);
		}

		// The custom thumbnail overrides the placeholder in slot 0 only when a custom wallpaper path
		// is stored.
		if (!ProfileSettings.instance.getCustomWallpaperUri().getPath().isEmpty()) {
			InputStream imageStream;
			try {
				imageStream = getContentResolver()
						.openInputStream(ProfileSettings.instance.getCustomWallpaperUri());
				Bitmap thumb = BitmapFactory.decodeStream(imageStream);
				// Scaled to the same 200 by 355 size that GalleryWallpaperSetter uses.
				thumb = Bitmap.createScaledBitmap(thumb, 200, 355, false);
				BitmapDrawable customDrawable = new BitmapDrawable(
						getResources(), thumb);
				mImageViews[0].setImageDrawable(customDrawable);
			} catch (FileNotFoundException e) {
				Log.e("Nimbus",
						"Error loading the selected image for wallpaper editor", e);
				// A stored URI that can no longer be opened is replaced by emptyUri;
				// refreshCustomWallpaper then moves the selection off slot 0 if needed and
				// repaints the thumbnails.
				ProfileSettings.instance.setCustomWallpaperUri(emptyUri);
				refreshCustomWallpaper();
				showWallpaperError();
			}
		}
	}

	private void launchCustomWallpaperPreview() {
		// With no custom image stored, tapping slot 0 opens the gallery picker; otherwise it
		// previews the stored image with new_wp set to false.
		if (ProfileSettings.instance.getCustomWallpaperUri().getPath().isEmpty()) {
			fetcher.fetchBitmap();
		} else {
			launchPreview(0, ProfileSettings.instance.getCustomWallpaperUri(), false);
		}
	}

	private void launchPreview(final int index, Uri imageUri, boolean new_wp) {
		final Fragment previewFragment;
		String fragmentName;

		// Slot 0 uses the custom preview fragment, tagged with its class name, and other slots use
		// the default preview without a tag. Both are added on top of the grid and placed on the
		// back stack, so popping them makes onBackStackChanged run.
		if (index == 0) {
			previewFragment = CustomWallpaperPreviewFragment.newInstance(imageUri,
					index, new_wp);
			fragmentName = CustomWallpaperPreviewFragment.class.getName();
			final FragmentTransaction fragmentTransaction = Nimbus.getInstance()
					.beginAnimatedTransaction(getSupportFragmentManager(),
							R.animator.slide_in_from_right,
							R.animator.slide_out_to_right, 0,
							R.animator.slide_out_to_right);
			fragmentTransaction.add(R.id.wallpaper_activity_root, previewFragment, fragmentName);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else {
			previewFragment = DefaultWallpaperPreviewFragment.newInstance(imageUri,
					index);

			final FragmentTransaction fragmentTransaction = Nimbus.getInstance()
					.beginAnimatedTransaction(getSupportFragmentManager(),
							R.animator.slide_in_from_right,
							R.animator.slide_out_to_right, 0,
							R.animator.slide_out_to_right);
			fragmentTransaction.add(R.id.wallpaper_activity_root, previewFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	private void setImageViewClickListeners() {

		final DebouncedClickListener wallpaperClickListener = new DebouncedClickListener() {

			@Override
			public void onClick(View view) {
				// Drops clicks that come within 500 ms of the last accepted one. For example,
				// after a click accepted at 1000, a tap at 1300 is ignored and a tap at 1600 is
				// accepted.
				if (SystemClock.elapsedRealtime() - WallpaperActivity.this.mLastClickTime < EXTENDED_DEBOUNCE_INTERVAL) {
					return;
				}
				WallpaperActivity.this.mLastClickTime = SystemClock.elapsedRealtime();
				onDebounceClick(view);
			}

			@Override
			public void onDebounceClick(View v) {

				// The tag is set below to the slot position, so index lines up with mWallpaperUris
				// and mThumbnailResourceIds.
				final int index = (Integer) v.getTag();

				if (index == 0) {

					// Android 13 and later check the media permission, older versions the external
					// storage permission. Without it, the request's outcome arrives in
					// onNimbusRequestPermissionResult.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						if (WallpaperActivity.this.haveNimbusPermission(NimbusPermission.MEDIA_PERMISSION)) {
							launchCustomWallpaperPreview();
						} else {
							requestNimbusPermission(NimbusPermission.MEDIA_PERMISSION, getString(R.string.wallpaper_storage_justification));
						}
					} else {
						if (WallpaperActivity.this.haveNimbusPermission(NimbusPermission.USE_EXTERNAL_STORAGE)) {
							launchCustomWallpaperPreview();
						} else {
							requestNimbusPermission(NimbusPermission.USE_EXTERNAL_STORAGE, getString(R.string.wallpaper_storage_justification));
						}
					}
				} else {
					launchPreview(index, mWallpaperUris[index], false);
				}
			}

		};

		// One shared listener serves every slot, and the tag tells the slots apart.
		for (int i = 0; i < mImageViews.length; i++) {

			mImageViews[i].setOnClickListener(wallpaperClickListener);
			mImageViews[i].setTag(i);
		}

	}

	private void setWallpaperResources()
	{
		final Uri defaultWallpaperUri = Uri.parse(new StringBuilder()
			.append(RESOURCE_URI_PREFIX)
			.append(getResources().getResourceName(R.drawable.bg0).replace(":", "/"))
			.toString())
		;
		final Uri logoUri = ProfileSettings.instance.getLogoUri();
		if ((logoUri != null) &&
				(!logoUri.getPath().equals(defaultWallpaperUri.getPath()))) {
			Log.v("Nimbus", "Using the Brightway wallpaper in the default position");
			mResourceIds[1] = R.drawable.bg0meijer;
			mThumbnailResourceIds[1] = R.drawable.bg0meijerthumb;
		}
		else {
			Log.v("Nimbus", "Using the Corvana wallpaper in the default position");
			mResourceIds[1] = R.drawable.bg0;
			mThumbnailResourceIds[1] = R.drawable.bg0thumb;
		}

		// Runs after slot 1 is chosen above, because the loop reads mResourceIds[1].
		for (int i = 0; i < mWallpaperUris.length; i++) {
			final String resourceUriString =
					new StringBuilder()
							.append(RESOURCE_URI_PREFIX)
							.append(
									getResources().
											getResourceName(mResourceIds[i]).replace(":", "/")
							).toString();
			mWallpaperUris[i] = Uri.parse(resourceUriString);
		}
	}

	private boolean sharedPrefsNotLoaded() {
		// A null wallpaper URI counts as unloaded settings. Meal times are reset, and onCreate
		// sends the user home instead of building the grid.
		if (ProfileSettings.instance.getWallpaperUri() == null) {
			ProfileSettings.instance.resetMealTimes();
			return true;
		}
		return false;
	}

	private void showWallpaperError()
	{
		Toast.makeText(getApplicationContext(), getResources().getString(
					R.string.image_selection_error_toast), Toast.LENGTH_LONG).show();
	}

	private void updateImageViews() {
		// Only the slot matching the stored wallpaper id is checked; an id outside 0 to 9 leaves
		// every slot unchecked.
		final int checkedIndex = ProfileSettings.instance.getWallpaperId();
		for (int i = 0; i < mImageViews.length; i++) {
			mImageViews[i].setChecked((i == checkedIndex));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks are ignored; only RESULT_OK reaches the setter.
		if (resultCode == RESULT_OK) {
			setter.onOkUri(data.getData());
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
		super.onBackPressed();
	}

	@Override
	public void onBackStackChanged() {
		final FragmentManager fm = getSupportFragmentManager();
		// The grid refreshes only once the last preview has left the back stack.
		if (fm.getBackStackEntryCount() == 0) {
			refreshCustomWallpaper();
		}
	}

	/**
	 * Handle instantiation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A permission change since the state was saved ends the activity. Otherwise, missing
		// settings redirect to the home screen and remove this task, with no transition animation.
		if ((savedInstanceState != null) &&
				Nimbus.getInstance().permissionsChanged(savedInstanceState)) {
			Log.e("Nimbus", "WallpaperActivity -> Determined system permissions change, restarting the app");
			Nimbus.idlingEnabled = true;
			finish();
		}
		else if (sharedPrefsNotLoaded()) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finishAndRemoveTask();
			overridePendingTransition(0, 0);
		}
		else {
			setContentView(R.layout.activity_wallpaper_selection);
			mImage1 = (CheckableImageView) this.findViewById(R.id.bgImage1);
			mImage2 = (CheckableImageView) this.findViewById(R.id.bgImage2);
			mImage3 = (CheckableImageView) this.findViewById(R.id.bgImage3);
			mImage4 = (CheckableImageView) this.findViewById(R.id.bgImage4);
			mImage5 = (CheckableImageView) this.findViewById(R.id.bgImage5);
			mImage6 = (CheckableImageView) this.findViewById(R.id.bgImage6);
			mImage7 = (CheckableImageView) this.findViewById(R.id.bgImage7);
			mImage8 = (CheckableImageView) this.findViewById(R.id.bgImage8);
			mImage9 = (CheckableImageView) this.findViewById(R.id.bgImage9);
			mImage10 = (CheckableImageView) this.findViewById(R.id.bgImage10);
			// Array order fixes each slot's index: bgImage1 is slot 0 and bgImage10 is slot 9.
			mImageViews = new CheckableImageView[]{mImage1, mImage2, mImage3,
					mImage4, mImage5, mImage6, mImage7, mImage8, mImage9, mImage10};
			Analytics.trackScreen("Wallpaper Gallery");
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			// Slot 1 and the URIs are settled before the click handlers and thumbnails read them.
			configDefaultWallpaper();
			setWallpaperResources();
			getSupportFragmentManager().addOnBackStackChangedListener(this);
			setImageViewClickListeners();
			setBitmapFetcher(new GalleryWallpaperUriFetcher());
			setter = new GalleryWallpaperSetter();

			initializeThumbnails();
			initializeActionBar();

			final List<Meter> meters = Meter.getAllBondedMeters();
			if ((meters.size() == 1) && (meters.get(0).getMeterBrand() == MeterBrand.AMAZON)) {
				getWindow().setBackgroundDrawable(new ColorDrawable(getResources().
						getColor(R.color.amazon_navy)));
			}
		}
	}

	/**
	 * Handle destruction of the activity
	 */
	@Override
	protected void onDestroy()
	{
		// Dismissed so no dialog outlives the activity's window.
		if (mPermissionDialog != null) {
			mPermissionDialog.dismiss();
			mPermissionDialog = null;
		}

		getSupportFragmentManager().removeOnBackStackChangedListener(this);
		super.onDestroy();
	}

	@Override
	protected void onNimbusRequestPermissionResult(final boolean granted) {
		// A granted permission resumes the slot 0 tap that asked for it.
		if (granted) {
			launchCustomWallpaperPreview();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity and still passes the item on to the superclass.
		case android.R.id.home:
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the stored wallpaper id again each time the activity resumes.
		updateImageViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the permission state that onCreate compares to detect a permission change.
		Nimbus.getInstance().putPermissionState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onWallpaperChanged() {
		ActionBar actionBar = getSupportActionBar();
		// After a wallpaper is chosen, the action bar is restored, the back stack is popped back to
		// the grid and the caller is told the wallpaper changed.
		setResult(RESULT_OK);
		actionBar.show();
		FragmentManager fm = getSupportFragmentManager();
		// The immediate pop closes the preview before the checks are redrawn.
		fm.popBackStackImmediate();
		updateImageViews();
	}

	public void refreshCustomWallpaper() {

		// If the custom slot is selected but no custom image is stored, the selection falls back
		// to slot 1's bundled wallpaper.
		if ((ProfileSettings.instance.getWallpaperId() == 0)
				&& ProfileSettings.instance.getCustomWallpaperUri()
				.getPath().isEmpty()) {
			ProfileSettings.instance.setWallpaper(1, mWallpaperUris[1]);
			updateImageViews();
		}
        // Slot 0's content description depends on whether a custom image is stored.
        if (ProfileSettings.instance.getCustomWallpaperUri().getPath().isEmpty())
            mImage1.setContentDescription("bg-");
        else
            mImage1.setContentDescription("cus");
		initializeActionBar();
		// Repaints the thumbnails so that a newly picked or cleared custom image shows in slot 0.
		initializeThumbnails();
	}

    public void setBitmapFetcher(WallpaperUriFetcher f) {
        this.fetcher = f;
    }

}
