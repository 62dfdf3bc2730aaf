/*
 * Renders each logbook day row as a date label and eight meal-period cells, reading each cell by
 * its MealPeriod column name. A filled cell holds value,id pairs that become coloured, clickable
 * readings, and clicking one opens a GlucoseCardFragment for that id. An empty cell instead gets a
 * listener that opens a GlucoseAddFragment preset to that day and the period's minute of day. Both
 * kinds of click add their card into R.id.logbook_parent through the child fragment manager of the
 * static parent fragment, which each new adapter overwrites.
 */
package app.logbook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.GlucoseList;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.glucose.GlucoseAddFragment;
import com.solvobex.nimbus.card.views.glucose.GlucoseCardFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.GlucoseUnits;
import app.profile.settings.ProfileSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogbookAdapter extends CursorAdapter {
	
	/**
	 * The colours are read once from the app resources when the class loads, so later resource
	 * changes are not picked up.
	 */
	private static final int hypoColor;
	private static final int hyperColor;
	private static final int normalColor;
	
	private final AtomicBoolean loaded;
	/**
	 * The hypo and hyper limits are parsed from ProfileSettings once per adapter, so a changed
	 * setting shows only after a new adapter is made.
	 */
	private final float lowThreshold;
	private final float highThreshold;
	private final LayoutInflater inflater;
	/**
	 * NewEntryClickListener parses year + " " + day + " " + hour:minute with this pattern, so the
	 * resource pattern must accept that shape, including the newline inside the day label.
	 */
	private final SimpleDateFormat timeFormat;
	/**
	 * This field is static, so every adapter instance and its listeners use the parent passed to
	 * the most recently constructed adapter.
	 */
	private static Fragment fragment;
	
	static {
		hypoColor = Nimbus.getInstance().getResources().getColor(R.color.glucose_hypo);
		hyperColor = Nimbus.getInstance().getResources().getColor(R.color.glucose_hyper);
		normalColor = Nimbus.getInstance().getResources().getColor(R.color.glucose_normal);

	}
	
	public LogbookAdapter(final Context context, final Fragment parent) {
		super(context, null, false);
		timeFormat = new SimpleDateFormat(Nimbus.getResourceString(R.string.logbook_time_format), Locale.getDefault());
		fragment = parent;
		inflater = LayoutInflater.from(context);
		final ProfileSettings settings = ProfileSettings.instance;
		lowThreshold = GlucoseUnits.parseNumber(settings.getHypoLimit()).floatValue();
		highThreshold = GlucoseUnits.parseNumber(settings.getHyperLimit()).floatValue();
		loaded = new AtomicBoolean();
		loaded.set(false);
	}
	
	/**
	 * The low limit is exclusive and the high limit inclusive for the normal band: with limits 70
	 * and 180, 69.9 is hypo, 70 and 180 are normal, and 180.1 is hyper.
	 */
	private ForegroundColorSpan colorSpanFor(final float entry) {
		ForegroundColorSpan foregroundColorSpan;
		if (entry < lowThreshold) {
			foregroundColorSpan = new ForegroundColorSpan(hypoColor);
		} else if (entry <= highThreshold) {
			foregroundColorSpan = new ForegroundColorSpan(normalColor);
		} else {
			foregroundColorSpan = new ForegroundColorSpan(hyperColor);
		}
		return foregroundColorSpan;
	}
	
	/**
	 * Cells are reused as the list scrolls, so each branch resets the click behaviour that the
	 * other branch may have set.
	 */
	private void bindMealColumn(final TextView view, final Cursor cursor, final MealPeriod period, final String date, final String year) {
		final String cursorData = cursor.getString(cursor.getColumnIndex(period.name()));
		if (cursorData == null) {
			view.setText("");
			view.setOnClickListener(new NewEntryClickListener(period, date, year));
		} else {
			view.setOnClickListener(null);
			final SpannableStringBuilder spannable = new SpannableStringBuilder();
			// column holds value,id pairs
			final String[] dataArray = cursorData.split(",");
			// Walks the pairs from the end, so readings show in reverse of stored order:
			// "120,5,95,8" appends 95 (id 8) and then 120 (id 5). An odd item count would reach
			// index -1.
			for (int i = dataArray.length - 1; i >= 0; i = i - 2) {
				appendReading(spannable, dataArray[i], dataArray[i - 1]);
			}
			// Drops the newline left after the last appended reading.
			spannable.delete(spannable.length() - 1, spannable.length());
			view.setText(spannable);
			// LinkMovementMethod is what delivers touches to the GlucoseSpan onClick handlers.
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/**
	 * Appends one reading and a newline, then attaches the click span and colour span to the
	 * reading text only, not to the newline.
	 */
	private void appendReading(SpannableStringBuilder spannable, String id, String value) {
		float entry = Float.parseFloat(value);
		ForegroundColorSpan color = colorSpanFor(entry);
		
		String formattedEntry = GlucoseUnits.formatValueWithBounds(entry);
		
		GlucoseSpan clickSpan = new GlucoseSpan(id);
		spannable.append(formattedEntry);
		spannable.append("\n");
		// The reading just appended is the last occurrence of its text, since only a newline
		// follows it, so lastIndexOf finds its start.
		int start = spannable.toString().lastIndexOf(formattedEntry);
		spannable.setSpan(clickSpan, start, formattedEntry.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(color, start, formattedEntry.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		// The tag is the ViewHolder set in newView, so every row view bound here must have come
		// from newView.
		final ViewHolder vh = (ViewHolder) view.getTag();
		final String day = cursor.getString(cursor.getColumnIndex("day"));
		// The day label and the year are passed on so that empty-cell listeners can rebuild a full
		// date from them.
		final String year = cursor.getString(cursor.getColumnIndex("year"));
		vh.date.setText(day);
		bindMealColumn(vh.earlyNight, cursor, MealPeriod.EARLY_NIGHT, day, year);
		bindMealColumn(vh.preBreakfast, cursor, MealPeriod.PRE_BREAKFAST, day, year);
		bindMealColumn(vh.postBreakfast, cursor, MealPeriod.POST_BREAKFAST, day, year);
		bindMealColumn(vh.preLunch, cursor, MealPeriod.PRE_LUNCH, day, year);
		bindMealColumn(vh.postLunch, cursor, MealPeriod.POST_LUNCH, day, year);
		bindMealColumn(vh.preDinner, cursor, MealPeriod.PRE_DINNER, day, year);
		bindMealColumn(vh.postDinner, cursor, MealPeriod.POST_DINNER, day, year);
		bindMealColumn(vh.lateNight, cursor, MealPeriod.LATE_NIGHT, day, year);
	}
	
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final View v = inflater.inflate(R.layout.logbook_item, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.date = (TextView) v.findViewById(R.id.date);
		holder.earlyNight = (TextView) v.findViewById(R.id.early_night);
		holder.preBreakfast = (TextView) v.findViewById(R.id.pre_breakfast);
		holder.postBreakfast = (TextView) v.findViewById(R.id.post_breakfast);
		holder.preLunch = (TextView) v.findViewById(R.id.pre_lunch);
		holder.postLunch = (TextView) v.findViewById(R.id.post_lunch);
		holder.preDinner = (TextView) v.findViewById(R.id.pre_dinner);
		holder.postDinner = (TextView) v.findViewById(R.id.post_dinner);
		holder.lateNight = (TextView) v.findViewById(R.id.late_night);
		v.setTag(holder);
		return v;
	}
	
	private static class ViewHolder {
		TextView date;
		TextView earlyNight;
		TextView preBreakfast;
		TextView postBreakfast;
		TextView preLunch;
		TextView postLunch;
		TextView preDinner;
		TextView postDinner;
		TextView lateNight;
	}
	
	/**
	 * Opens the add-entry card for an empty cell, timed at the cell's meal period on that row's
	 * day.
	 */
	private class NewEntryClickListener extends DebouncedClickListener {
		final MealPeriod period;
		final String day;
		final String year;
		
		public NewEntryClickListener(final MealPeriod period, final String day, final String year) {
			this.period = period;
			this.day = day;
			this.year = year;
		}
		
		@Override
		public void onDebounceClick(final View v) {
			// The add card is added below with the tag TimestampedCard.CLASS_NAME, so while one is
			// showing, further clicks do nothing.
			if (fragment.getChildFragmentManager().findFragmentByTag(TimestampedCard.CLASS_NAME) != null) return;
			
			Date receivedDate = new Date();
			// Splits the minute of day into clock time: 450 becomes hour 7, minute 30.
			final int minutes = period.getMinuteOfDay();
			final int hour = minutes / 60;
			final int minute = minutes % 60;
			try {
				receivedDate = timeFormat.parse(year + " " + day + " " + hour + ":" + minute);
			} catch (final ParseException e) {
				// If parsing fails, the card falls back to the current time set above.
				Log.e(LogbookAdapter.class.getName(), "Date Parse Error", e);
			}
			final Bundle args = new Bundle();
			args.putLong("com.solvobex.nimbus.logbooktimeframe", receivedDate.getTime());
			final Fragment fragment = new GlucoseAddFragment();
			fragment.setArguments(args);
			final FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(LogbookAdapter.fragment.getChildFragmentManager(), R.animator.slide_in_from_top, R.animator.fade_out, R.animator.slide_in_from_top, R.animator.fade_out);
			transaction.add(R.id.logbook_parent, fragment, TimestampedCard.CLASS_NAME);
			transaction.commit();
		}
	}
	
	
	private class GlucoseSpan extends ClickableSpan {
		
		private final String glucoseId;
		
		public GlucoseSpan(final String glucoseId) {
			this.glucoseId = glucoseId;
		}
		@Override
		public void onClick(final View widget) {
			// Ignores clicks that come within 250 ms of the last time recorded in DateUtils, a
			// timestamp that other callers of markRefreshTime share.
			if (SystemClock.elapsedRealtime() - DateUtils.getLastRefreshTime() < 250) return;
			
			DateUtils.markRefreshTime();
			final Glucose g = GlucoseList.newInstance().getGlucoseById(Integer.parseInt(glucoseId));
			// A reading that was deleted after the cursor was built opens nothing.
			if (g.isDeleted()) return;
			
			final GlucoseCardFragment fragment = GlucoseCardFragment.newInstance(g, 0, R.id.logbook_parent);
			final FragmentTransaction transaction = Nimbus.getInstance().beginTransaction(LogbookAdapter.fragment.getChildFragmentManager(), R.animator.fade_in, R.animator.fade_out);
			transaction.add(R.id.logbook_parent, fragment, GlucoseCardFragment.CLASS_NAME);
			transaction.commit();
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}
	}
}
