/*
 * Lists the work categories fetched from "/showfield/cats" and opens the editor for a new work in
 * the chosen category. post() hands the message view to the loading listener and starts the
 * request, and the message view's refresh action starts it again. render adds the categories to
 * the list or shows an error or empty message. Picking a row starts CReelEditActivity with the
 * category name, its id and a new-work flag, then closes this screen.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.PskbCatalog;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CReelShowCatsActivity extends CBaseFragmentActivity {

	private static final Logger logger = LoggerFactory.getLogger(CReelShowCatsActivity.class);

	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private ListView m_lv_cats;
	private ZuvAdapter<PskbCatalog.Item> m_adapter;

	private AsyncTask<Object, Void, PskbCatalog> task_catspager;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_reel_show_cats);
		setStopLoadDataOnPause(true);
	}

	@Override
	public void find() {
		_titlebar_ = getView(R.id.title_bar);
		_messageview_ = getView(R.id.loading);
		m_lv_cats = getView(R.id.lv_reel_cats);
	}

	@Override
	public void rend() {
		// Only the left close button is shown; the right button stays hidden.
		_titlebar_.setVisibility(View.VISIBLE, View.GONE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_title_close);

		_titlebar_.setTitleText("选择作品类别");

		m_adapter = new ZuvAdapter<PskbCatalog.Item>(this, null, R.layout.activity_reel_show_cats_item) {
			@Override
			public void convert(ZuvViewHolder holder, PskbCatalog.Item t) {
				holder.setText(R.id.tv_cat_name, t.getName());
			}
		};

		m_lv_cats.setAdapter(m_adapter);
	}

	@Override
	public void bind() {
		_titlebar_.setBtnLeftOnclickListener(clicklistener);
		m_lv_cats.setOnItemClickListener(itemclicklistener);
		_messageview_.setOnRefreshListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A retry starts a fresh task and overwrites task_catspager, so only the latest
				// task is cancelled on destroy.
				execute_postpager();
			}
		});
	}

	@Override
	public void post() {

		// Attached before the first request starts, so the listener has the view from the start.
		lstn_catspager.setMessageView(_messageview_);

		execute_postpager();
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_postpager();
	}

	private View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_btn:
				CReelShowCatsActivity.this.finish();
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemclicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row object comes from the adapter, which holds only PskbCatalog.Item, so the
			// cast matches its contents.
			Object obj = parent.getItemAtPosition(position);
			if (obj != null) {
				PskbCatalog.Item catitem = (PskbCatalog.Item) obj;

				Intent intent = new Intent(_context_, CReelEditActivity.class);
				intent.putExtra("reel_cat", catitem.getName());
				intent.putExtra("reel_cat_id", catitem.getCatid());
				// Marks the editor session as a new work in the chosen category rather than an
				// edit of an existing one.
				intent.putExtra("reel_is_new", true);
				startActivity(intent);

				// This screen closes after the editor starts, so going back from the editor does
				// not return to the category list.
				CReelShowCatsActivity.this.finish();
			}
		}
	};

	private Listener<PskbCatalog> lstn_catspager = new Listener<PskbCatalog>() {

		@Override
		public void preload(Object... params) throws ZuvException {

		}

		@Override
		public PskbCatalog loading() throws ZuvException {
			String _url = mapp.getApisURL("/showfield/cats");

			ProviderCaller<PskbCatalog> caller = mapp.getCaller();
			return caller.get(_url, null, PskbCatalog.class);
		}

		@Override
		public void render(PskbCatalog result) {
			// A null result does nothing. A failed call shows the server description. Success with
			// no data or a zero totalcnt shows "no data". Otherwise the message view is hidden and
			// the categories are added.
			if (result != null) {
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else if (result.getData() != null && result.getData().getTotalcnt() != 0) {
					_messageview_.hide();
					List<PskbCatalog.Item> list = result.getData().getCategorys();
					if (list != null && !list.isEmpty()) {
						for (PskbCatalog.Item cat : list) {
							// Items are appended to whatever the adapter already holds, without
							// clearing it first.
							m_adapter.add(cat);
						}
						m_adapter.notifyDataSetChanged();
					}
				} else {
					message("暂无数据");
				}
			}
		}
	};

	protected void execute_postpager() {
		task_catspager = new ProviderConnector<PskbCatalog>(_context_, lstn_catspager).execute();
	}

	/**
	 * Called from _destroy. It cancels the last started load with interruption and logs whether it
	 * was still running.
	 */
	protected void destroy_postpager() {
		if (task_catspager != null) {
			logger.debug(new StringBuilder().append("runing : ").append(task_catspager.getStatus() == AsyncTask.Status.RUNNING).toString());
			task_catspager.cancel(true);
		}
	}
}
