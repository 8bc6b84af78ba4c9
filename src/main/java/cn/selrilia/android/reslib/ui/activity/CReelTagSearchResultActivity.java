/*
 * Shows a paged, pull-to-refresh list of resources for the tag string passed in the "tags" extra,
 * ordered by the "sort" extra, which defaults to "new". prev inflates the layout and reads pixel
 * sizes, find looks up views, rend reads the extras and builds the row adapter, bind wires the
 * list and button listeners, and post loads page 0. Each page load runs a ProviderConnector task
 * with lstn_reelpager: preload unpacks the four arguments, loading issues the GET, and render
 * fills m_adapter. Subscribe and unsubscribe taps run the same way through their own listeners,
 * mark every row by that author, and post a RefreshSubscribeEvent; onEventMainThread applies such
 * events to the rows.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshSubscribeEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.ResourcePager;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
import cn.selrilia.android.reslib.ui.view.CFlowLayout;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.widget.clistview.CListView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CReelTagSearchResultActivity extends CBaseCommonActivity {

	private static final Logger logger = LoggerFactory.getLogger(CReelTagSearchResultActivity.class);

	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private CListView m_listView;
	private ZuvAdapter<Resource> m_adapter;
	/**
	 * Zero-based page number sent as "pagenum"; refresh paths reset it to 0 and load-more
	 * increments it.
	 */
	private int m_rec_start = 0;
	/**
	 * Rows requested per page; also the row count the adapter must reach before the back-to-top
	 * button can appear.
	 */
	private final int PAGE_SIZE = 10;
	private String m_sort = "new";
	private ImageView m_img_top;
	/**
	 * Pixel sizes read once in prev and reused by every row bind, so rend's adapter depends on
	 * prev having run.
	 */
	private int m_logo_width_height;
	private int m_tag_txt_padding;
	private int m_tag_txt_size;
	private String m_tags;
	/**
	 * Only the latest subscribe and unsubscribe tasks are kept, so the destory_ methods cancel
	 * only those.
	 */
	AsyncTask<Object, Void, SubscribeResult> task_subscribe;
	AsyncTask<Object, Void, SubscribeResult> task_cancelsubscribe;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_reels_tag_search_result);

		// Asks the base class to stop loading on pause, which is where cancel_loaddata below
		// applies.
		setStopLoadDataOnPause(true);

		m_logo_width_height = getResources().getDimensionPixelSize(R.dimen.reel_index_logo_width_height);
		m_tag_txt_padding = getResources().getDimensionPixelSize(R.dimen.reel_index_spacing14);
		m_tag_txt_size = getResources().getDimensionPixelSize(R.dimen.reel_index_text_size3);
	}

	@Override
	public void find() {
		_titlebar_ = getView(R.id.title_bar);
		_messageview_ = getView(R.id.loading);

		m_img_top = getView(R.id.img_top);

		m_listView = getView(R.id.lv_reels);
	}

	@Override
	public void rend() {
		m_tags = getIntent().getStringExtra("tags");
		m_sort = getIntent().getStringExtra("sort");
		// A missing or empty sort extra falls back to "new", so the request always carries a sort
		// value.
		if (StringUtils.IsEmpty(m_sort))
			m_sort = "new";

		logger.debug("m_tags=" + m_tags + ", m_sort=" + m_sort);

		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setTitleText(m_tags);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);

		m_adapter = new ZuvAdapter<Resource>(this, null, R.layout.activity_reels_item) {
			@Override
			public void convert(final ZuvViewHolder holder, final Resource item) {
				// logo
				holder.setImageResource(_container_,
						R.id.iv_logo,
						mapp.getImageURL(item.getAuthoriconfile(), 1, m_logo_width_height, m_logo_width_height),
						R.mipmap.icon_logo_user_default);
				holder.setText(R.id.tv_name, item.getAuthorname());

				holder.setText(R.id.tv_time, DateUtil.getElapsedTime(item.getUpdatetime()));

				// The flag shows only when the quality status is exactly 100; INVISIBLE rather
				// than GONE keeps the row layout the same either way.
				holder.getView(R.id.iv_flag).setVisibility(item.getQualitystatus() == 100 ? View.VISIBLE : View.INVISIBLE);

				// icon_file
				Glide.with(_context_)
						.load(mapp.getImageURL(item.getIconfile())).dontAnimate()
						.placeholder(R.mipmap.icon_res_default)
						.error(R.mipmap.icon_res_default)
						.into(((ImageView) holder.getView(R.id.iv_img)));

				holder.setText(R.id.tv_title, item.getTitle());
				holder.setText(R.id.tv_summary, item.getBrief());

				// The follow button is hidden on rows whose author id equals mapp.getUserId_2(),
				// so users are not offered to follow themselves.
				holder.setVisible(R.id.tv_fllow, item.getAuthoruserid() != mapp.getUserId_2() ? true : false);
				// Text, color and background all follow issubscribed(), so one flag on the
				// Resource drives the whole button state.
				holder.setText(R.id.tv_fllow, getString(item.issubscribed() ? R.string.homepage_followed : R.string.homepage_willfollow));
				holder.setTextColor(R.id.tv_fllow, ContextCompat.getColor(
						_context_, item.issubscribed() ? R.color.subscribe_cancel_textcolor : R.color.subscribe_add_textcolor));
				holder.setBackgroundResource(R.id.tv_fllow, item.issubscribed() ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);

				holder.setOnClickListener(R.id.tv_fllow, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only a logged-in, non-anonymous user can change a subscription; anyone
						// else gets the logon screen instead.
						if (mapp.isLogin() && !mapp.isAnonyLogin()) {

							TextView tv_fllow = (TextView) holder.getConvertView().findViewById(R.id.tv_fllow);
							// The current flag picks the direction: a subscribed author is
							// unsubscribed, otherwise subscribed, and only the subscribe path
							// posts the stat event.
							if (item.issubscribed()) {
								execute_cancelsubscribe(item.getAuthoruserid(), tv_fllow);
							} else {
								execute_subscribe(item.getAuthoruserid(), tv_fllow);
								postStatSubscribeEvent(item.getAuthoruserid() + "");
							}
						} else {
							UserLogonShow();
						}
					}
				});

				CFlowLayout ll_tags = (CFlowLayout) holder.getView(R.id.ll_tags);

				List<String> alltags = item.getAlltags();
				if (alltags != null && alltags.size() != 0) {
					ll_tags.setVisibility(View.VISIBLE);
					// Clearing first keeps convert repeatable on the same row layout; without it,
					// each bind would append another set of tags.
					ll_tags.removeAllViews();
					   final   TextView    tv_tag_first = new TextView(_context_);

					    // A leading "#" label styled like the tags; its click listener does
					    // nothing, so it starts no search.
					    tv_tag_first.setText(String.valueOf("#"));
					    tv_tag_first.setPadding(       0,
					    							m_tag_txt_padding,
							                        m_tag_txt_padding * 2,
					    							0
					    				);
						tv_tag_first.setTextColor(ContextCompat.getColor(_context_,R.color.reel_index_item_color7));
						tv_tag_first.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_tag_txt_size);
					    tv_tag_first.setOnClickListener(new View.OnClickListener() {
					        @Override
					        public void onClick(View v) {


					        }
					    });
					ll_tags.addView(tv_tag_first);

					// One TextView per tag, each with the same padding, color and pixel text size
					// as the "#" label.
					for (int i = 0; i < alltags.size(); i++) {
						final TextView tv_tag = new TextView(_context_);

						tv_tag.setText(String.valueOf(alltags.get(i)));
						tv_tag.setPadding(     0,
											m_tag_txt_padding,
											m_tag_txt_padding * 2,
											0
										);
						tv_tag.setTextColor(ContextCompat.getColor(_context_,R.color.reel_index_item_color7));
						tv_tag.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_tag_txt_size);
						tv_tag.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								 // A tag tap opens a new instance of this activity for that single
								 // tag, keeping the current sort order.
								 Intent intent = new Intent(_context_, CReelTagSearchResultActivity.class);
								intent.putExtra("tags", tv_tag.getText().toString());
								intent.putExtra("sort", m_sort);
								startActivity(intent);
							}

						});
						ll_tags.addView(tv_tag);
					}
				} else {
					ll_tags.setVisibility(View.GONE);
				}

				// The four counters are joined with double tabs into one text line.
				holder.setText(R.id.tv_bottom_info, "阅读 " + item.getReadcnt()
						+ "\t\t收藏 " + item.getFavorcnt()
						+ "\t\t点赞 " + item.getFlowercnt()
						+ "\t\t评论 " + item.getCommentcnt());

				// The logo and the name both open the author's home page, and only when the author
				// id is positive.
				holder.setOnClickListener(R.id.iv_logo, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.getAuthoruserid() > 0) {
							Intent intent_personal = new Intent(_context_, CUserHomePageActivity.class);
							intent_personal.putExtra("userid", item.getAuthoruserid());
							startActivity(intent_personal);
						}

					}
				});

				holder.setOnClickListener(R.id.tv_name, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (item.getAuthoruserid() > 0) {
							Intent intent_personal = new Intent(_context_, CUserHomePageActivity.class);
							intent_personal.putExtra("userid", item.getAuthoruserid());
							startActivity(intent_personal);
						}
					}
				});


			}
		};

		m_listView.setAdapter(m_adapter);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clickListener);
		m_listView.setOnItemClickListener(itemClickListener);
		// Pull-to-refresh restarts at page 0 with refresh=true, so render replaces the list
		// instead of appending to it.
		m_listView.setOnRefreshListener(new CListView.OnRefreshListener() {
			public void onRefresh() {
				m_rec_start = 0;
				execute_postpager(m_tags, m_sort, m_rec_start, true);
			}
		});

		m_listView.setOnLoadListener(new CListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Load-more moves to the next page with refresh=false, so render appends. For
				// example, pages 0 and 1 give 20 rows.
				m_rec_start++;
				execute_postpager(m_tags, m_sort, m_rec_start, false);
			}
		});

		// The message view's retry does the same as pull-to-refresh.
		this._messageview_.setOnRefreshListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_rec_start = 0;
				execute_postpager(m_tags, m_sort, m_rec_start, true);
			}
		});

		m_listView.setOnCustomScrollListener(onCustomScrollListener);

		m_img_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turns stack-from-bottom on and then off, so the list is laid out again from its
				// top before the button is hidden.
				if (!m_listView.isStackFromBottom())
					m_listView.setStackFromBottom(true);

				m_listView.setStackFromBottom(false);

				m_img_top.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void post() {
		logger.debug("post");
		m_rec_start = 0;
		// The message view is attached to the page listener before the first load, so that
		// listener can show or hide it.
		lstn_reelpager.setMessageView(_messageview_);
		execute_postpager(m_tags, m_sort, m_rec_start, true);
	}

	@Override
	public void _destroy() {
		super._destroy();
		// Cancels logout, page and both subscription tasks; the subscription calls keep the base
		// class's spelling.
		_destroy_logout();
		destroy_postpager();
		destory_subscribe();
		destory_cancelsubscribe();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		// Unlike _destroy, this leaves any running subscribe or unsubscribe task alone.
		_destroy_logout();
		destroy_postpager();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_left_btn:
					finish();
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The item comes from the parent's adapter, so the position is resolved through
			// whatever adapter the list wraps; rows with no item are skipped.
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				Resource reel = (Resource) obj;

				String url = reel.getWeburl();
				String title = reel.getTitle();
				long itemid = reel.getResid();

				logger.debug("url=" + url + ", title=" + title + ", resid=" + itemid);
				// Opens the resource's web URL in the viewer with its title and resource id.
				ViewerShow(url, false, title, true, false, itemid, -1);
			}
		}
	};

	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {

		@Override

		public void onScrollStateChanged(AbsListView pView,
				int pScrollState) {

			// At the first row the button is hidden; further down it is shown only once at least
			// PAGE_SIZE rows are loaded, and otherwise it stays as it was.
			if (m_listView.getFirstVisiblePosition() == 0) {
				m_img_top.setVisibility(View.GONE);
			} else if (m_adapter.getCount() >= PAGE_SIZE) {
				m_img_top.setVisibility(View.VISIBLE);
			}

		}

	};
	
	private AsyncTask<Object, Void, ResourcePager> task_reelpager;
	
	/**
	 * A single listener instance serves every page task, so its fields hold the arguments of the
	 * most recent execute_postpager call.
	 */
	private Listener<ResourcePager> lstn_reelpager = new Listener<ResourcePager>() {
		private String _tags_;
		private String _sort_;
		private int _start_;
		private boolean _refresh_;

		public void preload(Object... object) throws ZuvException {

			// Needs exactly four arguments in the order tags, sort, start, refresh, matching
			// execute_postpager; any other count throws, and a wrong type fails the cast.
			if (object == null || object.length != 4) {
				throw new ZuvException("参数错误.", 101);
			} else {
				_tags_ = (String) object[0];
				_sort_ = (String) object[1];
				_start_ = (Integer) object[2];
				_refresh_ = (Boolean) object[3];
			}
		}

		public ResourcePager loading() throws ZuvException {
			String _url = mapp.getApisURL("/showfield/postsbytag");

			// The TreeMap sends the query parameters in key order.
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("tags", _tags_);
			_params.put("sort", _sort_);
			_params.put("pagenum", _start_);
			_params.put("pagesize", PAGE_SIZE);

			ProviderCaller<ResourcePager> caller = mapp.getCaller();

			return caller.get(_url, _params, ResourcePager.class);
		}

		public void render(ResourcePager result) {
			m_listView.setCanLoadMore(false);
			// Ends whichever list animation started the load, using the flag saved in preload.
			if (_refresh_) {
				m_listView.onRefreshComplete();
			} else {
				m_listView.onLoadMoreComplete();
			}

			// Rows from an earlier load stay visible, whatever this response holds.
			if (m_adapter.getCount() > 0) {
				hide();
			}

			if (result != null) {
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					// A total of 0 or missing data takes the else branch, which empties the list
					// and shows a message.
					if (result.getData() != null && result.getData().getTotalcnt() != 0) {
						if (_refresh_) {
							// A refresh clears old rows only after a successful non-empty
							// response, so a failed refresh keeps the previous list.
							m_adapter.clear();
						}

						List<Resource> list = result.getData().getDocs();
						if (list != null && !list.isEmpty()) {
							for (Resource resource : list) {
								m_adapter.add(resource);
							}
							m_adapter.notifyDataSetChanged();
						}

						if (m_adapter.getCount() > 0) {
							hide();
						}

						// More pages are allowed while fewer rows are held than the server total.
						// For example, with a total of 25, page 0 leaves 10 < 25, so loading stays
						// on; after page 2 it holds 25, so loading is off.
						m_listView.setCanLoadMore(m_adapter.getCount() < result.getData().getTotalcnt());

						if (_refresh_) {
							// After a refresh the list returns to the first row.
							m_listView.setSelection(0);
						}
					} else {
						m_adapter.clear();
						m_adapter.notifyDataSetChanged();
						message("暂无数据");
					}
				}
			}
		}

	};

	protected void execute_postpager(String tags, String sort, int start, boolean refresh) {
		// Each call makes a new task, and task_reelpager keeps only the newest one for
		// destroy_postpager.
		task_reelpager = new ProviderConnector<ResourcePager>(
				_context_, 
				lstn_reelpager).execute(tags, sort, start, refresh);
	}

	protected void destroy_postpager() {
		if (task_reelpager != null) {
			logger.debug("runing : " + (task_reelpager.getStatus() == AsyncTask.Status.RUNNING));
			task_reelpager.cancel(true);
		}
	}
	/**
	 * Like lstn_reelpager, this one instance is reused by every subscribe task, and preload
	 * overwrites its fields each time.
	 */
	private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {

		private long               authoruserid;
		private TextView           tv_fllow;

		public void preload(Object... object) throws ZuvException {
			// Needs exactly two arguments, a Long author id and the TextView, in the order
			// execute_subscribe passes them.
			if (object == null || object.length != 2) {
				throw new ZuvException("参数错误.", 101);
			} else {
				authoruserid 	= (Long) object[0];
				tv_fllow        = (TextView) object[1];
			}
		}

		public SubscribeResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/subscribe/authors");

			Map<String, Object> _params = new TreeMap<String, Object>();

			// The server takes a list of author ids; one tap sends a single-element list.
			ArrayList<Long> 		authoruseridlist = new ArrayList<>();
			authoruseridlist.add(authoruserid);
			_params.put("authoruseridlist", authoruseridlist);

			ProviderCaller<SubscribeResult> caller = mapp.getCaller();

			return caller.post_json(_url, _params, SubscribeResult.class);
		}

		public void render(SubscribeResult result) {

			if (result != null) {
				// An invalid token logs the user out only when UserLogonShow() returns true;
				// otherwise the description is shown as a toast only when the call failed.
				if (isTokenInvalid(result) 
						&& UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					// With no data, nothing is updated, even though the call succeeded.
					if (result.getData() != null) {

						  ArrayList<SubscribeResult.subscribeditem> subitem = result.getData().getItems();
						for (SubscribeResult.subscribeditem item:subitem) {
							// The response lists the requested author; its id is used, since the
							// listener's field may already hold a later tap's author.
							// One author can have several posts in the list, so every row by
							// that author is updated, not just the one tapped. The event then
							// lets other screens holding the same author refresh their state.
							if (m_adapter.getCount() != 0) {
								for (int i = 0; i < m_adapter.getCount(); i++) {
									Resource item_content       = m_adapter.getItem(i);

									if (item_content.getAuthoruserid() == item.getAuthoruserid()) {
										item_content.setIssubscribed(true); //更新本地数据状态
									}
								}
								m_adapter.notifyDataSetChanged();
								postEvent(new RefreshSubscribeEvent(item.getAuthoruserid(), true));
							}
							// Only the first returned item is applied.
							break;
						}
					}
				}
			}
		}

	};

	private Listener<SubscribeResult> cancelsuscribelistener = new Listener<SubscribeResult>() {

		private long               authoruserid;
		private TextView           tv_fllow;

		public void preload(Object... object) throws ZuvException {
			// Same two-argument contract as the subscribe listener.
			if (object == null || object.length != 2) {
				throw new ZuvException("参数错误.", 101);
			} else {
				authoruserid 	= (Long) object[0];
				tv_fllow        = (TextView) object[1];
			}
		}

		public SubscribeResult loading() throws ZuvException {
			// The author id goes in the path and the DELETE sends no parameters.
			String _url = mapp.getApisURL("/pskb/subscribe/authors/" + authoruserid);

			ProviderCaller<SubscribeResult> caller = mapp.getCaller();

			return caller.delete(_url, null, SubscribeResult.class);
		}

		public void render(SubscribeResult result) {

			if (result != null) {
				if (isTokenInvalid(result) 
						&& UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {

					// Missing data becomes an empty list, so the loop below simply does nothing.
					ArrayList<SubscribeResult.subscribeditem> subitem = result.getData() != null
							? result.getData().getItems() : new ArrayList<SubscribeResult.subscribeditem>();

					for (SubscribeResult.subscribeditem item:subitem) {
						// Here the returned items are matched against the id saved in preload, and
						// the rows and the event use that saved id.
						if (item.getAuthoruserid()==authoruserid) {
							if (m_adapter.getCount() != 0) {
								for (int i = 0; i < m_adapter.getCount(); i++) {
									Resource item_content       = m_adapter.getItem(i);

									if (item_content.getAuthoruserid() == authoruserid) {
										item_content.setIssubscribed(false); 	//更新本地数据状态
									}
								}
								m_adapter.notifyDataSetChanged();
								postEvent(new RefreshSubscribeEvent(authoruserid, false));
							}
							break;
						}
					}
				}
			}
		}

	};

	private void execute_subscribe(long authoruserid, TextView tv_fllow) {
		// Boxes the long author id and passes the TextView as the two preload arguments.
		task_subscribe = new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid, tv_fllow);
	}

	protected void destory_subscribe() {
		if (task_subscribe != null) {
			logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
			task_subscribe.cancel(true);
		}
	}

	private void execute_cancelsubscribe(long authoruserid, TextView tv_fllow) {
		task_cancelsubscribe = new ProviderConnector<SubscribeResult>(_context_, cancelsuscribelistener).execute(authoruserid, tv_fllow);
	}

	protected void destory_cancelsubscribe() {
		if (task_cancelsubscribe != null) {
			logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
			task_cancelsubscribe.cancel(true);
		}
	}


	/**
	 * 订阅事件, EventBus
	 */
	public void onEventMainThread(RefreshSubscribeEvent event) {
		// Applies the event's state to every row by that author, skipping null items, so rows here
		// match subscription changes posted elsewhere.
		if (m_adapter.getCount() != 0) {
			for (int i = 0; i < m_adapter.getCount(); i++) {
				Resource item_content       = m_adapter.getItem(i);

				if (item_content!=null
						&& item_content.getAuthoruserid() == event.getUserid()) {
					item_content.setIssubscribed(event.isSubscribestate()); //更新本地数据状态
				}
			}
			m_adapter.notifyDataSetChanged();
		}
	}

}
