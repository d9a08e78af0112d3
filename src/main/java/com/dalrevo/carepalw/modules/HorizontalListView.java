/*
 * Lays out every adapter item side by side and scrolls them by a horizontal offset. Touches go to
 * a GestureDetector: a drag changes the requested offset, and a tap hit-tests the children. Scroll
 * requests only store mNextX. onLayout then clamps it into mCurrentX, rebuilds every child from
 * the adapter, and places item i at i times the width, less the offset.
 */
package com.dalrevo.carepalw.modules;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's views out side by side, each as wide as the list, and scrolls
 * sideways. A tap on an item reports its position to the item-click and item-selected listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * mCurrentX is the offset of the last layout. mNextX is the request the next layout clamps and
	 * applies.
	 */
	private int mCurrentX = 0;
	private int mNextX = 0;

	/**
	 * A data change only asks for a layout, which then rebuilds every child.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}
	};

	private GestureDetector mGesture;

	public HorizontalListView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		mGesture = new GestureDetector(pContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows and later
				// items come into view.
				scrollTo(mCurrentX + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect vRect = new Rect();
				// Child i is adapter position i, because onLayout adds every item in order from 0.
				for (int i = 0; i < getChildCount(); i++) {
					View vChild = getChildAt(i);
					vChild.getHitRect(vRect);
					if (vRect.contains((int) e.getX(), (int) e.getY())) {
						long vId = mAdapter.getItemId(i);
						if (getOnItemClickListener() != null)
							getOnItemClickListener().onItemClick(HorizontalListView.this, vChild, i, vId);
						if (getOnItemSelectedListener() != null)
							getOnItemSelectedListener().onItemSelected(HorizontalListView.this, vChild, i, vId);
						// Only the first child whose hit rectangle holds the tap is reported.
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter pAdapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = pAdapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int pPosition) {
	}

	/** Scrolls so that the list shows content from x on. */
	public void scrollTo(int x) {
		mNextX = x;
		requestLayout();
	}

	/** Sets the scroll position that the next layout uses. */
	public void setSelectedX(int x) {
		// No layout is requested here, so the value waits for the next layout, whatever triggers
		// it.
		mNextX = x;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Children are never recycled: each layout drops them all and asks the adapter for new
		// views, passing a null convertView.
		removeAllViewsInLayout();
		if (mAdapter == null)
			return;
		int vWidth = right - left;
		int vHeight = bottom - top;
		// The offset may run up to width × (count − 1). With a width of 480 and 3 items that is
		// 960, and with no items max(0, −480) gives 0.
		int vMaxX = Math.max(0, vWidth * mAdapter.getCount() - vWidth);
		// A request of 1200 becomes 960, and one of −50 becomes 0. mNextX is synced so the next
		// drag starts from the clamped value.
		mCurrentX = Math.max(0, Math.min(mNextX, vMaxX));
		mNextX = mCurrentX;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View vChild = mAdapter.getView(i, null, this);
			LayoutParams vParams = vChild.getLayoutParams();
			if (vParams == null)
				vParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// addViewInLayout with true adds the child without requesting another layout from
			// inside this one.
			addViewInLayout(vChild, -1, vParams, true);
			// Each child is exactly as wide as the list and at most as tall as it.
			vChild.measure(MeasureSpec.makeMeasureSpec(vWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.AT_MOST));
			// With a width of 480 and an offset of 600, item 1 starts at −120 and item 2 at 360.
			int vLeft = i * vWidth - mCurrentX;
			vChild.layout(vLeft, 0, vLeft + vWidth, vChild.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		return mGesture.onTouchEvent(pEvent);
	}
}
