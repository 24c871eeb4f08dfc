/*
 * A compound view that inflates calendar_view and wires its month grid to a month and year header
 * and to previous and next buttons. Navigation methods and button clicks forward to the grid and
 * then notify the one optional change listener; cell touches notify it too. The grid's day-change
 * callback rewrites the header text, and the header text is saved and restored through SavedState.
 */
package com.renrania.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrania.activity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

////////////////////////////////////////////////////////////////////////////////////////////////////
/// CalendarLayout Class
////////////////////////////////////////////////////////////////////////////////////////////////////

public class CalendarLayout extends LinearLayout {

	CalendarMonthView mCalendar;
	/**
	 * Single listener, null until set; every notifying path checks for null first.
	 */
	OnCalendarChangeListener mCalChangeListener;

	private TextView mMonthText;
	private TextView mYearText;
	public interface OnCalendarChangeListener {
		void onCalendarChange();
	}

	public CalendarLayout(Context context) {
		super(context);
		initParams();
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	public CalendarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParams();
	}

	private void initParams() {
		mCalendar = null;
		mCalChangeListener = null;
		initCalendarView();
	}

	private void initCalendarView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated children its own, which the findViewById calls
		// below rely on.
		inflater.inflate(R.layout.calendar_view, this, true);

		mCalendar = (CalendarMonthView) findViewById(R.id.calendarView);

		mCalendar.setOnCellTouchListener(new CalendarMonthView.OnCellTouchListener() {
			@Override
			public void onTouch(Cell cell) {
				if (mCalChangeListener != null)
					mCalChangeListener.onCalendarChange();
			}
		});

		// The header fields are assigned only further down, so this callback must not fire before
		// initialization reaches them.
		mCalendar.setOnDayChangeListener(new CalendarMonthView.OnDayChangeListener() {
			@Override
			public void onChange(Date day) {
				mMonthText.setText(getMonthString());
				mYearText.setText(getYearString());
			}
		});

		ImageButton previous = (ImageButton) findViewById(R.id.monthLeft);
		ImageButton next = (ImageButton) findViewById(R.id.monthRight);

		mMonthText = (TextView) findViewById(R.id.monthText);
		mYearText = (TextView) findViewById(R.id.yearText);

		Integer darkColor = Color.parseColor("#9f9b9a");
		mYearText.setTextColor(darkColor);

		mMonthText.setText(getMonthString());
		mYearText.setText(getYearString());

		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendar.previousMonth();
				if (mCalChangeListener != null)
					mCalChangeListener.onCalendarChange();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendar.nextMonth();
				if (mCalChangeListener != null)
					mCalChangeListener.onCalendarChange();
			}
		});
	}

	public Date getDate() {
		return mCalendar.getDate().getTime();
	}

	// Month name with the trailing month suffix cut off
	public String getMonthString() {
		// Day 1 is set before the month so that, for example, running on the 31st and switching to
		// February cannot roll the date into March. The formatted name must contain the
		// R.string.month text, which is cut off along with everything after it.
		SimpleDateFormat format = new SimpleDateFormat("MMMMMMMMM");
		Date date = new Date();
		date.setDate(1);
		date.setMonth(mCalendar.getMonth());
		String current = format.format(date);
		int space = current.indexOf(getContext().getString(R.string.month));
		return current.substring(0, space);
	}

	public String getYearString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy" + getResources().getString(R.string.year));
		Calendar cal = Calendar.getInstance();
		// Only the year field is changed; the other fields come from now, but the pattern prints
		// just the year.
		cal.set(Calendar.YEAR, mCalendar.getYear());
		return format.format(cal.getTime());
	}

	/**
	 * Each navigation method moves the grid first, then notifies the listener so it reads the new
	 * date.
	 */
	public void goNextWeek() {
		mCalendar.goNextWeek();
		if (mCalChangeListener != null)
			mCalChangeListener.onCalendarChange();
	}
	
	public void goToday() {
		mCalendar.goToday();
		if (mCalChangeListener != null)
			mCalChangeListener.onCalendarChange();
	}

	public void goTomorrow() {
		mCalendar.goTomorrow();
		if (mCalChangeListener != null)
			mCalChangeListener.onCalendarChange();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State not produced by onSaveInstanceState here goes to the superclass untouched.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState) state;
		// The superclass needs its own wrapped state back, not this wrapper.
		super.onRestoreInstanceState(savedState.getSuperState());
		mMonthText.setText(savedState.month);
		mYearText.setText(savedState.year);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		// Wraps the superclass state so both are written and restored together.
		SavedState savedState = new SavedState(state);
		savedState.year = mYearText.getText().toString();
		savedState.month = mMonthText.getText().toString();
		return savedState;
	}

	public void setDate(Date date) {
		// Passes the instant to the grid; unlike the navigation methods, no listener call follows.
		mCalendar.setTimeInMillis(date.getTime());
	}

	public void setOnCalendarChangeListener(OnCalendarChangeListener listener) {
		mCalChangeListener = listener;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	/// CalendarLayout - SavedState Class
	////////////////////////////////////////////////////////////////////////////////////////////////

	static class SavedState extends BaseSavedState {
		/**
		 * Header label texts, not numeric values.
		 */
		String year;
		String month;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Reads in the same order writeToParcel writes: year, then month.
			year = in.readString();
			month = in.readString();
		}

		/**
		 * Parcelable creator the platform uses to rebuild this state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(year);
			out.writeString(month);
		}
	}
}
