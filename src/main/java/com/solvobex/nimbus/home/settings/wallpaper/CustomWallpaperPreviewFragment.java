/*
 * Shows a full-screen preview of an image given by Uri and lets the user make it the wallpaper.
 * newInstance packs the Uri, selection index and new-image flag into the fragment arguments, and
 * onViewCreated reads them back. It then decodes the image through the content resolver into the
 * preview ImageView, or pops the fragment with a toast if the image cannot be read. The Set button
 * shows only for a new image or one whose path differs from the current wallpaper. It writes the
 * Uri to ProfileSettings and notifies the host activity through the WallpaperChangedListener that
 * onAttach casts and onDetach clears.
 */
package com.solvobex.nimbus.home.settings.wallpaper;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

import java.io.FileNotFoundException;

/**
 * CustomWallpaperPreviewFragment
 *
 * Provides the preview screen for the user's own image (slot 0); Set stores it as the profile
 * image and as the wallpaper.
 */
public class CustomWallpaperPreviewFragment extends NimbusBaseFragment
{
	/**
	 * Argument keys under which newInstance stores the preview Uri and the selection index for
	 * onViewCreated to read back.
	 */
	private static final String PREVIEW_URI = "preview_uri";
	private static final String SELECTION_INDEX = "selection_index";
	/**
	 * Argument key telling whether the image was just picked from the gallery rather than the
	 * saved custom image.
	 */
	private static final String NEW_WALLPAPER = "new_wallpaper";

	/**
	 * Read from the arguments in onViewCreated and kept as a field because the Set click handler
	 * reads it later.
	 */
	private Uri mPreviewImageUri;
	/**
	 * The host activity as cast in onAttach; null before attach, after detach, or when the
	 * activity does not implement the interface.
	 */
	private WallpaperChangedListener mWallpaperChangedListener = null;

	/**
	 * Finish and return to the parent activity
	 */
	private void finish()
	{
		// Pops the fragment manager's most recent back-stack entry, which leaves the preview when
		// it was pushed onto the back stack.
		getFragmentManager().popBackStack();
	}

	/**
	 * Swaps the action bar's title, logo and icon for a custom back-navigation view; the
	 * transparent drawables keep the logo and icon slots empty.
	 */
	private void initializeActionBar()
	{
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
		actionBar.setIcon(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_back_nav);
		TextView txtUpNavigation = (TextView) getView(R.id.txt_up_navigation);
		txtUpNavigation.setText(R.string.back);
		txtUpNavigation.setOnClickListener(view -> finish());
	}

	/**
	 * Values go into arguments rather than fields so they survive the framework recreating the
	 * fragment; selectionIndex becomes the slot passed to setWallpaper.
	 */
	public static final CustomWallpaperPreviewFragment newInstance(Uri previewUri, int selectionIndex, boolean newWallpaper)
	{
		final CustomWallpaperPreviewFragment fragment = new CustomWallpaperPreviewFragment();
		final Bundle args = new Bundle();
		args.putInt(SELECTION_INDEX, selectionIndex);
		args.putParcelable(PREVIEW_URI, previewUri);
		args.putBoolean(NEW_WALLPAPER, newWallpaper);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails for an activity without WallpaperChangedListener; the error is logged and the
			// listener stays null.
			mWallpaperChangedListener = (WallpaperChangedListener) getActivity();
		}
		catch (ClassCastException e)
		{
			Log.e("Nimbus", "Activity " + getActivity().toString()
					+ " Does not implement WallpaperChangedListener.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropped so the fragment keeps no reference to the activity once detached.
		mWallpaperChangedListener = null;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Analytics.trackScreen("Wallpaper Setter");
		final View previewLayout = view.findViewById(R.id.wallpaper_preview_layout);
		final View setButton = previewLayout.findViewById(R.id.btnSet);
		final View backButton = previewLayout.findViewById(R.id.btnBack);
		final ImageView previewBackground = (ImageView) previewLayout.findViewById(R.id.wallpaper_preview_background);
		// Absent arguments read as 0 and false.
		final int selectionIndex = getArguments().getInt(SELECTION_INDEX);
		final boolean newWallpaper = getArguments().getBoolean(NEW_WALLPAPER);
		mPreviewImageUri = getArguments().getParcelable(PREVIEW_URI);

		try {
			// createFromStream returns null when the data cannot be decoded; that is turned into a
			// FileNotFoundException so unreadable and undecodable images share one exit.
			Drawable drawable = Drawable.createFromStream(getActivity().
					getContentResolver().openInputStream(mPreviewImageUri), mPreviewImageUri.toString());
			if (drawable == null) {
				throw new FileNotFoundException("Unable to decode " + mPreviewImageUri);
			}
			// mutate gives this drawable its own state, so later changes to it don't reach other
			// drawables from the same source.
			previewBackground.setImageDrawable(drawable.mutate());
		}
		catch (FileNotFoundException e) {
			Log.e("Nimbus", "Error loading the selected image for wallpaper editor", e);
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(
					R.string.image_selection_error_toast), Toast.LENGTH_LONG).show();
			// Returns before any button listener or the action bar is set up.
			finish();
			return;
		}

		backButton.setOnClickListener(v -> finish());

		// A newly picked image can always be set; the saved one only when it is not the current
		// wallpaper.
		if (newWallpaper || !ProfileSettings.instance.getWallpaperUri().getPath().
				equals(mPreviewImageUri.getPath())) {
			// The check compares Uri paths only, so a saved image whose path matches
			// getWallpaperUri leaves the button hidden even if the Uris differ elsewhere.
			setButton.setVisibility(View.VISIBLE);
			// For example, selection index 0 gives the description bg0.
			view.setContentDescription("bg" + selectionIndex);
			setButton.setOnClickListener(v -> {
				// Stored as the custom image first, then made the wallpaper of the selected slot,
				// then the host is told so it can refresh.
				ProfileSettings.instance.setCustomWallpaperUri(mPreviewImageUri);
				ProfileSettings.instance.setWallpaper(selectionIndex, mPreviewImageUri);
				mWallpaperChangedListener.onWallpaperChanged();
			});
		}
		initializeActionBar();
	}
}
