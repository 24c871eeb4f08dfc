/*
 * A custom Android view draws a month calendar grid: a header row of weekday letters, then six
 * week rows of day cells. Each day of the month also carries a second label, either a solar term
 * name or a short lunar day string. MonthDisplayHelper supplies the displayed year, month and
 * per-row day digits. initCells rebuilds the whole Cell grid from the helper and the stored
 * selected date, and it runs after every month or date change, before the next onDraw. Touches go
 * through a GestureDetector: horizontal flings change month and single taps select a cell and
 * notify the listeners.
 */
package com.renrania.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renrania.activity.R;
import com.renrania.tools.Lunar;
import com.renrania.tools.SolarTermsUtil;

import java.util.Calendar;
import java.util.Date;

public class CalendarMonthView extends View {
	/**
	 * Registering this listener also turns tap selection on, because onSingleTapUp skips hit
	 * testing entirely while it is null.
	 */
	public interface OnCellTouchListener {
		/**
		 * Call back when a selectable cell is touched.
		 * @param cell
		 */
		public void onTouch(Cell cell);
	}

	/**
	 * Fired after month navigation, date jumps, setTimeInMillis and taps. After a month swipe it
	 * receives the unchanged selected date, not a date in the newly shown month.
	 */
	public interface OnDayChangeListener {
		/**
		 * Call back when the day is changed.
		 * @param date
		 */
		public void onChange(Date date);
	}
	/**
	 * Stands in for grid positions that fall outside the displayed month. It still records bounds
	 * when drawn, so a tap can hit it, but it is never selected.
	 */
	private class BlankCell extends Cell {

		public BlankCell(int dayOfMonth, float size) {
			super(dayOfMonth, size);
			// initCells never gives blank cells a lunar string, so Cell.draw takes the
			// plain-number path and this transparent colour hides the digit.
			mPaint.setColor(Color.TRANSPARENT);
		}

		public boolean isSelectable() {
			return false;
		}

	}

	/**
	 * Intermediate record per grid position: the digit MonthDisplayHelper shows there and whether
	 * it belongs to the displayed month.
	 */
	private class DayCalendar {
		public int day;
		public boolean thisMonth;

		public DayCalendar(int day) {
			this(day, false);
		}

		public DayCalendar(int day, boolean thisMonth) {
			this.day = day;
			this.thisMonth = thisMonth;
		}
	}

	/**
	 * Header cell. Its mDayOfMonth holds the column index 0..6, not a date, and that index picks
	 * one character of mWeekDays.
	 */
	private class DayCell extends Cell {
		public DayCell(int dayOfWeek, float textSize) {
			super(dayOfWeek, textSize);
		}

		protected void draw(Canvas canvas, Rect rect) {
			this.mBound = rect;
			int oldColor = this.mPaint.getColor();
			int headerColor = CalendarMonthView.this.getResources().getColor(R.color.general_text_wh);
			this.mPaint.setColor(headerColor);
			// Needs mWeekDays to have at least seven characters. The centering offsets come from
			// Cell's constructor, which measured the column index digit, not this letter.
			canvas.drawText(mWeekDays.substring(getDayInWeek(), getDayInWeek()+1), 
							this.mBound.centerX() - this.textWidth / 2,
							this.mBound.centerY() + this.textHeight / 2, this.mPaint);
			this.mPaint.setColor(oldColor);
		}

		public boolean isSelectable() {
			return false;
		}

		private int getDayInWeek() {
			return mDayOfMonth;
		}
	}

	/**
	 * Used for displayed-month days before today. It draws in the disabled grey and refuses taps.
	 */
	private class GreyCell extends Cell {

		public GreyCell(int day, float size) {
			super(day, size);
			int grey = CalendarMonthView.this.getResources().getColor(R.color.general_text_disabled_wh);
			this.mPaint.setColor(grey);
		}

		protected void draw(Canvas canvas, Rect rect) {
			// The selected branch is reached only when initCells marks this cell because
			// mSelectedDayDate falls on it.
			if (!this.mIsSelected) {
				super.draw(canvas, rect);
			} else {
				// The copy matters because onDraw keeps offsetting one shared Rect after each
				// cell. hitTest needs mBound to stay where this cell was drawn.
				this.mBound = new Rect(rect);
				int oldColor;
				if (lunarString == null) {
					canvas.drawText(String.valueOf(this.mDayOfMonth), this.mBound.centerX() - this.textWidth / 2, this.mBound.centerY() + this.textHeight / 2, this.mPaint);
				} else {
					this.drawTextWithLunarString(canvas, rect, mIsSelected);
				}
				oldColor = this.mPaint.getColor();
		        // The leading byte of this ARGB string is alpha, so the overlay drawn after the
		        // text tints the text as well as the background.
		        int selected = Color.parseColor("#550099CC");
				this.mPaint.setColor(selected);
				canvas.drawRect(rect, mPaint);
				this.mPaint.setColor(oldColor);
			}
		}

		public boolean isSelectable() {
			return false;
		}
	}


	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A vertical drift above this many raw pixels rejects the fling as not horizontal. Unlike
		 * the two fields below, the constructor does not rescale it.
		 */
		private static final int SWIPE_MAX_OFF_PATH = 250;

		private int SWIPE_MIN_DISTANCE = 120;
		private int SWIPE_THRESHOLD_VELOCITY = 200;

		/**
		 * Returning true marks the ACTION_DOWN event as consumed, so the view keeps receiving the
		 * rest of the gesture for fling and tap detection.
		 */
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		/**
		 * For example, e1.x = 400 and e2.x = 100 gives a 300 px leftward travel. If that exceeds
		 * the touch slop and the speed exceeds the minimum fling velocity, the view calls
		 * nextMonth. Any exception from navigation or listeners is caught and ignored.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// right to left swipe goes forward, left to right goes back
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					CalendarMonthView.this.nextMonth();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					CalendarMonthView.this.previousMonth();
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}

		/**
		 * Reporting scrolls as consumed keeps them away from super.onTouchEvent.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return true;
		}

		@Override
		// Detect click on cell and highlight it
		public boolean onSingleTapUp(MotionEvent event) {
			if (CalendarMonthView.this.mOnCellTouchListener != null) {
				boolean hitCell = false;
				for (Cell[] rArray : mCells) {
					for (Cell cell : rArray)
						if (cell.hitTest((int) event.getX(), (int) event.getY())) {
							if (cell.isSelectable()) {
								hitCell = true;
								cell.setCurrentSelection(true);
								CalendarMonthView.this.mSelectedDay = cell;
								// The helper's month is 0-based like Calendar.MONTH. Hour, minute
								// and second of the stored date are kept.
								CalendarMonthView.this.mSelectedDayDate.set(mHelper.getYear(), mHelper.getMonth(), mSelectedDay.getDayOfMonth());
								CalendarMonthView.this.mOnCellTouchListener
										.onTouch(cell);
								// mOnDayChangeListener is dereferenced without a check, so a
								// day-change listener must be registered whenever a cell-touch
								// listener is.
								CalendarMonthView.this.mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
							}
						} else {
							cell.setCurrentSelection(false);
						}
				}
				if(!hitCell && CalendarMonthView.this.mSelectedDay != null) {
					CalendarMonthView.this.mSelectedDay.setCurrentSelection(true);
				}
				CalendarMonthView.this.invalidate();
				return true;
			}
			return true;
		}

		/**
		 * Replaces the 120 and 200 defaults with the density-scaled touch slop and minimum fling
		 * velocity. It needs the outer view's context, so it is created inside init.
		 */
		public MyGestureDetector() {
			ViewConfiguration configuration = ViewConfiguration
					.get(CalendarMonthView.this.getContext());
			SWIPE_MIN_DISTANCE = configuration.getScaledTouchSlop();
			SWIPE_THRESHOLD_VELOCITY = configuration
					.getScaledMinimumFlingVelocity();
		}
	}

	public static final int NUM_CAL_COLS = 7;
	/**
	 * One header row plus six week rows, since MonthDisplayHelper yields six rows of seven digits.
	 */
	public static final int NUM_CAL_ROWS = 7;

	private float mCellTextSize;
	private float mCellDayTextSize;
	private Calendar mSelectedDayDate;
	private OnCellTouchListener mOnCellTouchListener;
	private OnDayChangeListener mOnDayChangeListener;
	/**
	 * Indexed [row][column]. Row 0 holds the headers, and rows 1..6 map to helper rows 0..5.
	 */
	private Cell[][] mCells;
	private int mCellHeight;
	/**
	 * Both margins stay 0 here and form the top-left origin of the grid in onDraw.
	 */
	private int mCellMarginTop = 0;
	private int mCellMarginLeft = 0;
	private int mCellWidth;
	/**
	 * Indexed by the value SolarTermsUtil.getTermIndex returns.
	 */
	private String[] termArray;
	Paint mPaint;
	MonthDisplayHelper mHelper;
	private GestureDetector gestureDetector;
	int mFontSize;
	View.OnTouchListener gestureListener;
	private String mWeekDays;
	int mWeekStartDay;
	/**
	 * The cell in the current grid that matches mSelectedDayDate, or null when that date is not in
	 * the displayed month.
	 */
	private Cell mSelectedDay;

	public CalendarMonthView(Context context) {
		this(context, null);
	}

	public CalendarMonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Defaults are assigned before init, because init reads mFontSize. init then replaces the
	 * Monday week start with Sunday.
	 */
	public CalendarMonthView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		termArray = context.getResources().getStringArray(R.array.solar_term);
		mCells = new Cell[NUM_CAL_ROWS][NUM_CAL_COLS];
		mOnCellTouchListener = null;
		mWeekDays = null;
		mPaint = null;
		mFontSize = 20;
		mWeekStartDay = Calendar.MONDAY;
		init(attrs);
	}

	/**
	 * A solar term takes precedence over the lunar day. The month is passed 1-based (helper month
	 * + 1), and a negative index means the day has no term.
	 */
	private String getLunarOrHolidayString(int day) {
		int solarTerm = SolarTermsUtil.getTermIndex(mHelper.getYear(),
				mHelper.getMonth() + 1, day);
		if (solarTerm >= 0) {
			return termArray[solarTerm];
		}
		return getLunarString(day);
	}

	/**
	 * Builds a Calendar at the displayed year, month and day, keeping the current time of day, and
	 * hands it to Lunar for conversion.
	 */
	private String getLunarString(int day) {
		// for calculating the lunar string
		Calendar temp = Calendar.getInstance();
		temp.set(mHelper.getYear(), mHelper.getMonth(), day);
		Lunar lunar = new Lunar();
		lunar.getLunar(temp);
		return lunar.getChinaDayShort();
	}

	/**
	 * First pass: the six helper rows become DayCalendar entries. For example, with a Sunday start
	 * and a month beginning on Wednesday, helper row 0 holds three trailing digits of the previous
	 * month, then 1..4.
	 */
	private void initCells() {
		DayCalendar[][] dayCalendars = new DayCalendar[6][7];
		for (int i = 0; i < dayCalendars.length; i++) {
			for (int j = 0, days[] = mHelper.getDigitsForRow(i);
					j < days.length; j++) {
				if (!mHelper.isWithinCurrentMonth(i, j)) {
				    dayCalendars[i][j] = new DayCalendar(days[j]);
				} else {
					// Non-empty day
				    dayCalendars[i][j] = new DayCalendar(days[j], true);
				}
			}
		}
		
		Calendar today = Calendar.getInstance();
		// Reset so the view shows no highlight when the selected date lies in another month.
		mSelectedDay = null;
		for (int i = 0; i < mCells.length; i++) {
			for (int j = 0; j < mCells[i].length; j++) {
				if (i == 0) {
					// First row that is weekday names
					mCells[i][j] = new DayCell(j, mCellDayTextSize);
				} else {
					if(!(dayCalendars[i-1][j]).thisMonth) {
						mCells[i][j] = new BlankCell(dayCalendars[i-1][j].day, mCellTextSize);
						// Out-of-month positions skip classification, lunar lookup and selection
						// matching.
						continue;
					}
					// Past means an earlier year, the same year with an earlier month, or the same
					// month with an earlier day. Today means the same year, month and day. For
					// example, if today is the 15th and the current month is shown, the 10th
					// becomes a GreyCell, the 15th a TodayCell and the 20th a plain Cell.
					boolean isPastDate = false;
					boolean isToday = false;
					if (mHelper.getYear() == today.get(Calendar.YEAR)) {
						if (mHelper.getMonth() != today.get(Calendar.MONTH)) {
							if (mHelper.getMonth() < today.get(Calendar.MONTH)) {
								isPastDate = true;
							}
						} else {
							if (dayCalendars[i-1][j].day != today.get(Calendar.DATE)) {
								if (dayCalendars[i-1][j].day < today.get(Calendar.DATE)) {
									isPastDate = true;
								}
							} else {
								isToday = true;
							}
						}
					}
					if (mHelper.getYear() < today.get(Calendar.YEAR)) {
						isPastDate = true;
					}
					if (isPastDate) {
						mCells[i][j] = new GreyCell(dayCalendars[i-1][j].day, mCellTextSize);
					} else if (isToday) {

						mCells[i][j] = new TodayCell(dayCalendars[i-1][j].day, mCellTextSize);
					} else {
						mCells[i][j] = new Cell(dayCalendars[i-1][j].day, mCellTextSize);
					}
					
					// setLunarString also measures the label, which drawTextWithLunarString needs
					// for centering.
					String lunar = getLunarOrHolidayString(dayCalendars[i-1][j].day);
					mCells[i][j].setLunarString(lunar);
					
					// Selection matches on day, month and year, so swiping away and back restores
					// the highlight on the same cell.
					if (dayCalendars[i-1][j].day == mSelectedDayDate.get(Calendar.DAY_OF_MONTH) &&
					    mHelper.getMonth() == mSelectedDayDate.get(Calendar.MONTH) && 
					    mHelper.getYear() == mSelectedDayDate.get(Calendar.YEAR)) {
					    mSelectedDay = mCells[i][j];
					    mSelectedDay.setCurrentSelection(true);
					}
				}
			}
		}
	}

	/**
	 * Paints a light background across the whole cell, then draws through Cell.draw. The dark text
	 * colour set here applies to the plain-number path, while the lunar path picks its own
	 * colours.
	 */
	private class TodayCell extends Cell {

		public TodayCell(int dayOfMonth, float size) {
			super(dayOfMonth, size);
		}
		
		protected void draw(Canvas canvas, Rect rect) {
			int selected;
			int oldColor = this.mPaint.getColor();
			selected = Color.parseColor("#EEEEEE");
		    this.mPaint.setColor(selected);
			canvas.drawRect(rect, this.mPaint);
			super.mPaint.setColor(Color.parseColor("#575757"));
			super.draw(canvas, rect);
		}
	}

	/**
	 * EXACTLY returns the spec size unchanged. Otherwise the result is the summed row text heights
	 * plus padding, capped by the spec size under AT_MOST.
	 */
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = specSize;

		if (specMode == MeasureSpec.EXACTLY)
			return result;

		result = measureTableHeight();
		result += getPaddingTop() + getPaddingBottom();
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Sums the text height of the first cell in each row. A single null cell makes the result 0.
	 */
	private int measureTableHeight() {
		boolean error = false;
		int height = 0;
		Cell[][] rows = this.mCells;
		int rowCount = rows.length;
		for (int i = 0; i < rowCount; i++) {
			Cell cell = rows[i][0];
			if (cell == null) {
				error = true;
				break;
			}
			height += cell.textHeight;
		}
		if (error)
			height = 0;
		return height;
	}

	/**
	 * Sums the header cells' text widths. As with height, any null cell yields 0.
	 */
	private int measureTableWidth() {
		boolean error = false;
		int width = 0;
		Cell[] firstRow = this.mCells[0];
		int columnCount = firstRow.length;
		for (int i = 0; i < columnCount; i++) {
			Cell cell = firstRow[i];
			if (cell == null) {
				error = true;
				break;
			}
			width += cell.textWidth;
		}
		if (error)
			width = 0;
		return width;
	}

	/**
	 * Mirrors measureHeight, using table width and horizontal padding.
	 */
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = specSize;

		if (specMode == MeasureSpec.EXACTLY)
			return result;

		result = measureTableWidth();
		result += getPaddingLeft() + getPaddingRight();
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	public boolean firstDay(int day) {
		if (day != 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the view's own Calendar object, so a caller that changes it alters the selected date
	 * without a redraw.
	 */
	public Calendar getDate() {
		return mSelectedDayDate;
	}
	
	public int getMonth() {
		return this.mHelper.getMonth();
	}

	public int getYear() {
		return this.mHelper.getYear();
	}

	/**
	 * Starts from now plus the given number of days, keeping the previous hour, minute and second.
	 * For example, with a stored time of 09:00:00, goTomorrow lands on tomorrow at 09:00:00. The
	 * helper is rebuilt for that date's month, so goNextWeek can cross into the next month.
	 */
	public void goForward(int days) {
	    int hour = mSelectedDayDate.get(Calendar.HOUR_OF_DAY);
	    int minute = mSelectedDayDate.get(Calendar.MINUTE);
	    int second = mSelectedDayDate.get(Calendar.SECOND);
	    mSelectedDayDate = Calendar.getInstance();
	    mSelectedDayDate.set(Calendar.HOUR_OF_DAY, hour);
	    mSelectedDayDate.set(Calendar.MINUTE, minute);
	    mSelectedDayDate.set(Calendar.SECOND, second);
		mSelectedDayDate.add(Calendar.DAY_OF_MONTH, days);
		this.mHelper = new MonthDisplayHelper(this.mSelectedDayDate.get(Calendar.YEAR), 
									 		  this.mSelectedDayDate.get(Calendar.MONTH),
									 		  this.mWeekStartDay);
		this.initCells();
		this.invalidate();
		this.mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}
	
	public void goNextWeek() {
		goForward(7);
	}

	public void goToday() {
		goForward(0);
	}

	public void goTomorrow() {
		goForward(1);
	}

	/**
	 * The selected date starts as today at 09:00:00. Before layout, getWidth and getHeight return
	 * 0, so the cell size stays 0 until onSizeChanged runs.
	 */
	@SuppressWarnings("deprecation")
	public void init(AttributeSet attrs) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		int defaultTextColor = getResources().getColor(R.color.anydo_separator_wh);
		mPaint.setColor(defaultTextColor);

		this.mSelectedDayDate = Calendar.getInstance();
	    Integer hour = 9;
	    mWeekDays = this.getContext().getResources().getString(R.string.week_days_sunday_first);
	    this.mWeekStartDay = Calendar.SUNDAY;

	    this.mSelectedDayDate.set(Calendar.HOUR_OF_DAY, hour.intValue());
	    this.mSelectedDayDate.set(Calendar.MINUTE, 0);
	    this.mSelectedDayDate.set(Calendar.SECOND, 0);

		this.mCellWidth = this.getWidth() / NUM_CAL_COLS;
		this.mCellHeight = this.getHeight() / NUM_CAL_ROWS;
		// Converts 20 dp to pixels and truncates the result, so a density of 2 gives 40.
		this.mCellTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mFontSize, getResources().getDisplayMetrics());
		this.mCellDayTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mFontSize, getResources().getDisplayMetrics());
		this.mHelper = new MonthDisplayHelper(this.mSelectedDayDate.get(Calendar.YEAR), this.mSelectedDayDate.get(Calendar.MONTH), this.mWeekStartDay);
		this.initCells();
		
		// This listener-only GestureDetector constructor is deprecated, hence the suppression on
		// init.
		gestureDetector = new GestureDetector(new MyGestureDetector());
	}

	/**
	 * For example, it returns true for 30 when the displayed month has 30 days.
	 */
	public boolean lastDay(int day) {
		if (mHelper.getNumberOfDaysInMonth() != day) {
			return false;
		}
		return true;
	}

	/**
	 * The helper wraps December into January of the next year. The selected date itself does not
	 * move.
	 */
	public void nextMonth() {
		this.mHelper.nextMonth();
		this.initCells();
		this.invalidate();
		this.mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}

	/**
	 * One Rect is reused throughout. Its left edge is reset at each row start, it shifts by one
	 * cell width per column and by one cell height per row. For example, with a cell width of 100,
	 * column 3 spans x 300–400.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect(this.mCellMarginLeft, this.mCellMarginTop, this.mCellMarginLeft + this.mCellWidth, this.mCellMarginTop + this.mCellHeight);
		Cell[][] rows = this.mCells;
		int rowCount = rows.length;
		for (int i = 0; i < rowCount; i++) {
			Cell[] row = rows[i];
			rect.left = this.mCellMarginLeft;
			rect.right = this.mCellMarginLeft + this.mCellWidth;
			for (int j = 0, columnCount = row.length; j < columnCount; j++) {
				Cell cell = row[j];
				cell.draw(canvas, rect);
				if (j + 1 < rowCount) {
					float startX = cell.mBound.right;
					float startY = cell.mBound.top;
					float stopX = cell.mBound.right;
					float stopY = i == this.mCells.length ? (int) (cell.mBound.exactCenterY() + cell.textHeight / 2)
							: cell.mBound.bottom;
				}
				rect.offset(this.mCellWidth, 0);
			}
			rect.offset(0, this.mCellHeight);
		}
	}

	/**
	 * Only the width spec is consulted. The height is width × integer resource / 100, so a
	 * resource value of 80 and a width of 700 give a height of 560.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		Float scale = Float.valueOf((float) getContext().getResources().getInteger(R.integer.calendar) / 100);
		setMeasuredDimension(measuredWidth, (int) (measuredWidth * scale));
	}

	/**
	 * Restores only the displayed month. The selection still follows the date init set, so it is
	 * highlighted only if that date falls in the restored month.
	 */
	public void onRestoreInstanceState(Parcelable state) {
		if ( state instanceof SavedState ) {
			SavedState st = (SavedState) state;
			super.onRestoreInstanceState(st.getSuperState());
			mHelper = new MonthDisplayHelper(st.year, st.month, mWeekStartDay);
			initCells();
			invalidate();
		} else {
			super.onRestoreInstanceState(state);
		}
	}
	
	/**
	 * Only the displayed year and month are saved.
	 */
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
    	SavedState ss = new SavedState(superState);
    	ss.year = mHelper.getYear();
    	ss.month = mHelper.getMonth();
    	return ss;
	}

	/**
	 * Integer division: a width of 703 gives 100 px cells, and the 3-pixel remainder is left
	 * undrawn.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.mCellWidth = w / NUM_CAL_COLS;
		this.mCellHeight = h / NUM_CAL_ROWS;
	}

	/**
	 * The gesture detector sees each event first. View's own handling runs only when the detector
	 * reports the event as not consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (this.gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void previousMonth() {
		this.mHelper.previousMonth();
		this.initCells();
		this.invalidate();
		this.mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}

	public void setOnCellTouchListener(OnCellTouchListener onCellTouchListener) {
		this.mOnCellTouchListener = onCellTouchListener;
	}

	public void setOnDayChangeListener(OnDayChangeListener onDayChangeListener) {
		this.mOnDayChangeListener = onDayChangeListener;
	}

	/**
	 * Updates the existing Calendar in place, then rebuilds the grid for that date's month.
	 */
	public void setTimeInMillis(long timeInMillis) {
		this.mSelectedDayDate.setTimeInMillis(timeInMillis);
		this.mHelper = new MonthDisplayHelper(this.mSelectedDayDate.get(Calendar.YEAR), this.mSelectedDayDate.get(Calendar.MONTH), this.mWeekStartDay);
		this.initCells();
		this.invalidate();
		this.mOnDayChangeListener.onChange(mSelectedDayDate.getTime());
	}
	
	/**
	 * writeToParcel and the Parcel constructor must keep the same order: super state, year, month.
	 */
	static class SavedState extends BaseSavedState {
	    int year;
	    int month;

	    SavedState(Parcelable superState) {
	      super(superState);
	    }

	    private SavedState(Parcel in) {
	      super(in);
	      this.year = in.readInt();
	      this.month = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	      super.writeToParcel(out, flags);
	      out.writeInt(this.year);
	      out.writeInt(this.month);
	    }

	    @SuppressWarnings("unused")
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	      @Override
	      public SavedState createFromParcel(Parcel in) {
	        return new SavedState(in);
	      }

	      @Override
	      public SavedState[] newArray(int size) {
	        return new SavedState[size];
	      }
	    };
	  }


}
