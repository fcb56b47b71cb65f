package kr.co.tordevex.myphonecctv.game.JigsawPuzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal carousel. The item nearest the centre snaps to the middle, items shrink with their
 * distance from the centre while scaling is on, and the centred item is reported once scrolling
 * has settled.
 */
public class RecyclerViewCenterScale extends RecyclerView {
	public interface OnViewSelectedListener {
		void onViewSelected(View view, int position);
	}

	// Scale of an item half the width or more away from the centre.
	private static final float MIN_SCALE = 0.7f;

	private final LinearSnapHelper m_snapHelper = new LinearSnapHelper();
	private OnViewSelectedListener m_onViewSelectedListener;
	private boolean m_isViewScaling;
	private int m_nSelectedPosition = NO_POSITION;

	public RecyclerViewCenterScale(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setLayoutManager(new CenterLayoutManager(context));
		// Items are drawn in the side padding, which lets the first and last items reach the centre.
		setClipToPadding(false);
		m_snapHelper.attachToRecyclerView(this);

		addOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				if(m_isViewScaling) scaleViews();
			}

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				// The snap helper may start its own settling scroll on IDLE; report only once that
				// one has ended too.
				if(newState == SCROLL_STATE_IDLE && getScrollState() == SCROLL_STATE_IDLE) {
					notifySelectedView();
				}
			}
		});
	}

	public void enableViewScaling(boolean isEnable) {
		m_isViewScaling = isEnable;
		if(m_isViewScaling) {
			scaleViews();
		} else {
			for(int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setScaleX(1.0f);
				getChildAt(i).setScaleY(1.0f);
			}
		}
	}

	public void setOnViewSelectedListener(OnViewSelectedListener listener) {
		m_onViewSelectedListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Half of the free width on each side puts the first item in the centre at the start.
		if(getChildCount() > 0) {
			final int nPadding = Math.max(0, (getWidth() - getChildAt(0).getWidth()) / 2);
			if(nPadding != getPaddingLeft() || nPadding != getPaddingRight()) {
				post(() -> setPadding(nPadding, getPaddingTop(), nPadding, getPaddingBottom()));
			}
		}

		if(m_isViewScaling) scaleViews();
	}

	private void scaleViews() {
		float fCenter = getWidth() / 2.0f;
		if(fCenter <= 0) return;

		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float fChildCenter = (child.getLeft() + child.getRight()) / 2.0f;
			float fDistance = Math.min(1.0f, Math.abs(fCenter - fChildCenter) / fCenter);
			float fScale = 1.0f - (1.0f - MIN_SCALE) * fDistance;
			child.setScaleX(fScale);
			child.setScaleY(fScale);
		}
	}

	private void notifySelectedView() {
		LayoutManager layoutManager = getLayoutManager();
		if(layoutManager == null) return;

		View view = m_snapHelper.findSnapView(layoutManager);
		if(view == null) return;

		int position = getChildAdapterPosition(view);
		if(position == NO_POSITION || position == m_nSelectedPosition) return;

		m_nSelectedPosition = position;
		if(m_onViewSelectedListener != null) {
			m_onViewSelectedListener.onViewSelected(view, position);
		}
	}

	/**
	 * Horizontal list whose smooth scroll brings the target item to the centre, not just into view.
	 */
	private static class CenterLayoutManager extends LinearLayoutManager {
		CenterLayoutManager(Context context) {
			super(context, RecyclerView.HORIZONTAL, false);
		}

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
				@Override
				public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
					return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
				}
			};
			smoothScroller.setTargetPosition(position);
			startSmoothScroll(smoothScroller);
		}
	}
}
