/*
 * Shows a full-screen preview of one bundled wallpaper and lets the user apply it. The hosting
 * screen creates it through newInstance, which puts the image URI and grid index into the fragment
 * arguments. onViewCreated reads them back, loads the image through the content resolver and wires
 * the back and set buttons. Applying a wallpaper saves it in ProfileSettings and then notifies the
 * host through the WallpaperChangedListener captured in onAttach. The fragment closes itself by
 * popping the back stack.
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
import androidx.fragment.app.FragmentManager;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

import java.io.FileNotFoundException;

/**
 * DefaultWallpaperPreviewFragment
 *
 * Provides the preview screen for default wallpaper images
 */
public class DefaultWallpaperPreviewFragment extends NimbusBaseFragment
{
	/**
	 * Argument keys shared by newInstance and onViewCreated; both sides must use the same key for
	 * each value.
	 */
	private static final String PREVIEW_URI = "preview_uri";
	private static final String SELECTION_INDEX = "selection_index";

	/**
	 * Read from the arguments in onViewCreated and read again later by the set button's click
	 * handler.
	 */
	private Uri mPreviewImageUri;
	/**
	 * Holds the host activity only while attached. It is null before onAttach, after onDetach, or
	 * when the host does not implement the interface.
	 */
	private WallpaperChangedListener mWallpaperChangedListener = null;

	/**
	 * Finish and return to the parent activity
	 */
	private void finish()
	{
		final FragmentManager fm = getFragmentManager();
		// Pops the top back stack entry, which is this fragment because WallpaperActivity adds its
		// previews with addToBackStack.
		fm.popBackStack();
	}

	/**
	 * Setup the action bar for the fragment
	 */
	private void initializeActionBar()
	{
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		final ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));
		actionBar.setIcon(new ColorDrawable(getResources().getColor(R.color.nimbus_transparent)));

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		// The custom view provides the txt_up_navigation label, so it is set before that label is
		// looked up below.
		actionBar.setCustomView(R.layout.actionbar_back_nav);

		TextView txtUpNavigation = (TextView)getView(R.id.txt_up_navigation);
		txtUpNavigation.setText(R.string.back);
		txtUpNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Keeps the image URI and grid index in the fragment arguments so they survive recreation; the
	 * index is later used both for saving and for the content description.
	 */
	public static final DefaultWallpaperPreviewFragment newInstance(Uri previewUri, int selectionIndex)
	{
		final DefaultWallpaperPreviewFragment fragment = new DefaultWallpaperPreviewFragment();

		final Bundle args = new Bundle();
		args.putInt(SELECTION_INDEX, selectionIndex);
		args.putParcelable(PREVIEW_URI, previewUri);

		fragment.setArguments(args);
		return fragment;
	}

	private void showWallpaperError()
	{
		Toast.makeText(getActivity().getApplicationContext(), getResources().getString(
					R.string.image_selection_error_toast), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast fails when the host does not implement WallpaperChangedListener; the error
			// is only logged and the field stays null.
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
		// Cleared so the fragment keeps no reference to an activity it is no longer attached to.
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
		final int selectionIndex = getArguments().getInt(SELECTION_INDEX);
		mPreviewImageUri = getArguments().getParcelable(PREVIEW_URI);

		try {
			// The URI string is also passed as the drawable's source name. The drawable is mutated
			// so that changes to it do not carry over to other drawables sharing its constant
			// state.
			Drawable drawable = Drawable.createFromStream(getActivity().
					getContentResolver().openInputStream(mPreviewImageUri), mPreviewImageUri.toString());

			previewBackground.setImageDrawable(drawable.mutate());
		}
		catch (FileNotFoundException e) {
			Log.e("Nimbus", "Error loading the selected image for wallpaper editor", e);
			showWallpaperError();
			finish();
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The set button is made visible and wired only when the preview's path differs from the
		// current wallpaper's path, so previewing the wallpaper already in use leaves the button
		// as the layout defines it.
		if (!ProfileSettings.instance.getWallpaperUri().getPath().
				equals(mPreviewImageUri.getPath())) {
			setButton.setVisibility(View.VISIBLE);
			view.setContentDescription("bg" + selectionIndex);
			setButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the index and URI first; the host's onWallpaperChanged then pops this
					// fragment and updates the grid checks.
					ProfileSettings.instance.setWallpaper(selectionIndex,
							mPreviewImageUri);
					mWallpaperChangedListener.onWallpaperChanged();
				}
			});
		}
		initializeActionBar();
	}

}
