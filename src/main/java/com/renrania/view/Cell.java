/*
 * A Cell holds one grid square's day number, optional lunar label, selection flag and Paint.
 * Subclasses change colours, drawing or selectability. The constructor measures the number text
 * once, and setLunarString measures the label. draw records the rectangle each cell was drawn
 * into, so hitTest can later match touches.
 */
package com.renrania.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Cell {
	protected int lunarTextHeight;
	protected int lunarTextWidth;
	/**
	 * A raw pixel size, unlike the dp-scaled size passed in for the number.
	 */
	int lunarFontSize = 15;
	// Font size
	float fontSize = 0;
	protected String lunarString = null;
	/**
	 * Null until the first draw, so hitTest returns false before then.
	 */
	protected Rect mBound = null;
	protected boolean mIsSelected = false;
	protected boolean mIsToday = false;
	protected boolean mIsPastDate = false;
	protected int mDayOfMonth = 1;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	int textWidth;
	int textHeight;

	public Cell(int dayOfMonth, float size) {
		this(dayOfMonth, size, false);
	}

	/**
	 * fontSize is set before getTextBounds, which re-applies it. textWidth and textHeight, for
	 * example those of "12", later centre the number.
	 */
	public Cell(int dayOfMonth, float size, boolean bold) {
		this.mDayOfMonth = dayOfMonth;
		mPaint.setTextSize(size);
		fontSize = size;
		mPaint.setColor(Color.parseColor("#76726f"));
		if (bold)
			mPaint.setFakeBoldText(true);
		Rect bounds = getTextBounds();
		textWidth = bounds.right - bounds.left;
		textHeight = bounds.bottom - bounds.top;
	}

	public void setLunarString(String lunarString) {
		this.lunarString = lunarString;
		initLunarTextBounds();
	}

	/**
	 * Without a label, the number baseline sits textHeight/2 below the centre. A selected cell
	 * first fills its rectangle with the highlight colour and then draws the number in white.
	 */
	protected void draw(Canvas canvas, Rect rect) {
		this.mBound = new Rect(rect);
		
		if (lunarString == null) {
			if (this.mIsSelected) {
				int oldColor = this.mPaint.getColor();
				int selected = Color.parseColor("#e19c3d");
				this.mPaint.setColor(selected);
				canvas.drawRect(mBound, mPaint);
				// White on the highlight, as drawTextWithLunarString draws a selected day.
				this.mPaint.setColor(Color.parseColor("#FFFFFF"));
				canvas.drawText(String.valueOf(this.mDayOfMonth), this.mBound.centerX() - this.textWidth / 2, this.mBound.centerY() + this.textHeight / 2, this.mPaint);
				this.mPaint.setColor(oldColor);
			} else {
				canvas.drawText(String.valueOf(this.mDayOfMonth), this.mBound.centerX() - this.textWidth / 2, this.mBound.centerY() + this.textHeight / 2, this.mPaint);
			}
		} else {
			if (this.mIsSelected) {
				int oldColor = this.mPaint.getColor();
				int selected = Color.parseColor("#e19c3d");
				this.mPaint.setColor(selected);
				canvas.drawRect(mBound, mPaint);
				drawTextWithLunarString(canvas, rect, this.mIsSelected);
				this.mPaint.setColor(oldColor);
			} else {
				drawTextWithLunarString(canvas, rect, this.mIsSelected);
			}
		}
	}
	
	/**
	 * Reads mBound, so draw must have stored it first. The number's baseline sits on the vertical
	 * centre and the label's baseline lunarTextHeight below it. The paint is left at the label
	 * size and colour, which is why the number size is re-applied on entry.
	 */
	public void drawTextWithLunarString(Canvas canvas, Rect rect, boolean isSelected) {
		mPaint.setTextSize(fontSize);
		if (isSelected) {
			int color = Color.parseColor("#FFFFFF");
			mPaint.setColor(color);
		} else {
			int color = Color.parseColor("#76726f");
			mPaint.setColor(color);
		}
		canvas.drawText(String.valueOf(mDayOfMonth), this.mBound.centerX() - this.textWidth / 2, this.mBound.centerY(), this.mPaint);
		mPaint.setTextSize(lunarFontSize);
		if (isSelected) {
			int color = Color.parseColor("#FFFFFF");
			mPaint.setColor(color);
		} else {
			int color = Color.parseColor("#c9c9c7");
			mPaint.setColor(color);
		}
		canvas.drawText(lunarString, this.mBound.centerX() - this.lunarTextWidth / 2, this.mBound.centerY() + this.lunarTextHeight, this.mPaint);
	}

	public Rect getBound() {
		return this.mBound;
	}

	public int getDayOfMonth() {
		return this.mDayOfMonth;
	}
	
	public Rect getTextBounds() {
		Rect bounds = new Rect();
		String text = String.valueOf(this.mDayOfMonth);
		mPaint.setTextSize(fontSize);
		mPaint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}
	
	/**
	 * Leaves the paint at the label size. Every path that draws the number afterwards resets the
	 * size first.
	 */
	public void initLunarTextBounds() {
		if (lunarString != null) {
			Rect temp = new Rect();
			mPaint.setTextSize(lunarFontSize);
			mPaint.getTextBounds(lunarString, 0, lunarString.length(), temp);
			this.lunarTextWidth = temp.right - temp.left;
			this.lunarTextHeight = temp.bottom - temp.top;
		}
	}
	
	/**
	 * Rect.contains includes the left and top edges but excludes the right and bottom edges, so a
	 * point on a shared edge matches only one neighbour.
	 */
	public boolean hitTest(int x, int y) {
		if (this.mBound != null)
			return this.mBound.contains(x, y);
		return false;
	}

	public boolean isSelectable() {
		return true;
	}

	public void setCurrentSelection(boolean selected) {
		this.mIsSelected = selected;
	}

	public void setIsPastDay(boolean isPastDay) {
		this.mIsPastDate = isPastDay;
	}

	public void setIsToday(boolean isToday) {
		this.mIsToday = isToday;
	}

	public String toString() {
		return String.valueOf(this.mDayOfMonth) + "(" + this.mBound
				+ ")";
	}
}
