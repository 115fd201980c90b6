package com.lantavel.eminembestsongtop;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, when the theme allows adaptive columns, picks the column count whose
 * column width is nearest the theme's target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Computes the number of columns in the grid layout.
	 *
	 * @param minimumSpanCount The minimum number of columns to use.
	 * @return The number of columns whose width comes closest to the target column width,
	 * or the minimum number of columns passed to this function.
	 */
	protected final int computeSpanCount(int minimumSpanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return minimumSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
			return minimumSpanCount;
		}
		Context context = recyclerView.getContext();

		if (ThemeUtils.isColumnCountAdaptive(context)) {
			int bestCandidate = minimumSpanCount;
			// With a target grid width of 1200 and a minimum of 3 the target column width is
			// 400; on a 1000-wide view, candidates 3, 4 and 5 give differences of 67, 150 and 200,
			// so the result is 3.
			int targetColumnWidth = ThemeUtils.getTargetGridWidth(context) / minimumSpanCount;
			int bestDiff = Integer.MAX_VALUE;
			int previousDiff = Integer.MAX_VALUE;
			final int withPadding = recyclerView.getWidth();
			// At most nine candidates are tried, from the minimum up to the minimum plus eight.
			for (int i = 0; i < 9; i++) {
				final int candidate = minimumSpanCount + i;
				final int actualDiff =
					Math.abs((withPadding / candidate) - targetColumnWidth);
				if (actualDiff < bestDiff) {
					bestDiff = actualDiff;
					bestCandidate = candidate;
				} else if (actualDiff > previousDiff) {
					// When the differences start getting worse there is no chance they'll get better.
					break;
				}
				// The loop stops as soon as the difference grows.
				previousDiff = actualDiff;
			}
			return bestCandidate;
		} else {
			return minimumSpanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// spanCount is still zero on the first attach unless setSpanCount was called, and a zero
		// minimum would divide by zero in computeSpanCount.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The span count is kept here as well, because computeSpanCount treats it as the minimum
		// the next time it runs.
		this.spanCount = spanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first, so it runs only once per registration.
			final RecyclerView recyclerView = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
