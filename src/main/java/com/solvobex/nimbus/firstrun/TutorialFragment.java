/*
 * Shows one tutorial slide: a screenshot, an optional extra image and an optional info text, all
 * set through configure() before the view is built. The four values are kept in fields and written
 * to the saved-state bundle, so onCreate can restore them when the fragment is recreated.
 * onViewCreated then applies them to the inflated views. The slide whose info text is the "tour
 * the app" string is handled differently: it swaps the screenshot for a checkmark and shows an
 * arrow and a "profile created" label.
 */
package com.solvobex.nimbus.firstrun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvobex.nimbus.R;

public class TutorialFragment extends Fragment {

	private String description;
	private int extraImageRes;
	private int imageRes;
	private int infoTextRes;

	private static final String STATE_DESCRIPTION = "description";
	private static final String STATE_EXTRA_IMAGE_RES = "extraImageRes";
	private static final String STATE_IMAGE_RES = "imageRes";
	private static final String STATE_INFO_TEXT_RES = "infoTextRes";

		public static TutorialFragment newInstance() {
		return new TutorialFragment();
	}

	/**
	 * Call this before the view is created. The values are not stored as fragment arguments, so
	 * after recreation they come back only through the saved-state bundle.
	 */
	public void configure( int imageRes, int extraImageRes, int infoTextRes, String description) {

		this.imageRes = imageRes;
		this.extraImageRes = extraImageRes;
		this.infoTextRes = infoTextRes;
		this.description = description;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation the bundle is null and the values from configure() are kept. On
		// recreation the saved values overwrite the fields.
		if (savedInstanceState != null) {
			imageRes = savedInstanceState.getInt(STATE_IMAGE_RES);
			extraImageRes = savedInstanceState.getInt(STATE_EXTRA_IMAGE_RES);
			infoTextRes = savedInstanceState.getInt(STATE_INFO_TEXT_RES);
			description = savedInstanceState.getString(STATE_DESCRIPTION);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_IMAGE_RES, imageRes);
		outState.putInt(STATE_EXTRA_IMAGE_RES, extraImageRes);
		outState.putInt(STATE_INFO_TEXT_RES, infoTextRes);
		outState.putString(STATE_DESCRIPTION, description);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Because the parent is null, the layout attributes on the root of the XML are not
		// resolved against the container.
		View tutorialView = inflater.inflate(R.layout.fragment_tutorial_sceen, null);
		return tutorialView;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		
		ImageView screenshot = (ImageView) view.findViewById(R.id.imgScreenshot);
		ImageView extraImage = (ImageView) view.findViewById(R.id.imgExtra);
		TextView infoText = (TextView) view.findViewById(R.id.txtImageInfo);

        // The logbook slide is stretched to fill the image view
        if ((imageRes == R.drawable.slide_logbook)) {
            // FIT_XY stretches the image to both dimensions and does not keep its aspect ratio.
            screenshot.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        screenshot.setContentDescription(description);


		if( imageRes == 0) {
			screenshot.setImageResource(imageRes);
		} else {
			screenshot.setImageResource(imageRes);
		}
		// A resource id of 0 clears the image view, so a slide configured without an extra image
		// shows none.
		extraImage.setImageResource(extraImageRes);
		// Resource ids are positive, so 0, which is the field default, leaves the layout's own
		// text in place.
		if( infoTextRes > 0){
			infoText.setText(infoTextRes);
		}

		// Resets the scale type, image and content description that were set above for this slide.
		if (infoTextRes == R.string.tutorial_tour_the_app) {

            ImageView imgArrow = (ImageView) view.findViewById(R.id.imgTourAppArrow);
            imgArrow.setVisibility(View.VISIBLE);
            imgArrow.setContentDescription(getString(R.string.desc_arrow));

			TextView txtProfileCreated = (TextView) view.findViewById(R.id.txtProfileCreated);
			txtProfileCreated.setText(R.string.tutorial_profile_created);
			txtProfileCreated.setVisibility(View.VISIBLE);

			screenshot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// WRAP_CONTENT lets the checkmark take its natural height instead of the height the
			// layout gives the screenshot.
			screenshot.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			screenshot.setImageDrawable(getResources().getDrawable(R.drawable.circle_check, null));

            screenshot.setContentDescription(this.getString(R.string.desc_profile_completed_checkmark));
		}
	}
}
