package com.pelnevan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

/**
 * A layout that places each child at the fixed x/y offset given in its
 * {@link MyAbsoluteLayout.LayoutParams}, relative to the padded origin.
 */
@RemoteViews.RemoteView
public class MyAbsoluteLayout extends ViewGroup {

	/**
	 * The offsets in each child's LayoutParams are counted from the padded origin, and children
	 * may overlap. Views are never moved to avoid one another.
	 */
	public MyAbsoluteLayout(Context context) {
		super(context);
	}

	public MyAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int maxWidth = 0;
		int maxHeight = 0;

		// Children are measured first so that the loop below can read their measured sizes.
		// measureChildren skips GONE children, and so does the loop.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// The content extent is the farthest right and bottom edge of any visible child.
				// For example, a child at x=30 with width 50 needs 80 px before padding.
				int childRight = lp.x + child.getMeasuredWidth();
				int childBottom = lp.y + child.getMeasuredHeight();
				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}

		// Padding is added once, after the maximum is found, to match the padded origin used in
		// onLayout.
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		// resolveSize lets an EXACTLY spec override the computed extent and an AT_MOST spec cap
		// it.
		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children without params are laid out at the padded origin with wrap-content size.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int count = getChildCount();

		int paddingTop = getPaddingTop();
		int paddingLeft = getPaddingLeft();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int newX = paddingLeft + lp.x;
				int newY = paddingTop + lp.y;
				child.layout(newX, newY, newX + child.getMeasuredWidth(), newY + child.getMeasuredHeight());
			}
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// The casts in onMeasure and onLayout depend on this check. Other params are converted by
		// generateLayoutParams(ViewGroup.LayoutParams).
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/**
	 * Per-child layout information associated with MyAbsoluteLayout.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		/** The horizontal location of this child within the layout. */
		public int x;

		/** The vertical location of this child within the layout. */
		public int y;

		/**
		 * Only width and height come from attributes, so x and y stay 0.
		 */
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		/**
		 * Creates a new set of layout parameters with the specified values.
		 * 
		 * @param widthObj
		 *            Width of this child
		 * @param heightObj
		 *            Height of this child
		 * @param xObj
		 *            X location of this child
		 * @param yObj
		 *            Y location of this child
		 */
		public LayoutParams(int widthObj, int heightObj, int xObj, int yObj) {
			super(widthObj, heightObj);
			this.x = xObj;
			this.y = yObj;
		}

		/**
		 * {@inheritDoc}
		 */
		public LayoutParams(ViewGroup.LayoutParams source) {
			// Only width and height are copied, so x and y start at 0.
			super(source);
		}
	}
}
