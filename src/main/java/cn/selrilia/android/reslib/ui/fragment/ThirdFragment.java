/*
 * Shows a grid of discover entries loaded from a remote config endpoint and opens a native screen
 * or a web viewer when one is tapped. Base-class hooks drive it in order: prev, create_view, find,
 * bind and rend build the views and adapter, then post starts the first load. Each load runs a
 * ProviderConnector task against the shared listener, whose loading fetches a DiscoverResult and
 * whose render turns it into DiscoverItem rows for the adapter. A shared-preference flag controls
 * the dot on the subscribe item; tapping that item clears the flag and posts a UIHotDotEvent that
 * makes the grid redraw.
 */
package cn.selrilia.android.reslib.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.ui.view.FixedGridView;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.persist.DiscoverItem;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.activity.CReelShowActivity;
import cn.selrilia.android.reslib.ui.activity.EmotionalCornerActivity;
import cn.selrilia.android.reslib.ui.activity.KnowledgeActivity;
import cn.selrilia.android.reslib.ui.activity.SubscribeActivity;
import cn.selrilia.android.reslib.ui.result.DiscoverResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class ThirdFragment extends CBaseFragment {

	static private final Logger logger = LoggerFactory.getLogger(ThirdFragment.class);

	/*
	 * item type：--from discover api
	 */
	final static public int ITEM_TYPE_1 = 1; // knowledge
	final static public int ITEM_TYPE_2 = 2; // subscribe
	final static public int ITEM_TYPE_3 = 3; // activity
	/**
	 * Types 4 and 5 have empty cases in the click switch, so tapping a native-style item of either
	 * type does nothing.
	 */
	final static public int ITEM_TYPE_4 = 4;
	final static public int ITEM_TYPE_5 = 5;
	final static public int ITEM_TYPE_6 = 6; // reel show
	final static public int ITEM_TYPE_7 = 7; // emotional corner

	/*
	 * item style
	 */
	final static public int ITEM_STYLE_NATIVE = 0;
	/**
	 * An item with this style opens its weblink in the web viewer whatever its type, so the type
	 * switch never runs for it.
	 */
	final static public int ITEM_STYLE_WEBVIEW = 1;

	/*
	 * view
	 */
	private View _rootview_;
	private TitleBar _titlebar_;
	private CMessageView _loading_;
	private FixedGridView itemgridview;

	/*
	 * data
	 */
	private List<DiscoverItem> itemdata = new ArrayList<DiscoverItem>();

	/**
	 * Created in rend, written by render after each successful load, and cleared and set to null
	 * in _destroy.
	 */
	private ZuvAdapter<DiscoverItem> itemadapter;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");

		setRefreshUiOnResume(true);
	}

	@Override
	public View create_view(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		_rootview_ = inflater.inflate(R.layout.fragment_third, container, false);
		return _rootview_;
	}

	@Override
	public void find() {
		_titlebar_ = getView(_rootview_, R.id.title_bar);
		_loading_ = getView(_rootview_, R.id.loading);
		itemgridview = getView(_rootview_, R.id.gridview);
	}

	@Override
	public void bind() {
		// The reload button inside the loading view is routed to onClickListener, which starts a
		// fresh load.
		_loading_.setOnRefreshListener(onClickListener);
	}

	@Override
	public void rend() {
		_titlebar_.setVisibility(8, View.GONE);
		_titlebar_.setTitleText(R.string.tab_label_third);
		// Icon precedence in convert: a non-empty webicon is loaded through mapp.getImageURL, else
		// a positive iconid is used as a local resource, else the default discover icon is shown.
		itemadapter = new ZuvAdapter<DiscoverItem>(_context_, itemdata, R.layout.discover_item) {
			@Override
			public void convert(ZuvViewHolder holder, DiscoverItem item) {
				String title = item.title;
				String webicon = item.webicon;
				int iconid = item.iconid;
				int type = item.type;
				holder.setText(R.id.item_title, title);
				if (StringUtils.NotEmpty(webicon)) {
					holder.setImageResource(ThirdFragment.this, R.id.item_icon, mapp.getImageURL(item.webicon, 1), R.mipmap.icon_discover_default);
				} else {
					if (iconid > 0) {
						holder.setImageResource(R.id.item_icon, iconid);
					} else {
						holder.setImageResource(ThirdFragment.this, R.id.item_icon, R.mipmap.icon_discover_default);
					}
				}
				// Only the subscribe item can show the tip dot; the flag reads as false when it
				// was never saved.
				if (type == ITEM_TYPE_2) {
					holder.setVisible(R.id.tip, mapp.SharePrefLoad("_SPREF_HOTDOT_SUBSCRIBE_", false));
				} else {
					holder.setVisible(R.id.tip, false);
				}
			}
		};
		itemgridview.setAdapter(itemadapter);
		itemgridview.setOnItemClickListener(new ItemListener());
	}

	/**
	 * Starts the initial discover load once the views and adapter are in place.
	 */
	@Override
	public void post() {
		/*
		 * 加载数据
		 */
		execute_getDiscoverItems();
	}

	@Override
	public void _destroy() {
		super._destroy();
		// The pending load is cancelled before the adapter is cleared and nulled, because render
		// writes to itemadapter.
		destory_getDiscoverItems();
		if (itemadapter != null) {
			itemadapter.clear();
			itemadapter = null;
		}
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		destory_getDiscoverItems();
	}

	@Override
	public void on_net_connect(boolean mobile, boolean wifi) {
		// Any connection, mobile or wifi, triggers a full reload.
		execute_getDiscoverItems();
	}

	/**
	 * Holds the most recent load task; each new load replaces it.
	 */
	AsyncTask<Object, Void, DiscoverResult> task_getDiscoverItems;

	private void execute_getDiscoverItems() {
		listener.setMessageView(_loading_);
		// Cancelling the previous task first keeps a single load active, so two responses can't
		// both overwrite the grid.
		destory_getDiscoverItems();
		task_getDiscoverItems = new ProviderConnector<DiscoverResult>(_context_, listener).execute();
	}

	protected void destory_getDiscoverItems() {
		if (task_getDiscoverItems != null) {
			logger.debug("runing : " + (task_getDiscoverItems.getStatus() == AsyncTask.Status.RUNNING));
			// cancel(true) also interrupts the task if it is still running; a finished task is
			// left unchanged.
			task_getDiscoverItems.cancel(true);
		}
	}

	//@formatter:off
	private Listener<DiscoverResult> listener = new Listener<DiscoverResult>() {

		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public DiscoverResult loading() throws ZuvException {
            DiscoverResult result = null;
			try {
				// Any exception is logged and null is returned, so render receives null and leaves
				// the grid and loading view untouched.
				String _url = mapp.getApisURL("/config/dynfeatures");
				Map<String, Object> _params = new TreeMap<String, Object>();
                // TreeMap keeps the query parameters sorted by key; rawmod is the only one.
                _params.put("rawmod", 1);
				ProviderCaller<DiscoverResult> caller = mapp.getCaller();
				result = caller.get(_url, _params, DiscoverResult.class);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			return result;
		}

		@Override
		public void render(DiscoverResult obj) {
			if (obj != null) {
                // A response that reports failure shows its description through message instead of
                // changing the grid.
                if (!obj.isSuccess()) {
                    message(obj.getDescription());
                } else {
                    if (obj.getData() != null) {
                        List<DiscoverItem> itemList = new ArrayList<>();
                        List<DiscoverResult.Dynfeatures> mlist = obj.getData().getDynfeatures();
                        for (DiscoverResult.Dynfeatures item : mlist) {
                            int type = item.getModtype();
                            int style = item.getShowstyle();
                            String name = item.getName();
                            String iconfile = item.getIconfile();
                            String weburl = item.getWeburl();
                            DiscoverItem temp = new DiscoverItem(type, style, name, iconfile, weburl);
                            itemList.add(temp);
                        }
                        // An empty feature list keeps the items already shown; for example, a
                        // success response with zero dynfeatures leaves the previous grid
                        // unchanged.
                        if (itemList.size() > 0) {
                            itemadapter.clear();
                            itemadapter.replaceAll(itemList);
                            itemadapter.notifyDataSetChanged();
                        }
                        // The loading view is hidden only when the adapter holds at least one
                        // item, so an empty grid keeps the loading view and its reload button
                        // visible.
                        if (itemadapter.getCount() > 0) {
                            hide();
                        }
                    }
                }
            }
		}
	};
	//@formatter:on

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_reload:
				execute_getDiscoverItems();
				break;
			}
		}
	};

	/**
	 * Type 5 is the event posted when the subscribe item is tapped; redrawing makes convert
	 * re-read the flag and hide the dot.
	 */
	public void onEventMainThread(UIHotDotEvent event) {
		if (event != null) {
			switch (event.getType()) {
			case 5:
				itemadapter.notifyDataSetChanged();
				break;
			}
		}
	}


	private class ItemListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			logger.info("pos : " + position);

			// Guards against a click arriving before any item has been loaded into itemdata.
			if (itemdata != null && itemdata.size() > 0) {
				DiscoverItem item = itemdata.get(position);
				String weblink = item.weblink;
				int type = item.type;
				int style = item.style;
				String title = item.title;
				logger.info("title = {}", title);

				/*
				 * web view
				 */
				if (style == ITEM_STYLE_WEBVIEW) {
					// An empty weblink still returns here, so such a web-style item opens nothing.
					if (StringUtils.NotEmpty(weblink)) {
						ViewerShow(weblink, false, title, false, false, -1L, -1);
					}
					return;
				}

				/*
				 * native activity
				 */
				switch (type) {
				case ThirdFragment.ITEM_TYPE_1:
					// knowledge
					Intent intentk = new Intent(_context_, KnowledgeActivity.class);
					intentk.putExtra("title", title);
					startActivity(intentk);
					break;
				case ThirdFragment.ITEM_TYPE_2:
					// subscribe; clears the hot dot first
					if (mapp.SharePrefLoad("_SPREF_HOTDOT_SUBSCRIBE_", false)) {
						// The flag is saved as false before the event is posted, so the redraw it
						// triggers already reads false.
						mapp.SharePrefSave("_SPREF_HOTDOT_SUBSCRIBE_", false);
						postEvent(new UIHotDotEvent(5));
					}
					Intent intent = new Intent(_context_, SubscribeActivity.class);
					intent.putExtra("title", title);
					startActivity(intent);
					break;
				case ThirdFragment.ITEM_TYPE_3:
					// activity page
					String url = mapp.getApisURL("/opact/activitys/home?accesstoken=" + mapp.getTokenKey() + "&timestamp=" + System.currentTimeMillis());
					// The activity URL carries the current access token and the current time in
					// milliseconds as query parameters.
					ViewerShow(url, false, title, false, false, -1L, -1);
					break;
				case ThirdFragment.ITEM_TYPE_4:
					break;
				case ThirdFragment.ITEM_TYPE_5:
					break;
				case ThirdFragment.ITEM_TYPE_6:
					Intent intent6 = new Intent(_context_, CReelShowActivity.class);
					intent6.putExtra("title", title);
					startActivity(intent6);
					break;
				case ThirdFragment.ITEM_TYPE_7:
					Intent intent7 = new Intent(_context_, EmotionalCornerActivity.class);
					intent7.putExtra("title", title);
					startActivity(intent7);
					break;
				}

			}
		}

	}

	/**
	 * Returns the cached discover catalog, or, when the cache is null or empty, three native
	 * defaults: knowledge, subscribe and activity, each with a local icon.
	 */
	public List<DiscoverItem> loadCache() {
		List<DiscoverItem> catalog = mapp.CacheLoad("_CACHE_CATALOG_DISCOVER", DiscoverItem.class);
		if (catalog == null || catalog.size() <= 0) {
			catalog = new ArrayList<>();
			DiscoverItem item1 = new DiscoverItem(ThirdFragment.ITEM_TYPE_1, ThirdFragment.ITEM_STYLE_NATIVE, getString(R.string.discover_knowledge), R.mipmap.icon_discover_knowledge);
			DiscoverItem item2 = new DiscoverItem(ThirdFragment.ITEM_TYPE_2, ThirdFragment.ITEM_STYLE_NATIVE, getString(R.string.discover_subscribe), R.mipmap.icon_discover_subscribe);
			DiscoverItem item3 = new DiscoverItem(ThirdFragment.ITEM_TYPE_3, ThirdFragment.ITEM_STYLE_NATIVE, getString(R.string.discover_activity), R.mipmap.icon_discover_activity);
			catalog.add(item1);
			catalog.add(item2);
			catalog.add(item3);
		}
		return catalog;
	}

}
