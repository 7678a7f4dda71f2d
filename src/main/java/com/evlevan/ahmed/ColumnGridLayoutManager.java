package com.evlevan.ahmed;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * This is a one-shot listener: it removes itself on the first layout and then recalculates the
	 * span count once the view has a width.
	 */
	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// This uses the stored spanCount of the outer manager as the minimum, and sets the
			// calculated count past its setSpanCount, so that the minimum stays as it was.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int spanCount;

	/**
	 * @param context
	 * @param spanCount The initial number of columns.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * 
	 * @param minSpanCount The minimum number of columns.
	 * @return The number of columns to use.
	 */
	protected final int calculateSpanCount(int minSpanCount) {
		int result = minSpanCount;
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null) {
			//Do nothing.
		} else {
			//If the width is zero, layout hasn't been completed yet, so recalculate the span count once it has.
			if((recyclerView.getWidth() == 0)) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
			} else {
				Context context = recyclerView.getContext();
				boolean isLandscape = DisplayUtils.isLandscape(context);
				if ((isLandscape)) {
					result = minSpanCount;
					//Choose the span count, from minSpanCount up to minSpanCount + 8, whose column width is closest to the portrait column width.
					int columnWidthFromPortraitMode = DisplayUtils.getPortraitWidth(context) / minSpanCount;
					int lowestWidthDifference = Integer.MAX_VALUE;
					int previousWidthDifference = Integer.MAX_VALUE;
					// The loop tries 9 counts, from minSpanCount to minSpanCount + 8. For example,
					// with a portrait width of 1080 and a minimum of 2, the target is 540, so a
					// landscape width of 1920 chooses 4 columns (480) over 3 (640).
					int maxSpanCount = minSpanCount + 9;
					// The loop variable spanCount hides the field, so the stored span count is not
					// changed here.
					for(int i = 0, spanCount = minSpanCount; i < (maxSpanCount - minSpanCount); i++, spanCount++) {
						int widthDifference = Math.abs((recyclerView.getWidth() / spanCount) - columnWidthFromPortraitMode);
						if(widthDifference < lowestWidthDifference) {
							lowestWidthDifference = widthDifference;
							result = spanCount;
						} else if(widthDifference > previousWidthDifference) {
							//The width difference is growing again, so there's no point in searching further.
							break;
						}
						previousWidthDifference = widthDifference;
					}
				} else {
					if((recyclerView.getWidth() == 0)) {
						//Do nothing.
					} else {
						//Otherwise, use the parameter passed to calculateSpanCount().
						result = minSpanCount;
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// The reference is cleared so that a detached RecyclerView is not used and can be garbage
		// collected.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside is stored so that a later calculation uses it as its minimum;
		// the calculated counts bypass this, so landscape counts do not rise across recalculations.
		this.spanCount = spanCount;
	}
}
