/*
 * Draws a header view over the top of the list; OnHeaderUpdateListener supplies the view, and it
 * is never added as a child. updateHeader runs after each scroll and each layout. It stores the
 * group of the first visible row in headerGroup and lets the listener fill the header. It then
 * measures and lays out the header by hand, pushing it up as the next group's row comes near.
 * dispatchDraw paints the header at that position, and dispatchTouchEvent uses the same bounds and
 * headerGroup to claim touches that land on it.
 */
package cn.selrilia.android.widget.exlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * 组头吸顶的 ExpandableListView: 监听者给的头部画在列表顶部, 显示第一个可见的组, 下一组的组头到来时被它推上去.
 * 点在头部上的归头部: 点到其中可点的控件即点它; 点在别处, 只在 setOnGroupClickListener(l, true) 时算作点了该组.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	public interface OnHeaderUpdateListener {
		View getPinnedHeader();

		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private OnHeaderUpdateListener onHeaderUpdateListener;
	private View headerView;
	/**
	 * -1 when the first visible row belongs to no group, such as a list header row; nothing is
	 * then drawn or intercepted.
	 */
	private int headerGroup = -1;
	private boolean headerGroupClickable;
	private boolean headerTouch;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updateHeader();
			}
		});
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener l) {
		onHeaderUpdateListener = l;
		// The header view is fetched once here, and later updates reuse it.
		headerView = l == null ? null : l.getPinnedHeader();
		updateHeader();
	}

	/**
	 * @param headerGroupClickable 点在吸顶头部的控件之外时, 是否算作点了它所示的组
	 */
	public void setOnGroupClickListener(OnGroupClickListener l, boolean headerGroupClickable) {
		super.setOnGroupClickListener(l);
		this.headerGroupClickable = headerGroupClickable;
	}

	private void updateHeader() {
		// Before the first layout the width is 0, so nothing can be measured yet; onLayout runs
		// this again afterwards.
		if (headerView == null || getWidth() == 0) {
			return;
		}
		int firstPos = getFirstVisiblePosition();
		headerGroup = getPackedPositionGroup(getExpandableListPosition(firstPos));
		onHeaderUpdateListener.updatePinnedHeader(headerView, headerGroup);
		ViewGroup.LayoutParams lp = headerView.getLayoutParams();
		// Width matches the list exactly; a positive layout height is used as given, otherwise the
		// header measures its own height.
		headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = headerView.getMeasuredHeight();
		int top = 0;
		if (headerGroup != -1 && headerGroup + 1 < getExpandableListAdapter().getGroupCount()) {
			// 下一组的组头顶上来时, 头部随之上移
			View next = getChildAt(getFlatListPosition(getPackedPositionForGroup(headerGroup + 1)) - firstPos);
			if (next != null && next.getTop() < height) {
				// Example: a header height of 80 and a next-row top of 50 give top -30, so the
				// header slides up as the row rises.
				top = next.getTop() - height;
			}
		}
		headerView.layout(0, top, getWidth(), top + height);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerView != null && headerGroup != -1) {
			canvas.save();
			canvas.translate(0, headerView.getTop());
			headerView.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * 头部不在窗口中, 其控件收不到点击, 故按松手处找出其中可点的控件替它点.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The choice is made on down and holds for the whole gesture, so a drag that starts on
			// the header never scrolls the list.
			headerTouch = headerView != null && headerGroup != -1 && ev.getY() >= headerView.getTop() && ev.getY() < headerView.getBottom();
		}
		if (!headerTouch) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			View clicked = findClickable(headerView, ev.getX(), ev.getY());
			if (clicked != null) {
				clicked.performClick();
			} else if (headerGroupClickable) {
				// performItemClick at the group's flat position runs the normal group click
				// handling, including the listener set above.
				performItemClick(headerView, getFlatListPosition(getPackedPositionForGroup(headerGroup)),
						getExpandableListAdapter().getGroupId(headerGroup));
			}
			// The header is not in the view tree, so only a redraw of the list shows any change
			// caused by the click.
			invalidate();
		}
		return true;
	}

	private View findClickable(View view, float x, float y) {
		if (view.getVisibility() != View.VISIBLE || x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y >= view.getBottom()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				// Children are checked topmost first, with the point shifted by this view's left
				// and top into their coordinates, so the deepest clickable view under the point
				// wins; if none is found, the view itself counts only when it is clickable.
				View found = findClickable(group.getChildAt(i), x - view.getLeft(), y - view.getTop());
				if (found != null) {
					return found;
				}
			}
		}
		return view.isClickable() ? view : null;
	}
}
