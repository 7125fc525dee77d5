package com.obvovia.rss.reader.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows a cursor without the row at one position, so a swiped row disappears at once while its
 * delete runs and the list reloads.
 */
public class SwipeToDeleteCursorWrapper extends CursorWrapper {

	private final int mHiddenPosition;
	private int mPosition = -1;

	public SwipeToDeleteCursorWrapper(Cursor cursor, int hiddenPosition) {
		super(cursor);
		mHiddenPosition = hiddenPosition;
	}

	@Override
	public int getCount() {
		return super.getCount() - 1;
	}

	@Override
	public int getPosition() {
		return mPosition;
	}

	@Override
	public boolean moveToPosition(int position) {
		mPosition = Math.max(-1, Math.min(position, getCount()));
		if (mPosition < 0 || mPosition >= getCount()) {
			super.moveToPosition(mPosition < 0 ? -1 : super.getCount());
			return false;
		}
		return super.moveToPosition(mPosition >= mHiddenPosition ? mPosition + 1 : mPosition);
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(mPosition + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(getCount() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(mPosition + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(mPosition - 1);
	}

	@Override
	public boolean isFirst() {
		return mPosition == 0 && getCount() > 0;
	}

	@Override
	public boolean isLast() {
		return mPosition == getCount() - 1 && getCount() > 0;
	}

	@Override
	public boolean isBeforeFirst() {
		return getCount() == 0 || mPosition == -1;
	}

	@Override
	public boolean isAfterLast() {
		return getCount() == 0 || mPosition == getCount();
	}
}
