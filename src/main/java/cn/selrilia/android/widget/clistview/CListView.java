/*
 * Adds pull-to-refresh and load-more to a ListView using a fixed header row and footer row. While
 * the list sits at its top, onTouchEvent takes over touch moves, sizes the header to half the drag
 * and moves state from pull to release to refreshing. The scroll listener and the footer click
 * both route to loadMore. The fields state, canLoadMore and loadingMore are shared by both paths:
 * a refresh blocks load-more, and a load in progress blocks pulling. rendHeader and rendFooter
 * redraw the header and footer from these fields after each change.
 */
package cn.selrilia.android.widget.clistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selrilia.android.reslib.R;

/**
 * 下拉刷新, 上拉加载更多的列表.
 * 头部(位置0, 无数据)随手指下拉展开, 拉过其高度后松手即刷新; 底部在可加载时显示, 列表滚到底或点击它即加载更多.
 * 两者由 onRefreshComplete / onLoadMoreComplete 复原.
 */
public class CListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnCustomScrollListener {
		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	/**
	 * Header height is the finger distance divided by this, so a 200 px drag shows 100 px of
	 * header.
	 */
	private static final int PULL_RATIO = 2;
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private final View header_content;
	private final ImageView header_arrow;
	private final View header_progress;
	private final TextView header_text;
	private final int header_height;

	private final View footer_content;
	private final View footer_progress;
	private final TextView footer_text;

	private OnRefreshListener onRefreshListener;
	private OnLoadMoreListener onLoadMoreListener;
	private OnCustomScrollListener onCustomScrollListener;

	private int state = STATE_DONE;
	private boolean canLoadMore = true;
	private boolean loadingMore = false;

	private final int touchSlop;
	/**
	 * pullRecorded is true once startY has been taken at the list top in this gesture. The pull is
	 * measured from startY, not downY, so a drag that first scrolls the list back to the top
	 * starts pulling from the point where it reached the top.
	 */
	private boolean pullRecorded = false;
	private boolean pulling = false;
	private float downX;
	private float downY;
	private float startY;

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onCustomScrollListener != null) {
				onCustomScrollListener.onScrollStateChanged(view, scrollState);
			}
			// 停在末尾(底部可见)即加载更多
			if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
				loadMore();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	public CListView(Context context) {
		this(context, null);
	}

	public CListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.widget_clistview_header, this, false);
		header_content = header.findViewById(R.id.widget_clistview_header_content);
		header_arrow = (ImageView) header.findViewById(R.id.widget_clistview_header_arrow);
		header_progress = header.findViewById(R.id.widget_clistview_header_progress);
		header_text = (TextView) header.findViewById(R.id.widget_clistview_header_text);
		header_height = getResources().getDimensionPixelSize(R.dimen.widget_clistview_header_height);
		// The header is added as a non-selectable row at position 0, ahead of the adapter rows;
		// the footer is added the same way after them.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.widget_clistview_footer, this, false);
		footer_content = footer.findViewById(R.id.widget_clistview_footer_content);
		footer_progress = footer.findViewById(R.id.widget_clistview_footer_progress);
		footer_text = (TextView) footer.findViewById(R.id.widget_clistview_footer_text);
		footer_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);

		setHeaderHeight(0);
		rendHeader();
		rendFooter();
		// Registered through super. Calling setOnScrollListener on this list would replace this
		// listener and stop load-more on scroll, so callers observe scroll state through
		// OnCustomScrollListener.
		super.setOnScrollListener(scrollListener);
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		onRefreshListener = l;
	}

	public void setOnLoadListener(OnLoadMoreListener l) {
		onLoadMoreListener = l;
		rendFooter();
	}

	public void setOnCustomScrollListener(OnCustomScrollListener l) {
		onCustomScrollListener = l;
	}

	public void setCanLoadMore(boolean can) {
		canLoadMore = can;
		rendFooter();
	}

	public void onRefreshComplete() {
		state = STATE_DONE;
		setHeaderHeight(0);
		rendHeader();
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		rendFooter();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taken here, where the down of every gesture passes, together with resetting the
		// per-gesture flags.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pullRecorded = false;
			pulling = false;
			downX = ev.getX();
			downY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// No pull happens while there is nowhere to report it, while refreshing, or while
			// loading more; the move then goes to normal list scrolling.
			if (onRefreshListener == null || state == STATE_REFRESHING || loadingMore) {
				break;
			}
			if (!pulling) {
				// Leaving the top clears pullRecorded, so startY is taken afresh the next time the
				// list reaches the top.
				if (!isAtTop()) {
					pullRecorded = false;
					break;
				}
				if (!pullRecorded) {
					pullRecorded = true;
					startY = ev.getY();
				}
			}
			int height = (int) ((ev.getY() - startY) / PULL_RATIO);
			if (!pulling) {
				// Pulling starts only after the finger moves more than touchSlop below startY and
				// moves more down than sideways from the down point. Example: startY 300, y 350,
				// slop 24 and x moved 10 px give 50 > 24 and 50 > 10, so it starts with height 25.
				if (ev.getY() - startY <= touchSlop || ev.getY() - downY <= Math.abs(ev.getX() - downX)) {
					break;
				}
				// 头部接管这次拖动, 列表不再滚动也不再当作点击
				pulling = true;
				// Sending cancel to super stops the list's own scroll and press tracking, so no
				// item is clicked after the pull.
				superTouch(ev, MotionEvent.ACTION_CANCEL);
			}
			setHeaderHeight(Math.max(height, 0));
			// With header_height 150, the finger must be 300 px below startY to reach RELEASE.
			state = height >= header_height ? STATE_RELEASE : STATE_PULL;
			if (height <= 0) {
				// 推回顶部, 列表接着滚动
				pulling = false;
				state = STATE_DONE;
				// A synthetic down restarts the list's own tracking from this point. pullRecorded
				// and startY stay set, so dragging down again re-enters the pull from the same
				// start.
				superTouch(ev, MotionEvent.ACTION_DOWN);
			}
			rendHeader();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullRecorded = false;
			if (pulling) {
				pulling = false;
				if (state == STATE_RELEASE) {
					// In RELEASE the header stays open at header_height while refreshing; any
					// shorter pull snaps back closed.
					refresh();
				} else {
					onRefreshComplete();
				}
				// The up is consumed here; super was already cancelled when the pull began.
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// Position 0 is the header row; a list with no children counts as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void superTouch(MotionEvent ev, int action) {
		// A copy is changed and recycled, so the caller's event keeps its own action.
		MotionEvent e = MotionEvent.obtain(ev);
		e.setAction(action);
		super.onTouchEvent(e);
		e.recycle();
	}

	private void refresh() {
		state = STATE_REFRESHING;
		setHeaderHeight(header_height);
		rendHeader();
		// onRefreshListener cannot be null here, because a pull never starts without it.
		onRefreshListener.onRefresh();
	}

	private void loadMore() {
		// Every trigger goes through these guards, so repeated idle scrolls or taps start at most
		// one load until onLoadMoreComplete.
		if (canLoadMore && onLoadMoreListener != null && !loadingMore && state != STATE_REFRESHING) {
			loadingMore = true;
			rendFooter();
			onLoadMoreListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		header_content.getLayoutParams().height = height;
		header_content.requestLayout();
	}

	private void rendHeader() {
		header_arrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		header_arrow.setRotation(state == STATE_RELEASE ? 180 : 0);
		header_progress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		header_text.setText(state == STATE_REFRESHING ? R.string.widget_clistview_refreshing
				: state == STATE_RELEASE ? R.string.widget_clistview_release : R.string.widget_clistview_pull);
	}

	private void rendFooter() {
		footer_content.setVisibility(canLoadMore && onLoadMoreListener != null ? View.VISIBLE : View.GONE);
		footer_progress.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		footer_text.setText(loadingMore ? R.string.widget_clistview_loading : R.string.widget_clistview_more);
	}
}
