/*
 * Shows resource search results for a keyword and lets the user refine the search, pick a
 * suggested keyword, open a result or send search feedback. The base activity's lifecycle hooks
 * run prev (intent extras), find (views), rend (adapters), bind (listeners) and post (first page
 * request), in the order they appear here. Three background tasks are started through
 * ProviderConnector with Listener callbacks: keyword suggestions, feedback sending and paged
 * result loading. The fields keyword, firstsid, wordsrc and rec_start are shared by the listeners,
 * so a later request reuses whatever the previous input or response left in them.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.SearchKeyWord;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.adapter.ResourceAdapter;
import cn.selrilia.android.reslib.ui.result.ResourceSearchPager;
import cn.selrilia.android.reslib.ui.result.SearchFeedBackSendResult;
import cn.selrilia.android.reslib.ui.result.SearchKeyWordsResult;
import cn.selrilia.android.reslib.ui.view.CEditText;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CResourceSearchResultActivity extends CBaseFragmentActivity {
	
	private static final Logger logger = LoggerFactory
			.getLogger(CResourceSearchResultActivity.class);
	private TitleBar _titlebar_;
	private CMessageView _messageview_;
	private ImageView img_resource_top;
	private CEditText et_search;
	private View ll_search_words;
	private ListView lv_search_words;
	private CListView lv_resource;
	private TextView tv_result_num;
	private TextView tv_feedback;
	private TextView tv_cancel;
	private TextView tv_send;
	private EditText et_content;
	private View v_shadow_title;
	private View v_shadow_list;
	private View ll_feedback_edit;

	private ZuvAdapter<SearchKeyWord> words_adapter;
	private ZuvAdapter<Resource> resource_adapter;

	private InputMethodManager imm;

	/**
	 * Kept in sync with the search box by WordsTextWatcher, trimmed; the Enter key and every
	 * refresh search with this value.
	 */
	private String keyword;
	private long catid;
	private int gradeid;
	private String filter;
	/**
	 * Starts as the intent's value and is replaced by the searchid of each successful page
	 * response; only load-more requests send it, while refreshes send 0.
	 */
	private long firstsid;
	/**
	 * Tag for how the search was started: 3 for a tapped suggestion and 4 for the Enter key,
	 * otherwise the intent's value; 0 leaves it out of the request.
	 */
	private int wordsrc;

	AsyncTask<Object, Void, SearchKeyWordsResult> task_associatedata;
	AsyncTask<Object, Void, SearchFeedBackSendResult> task_send_feedback;
	AsyncTask<Object, Void, ResourceSearchPager> task_resourcepager;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		this.setContentView(R.layout.activity_resource_search_result);
		this.setStopLoadDataOnPause(true);
		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

		Intent intent = this.getIntent();
		// Extras missing from the intent fall back to 0 for the numeric fields and null for the
		// strings.
		if (null != intent) {
			keyword = intent.getStringExtra("res_search_key");
			catid = intent.getLongExtra("res_type_cat_id", 0);
			gradeid = intent.getIntExtra("res_resource_grade", 0);
			filter = intent.getStringExtra("res_resource_filter");
			firstsid = intent.getLongExtra("res_search_firstsid", 0);
			wordsrc = intent.getIntExtra("res_search_wordsrc", 0);
			logger.info("keyword=" + keyword + ",catid=" + catid + ",gradeid="
					+ gradeid + ",filter=" + filter + ",firstsid=" + firstsid
					+ ",wordsrc=" + wordsrc);
		}
	}

	@Override
	public void find() {
		img_resource_top = (ImageView) this.getView(R.id.img_search_top);
		_messageview_ = (CMessageView) this.getView(R.id.loading);
		_titlebar_ = (TitleBar) this.getView(R.id.title_bar);
		et_search = _titlebar_.getTitleSearch();
		// Setting the text here happens before bind, so the text watcher is not yet attached and
		// no suggestion request or activity switch is triggered.
		if (StringUtils.NotEmpty(keyword)) {
			et_search.setText(keyword);
		}

		ll_search_words = this.getView(R.id.ll_search_words);
		lv_search_words = (ListView) this.getView(R.id.lv_search_words);
		lv_resource = (CListView) this.getView(R.id.lv_resource);

		tv_result_num = (TextView) this.getView(R.id.tv_result_num);
		tv_feedback = (TextView) this.getView(R.id.tv_feedback);

		ll_feedback_edit = this.getView(R.id.ll_feedback_edit);
		tv_cancel = (TextView) this.getView(R.id.tv_cancel);
		tv_send = (TextView) this.getView(R.id.tv_send);
		et_content = (EditText) this.getView(R.id.et_content);

		v_shadow_list = this.getView(R.id.id_shadow_list);
		v_shadow_title = this.getView(R.id.id_shadow_title);
	}

	@Override
	public void rend() {
		logger.debug("rend");

		_titlebar_.setSearchVisibility(View.GONE, View.GONE);

		tv_result_num.setText(String.valueOf(0));

		words_adapter = new ZuvAdapter<SearchKeyWord>(_context_, null,
				R.layout.activity_resource_search_item_for_autocomplete) {
			@Override
			public void convert(ZuvViewHolder holder, SearchKeyWord item) {
				// The magnifier icon is used while the box has text and the history icon when it
				// is empty; the delete icon is likewise shown only for an empty box.
				holder.setImageResource(_container_, R.id.iv_img,
						StringUtils.NotEmpty(et_search.getText().toString()) ? R.mipmap.icon_res_search
								: R.mipmap.icon_res_search_history);

				holder.setText(R.id.tv_word, item.getKwname());

				holder.setVisible(R.id.iv_del,
						StringUtils.IsEmpty(et_search.getText().toString()));
			}
		};
		lv_search_words.setAdapter(words_adapter);

		resource_adapter = new ResourceAdapter(_context_, _container_, mapp,
				new ArrayList<>(), false, true);
		lv_resource.setAdapter(resource_adapter);

	}

	@Override
	public void bind() {
		et_search.addTextChangedListener(new WordsTextWatcher());
		tv_feedback.setOnClickListener(clickListener);
		tv_cancel.setOnClickListener(clickListener);
		v_shadow_title.setOnClickListener(clickListener);
		v_shadow_list.setOnClickListener(clickListener);
		tv_send.setOnClickListener(clickListener);

		lv_search_words.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object obj = parent.getItemAtPosition(position);
						if (null != obj) {
							SearchKeyWord item = (SearchKeyWord) obj;
							if (StringUtils.NotEmpty(item.getKwname())) {
								// wordsrc is set before to_result because the page request reads
								// the field when it is built.
								wordsrc = 3;
								to_result(item.getKwname().trim());
							}
						}
					}

				});

		et_search.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean _b_ = false;
						// 回车键
						if (keyCode == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_UP) {
							// keyword already holds the trimmed box text from the watcher; an
							// empty box still consumes the Enter release but starts no search.
							if (StringUtils.NotEmpty(keyword)) {
								wordsrc = 4;
								to_result(keyword.trim());
							}
							_b_ = true;
						}
						return _b_;
					}
				});

		lv_resource.setOnCustomScrollListener(onCustomScrollListener);

		img_resource_top.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turning stackFromBottom on and then off makes the list lay itself out
						// again from its first row, bringing it back to the top.
						if (!lv_resource.isStackFromBottom()) {
							lv_resource.setStackFromBottom(true);
						}
						lv_resource.setStackFromBottom(false);
						img_resource_top.setVisibility(View.GONE);
					}
				});

		lv_resource.setOnItemClickListener(new CListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Object obj = parent.getItemAtPosition(position);
						if (null != obj) {
							Resource item = (Resource) obj;
							
							//标记已读
							setResRead(item.getResid(),mapp.getUserId_2());
							setReadedColor(_context_, view, item);
							
							// 根据资源showstyle，doctype打开不同展示页
							String page = "viewer";
							String url = item.getWeburl();
							boolean pre = false;
							String title = item.getTitle();
							boolean shownavbar = true;
							boolean showheader = false;
							int itemid = item.getResid();
							int notiid = -1;
							int showstyle = item.getShowstyle();
							int doctype = item.getDoctype();
							// Example: showstyle 0 with doctype 2 opens the series page and posts
							// click stat 5 on page 9; doctype 1 keeps the viewer with nav bar and
							// no header; doctype 4 or any unlisted doctype hides both; showstyle 2
							// opens the score page with the item's redirect; other showstyles fall
							// through to the viewer defaults.
							if (showstyle == 0) {
								if (doctype == 0) {
									shownavbar = true;
									showheader = true;
									StatEvent stat = new StatEvent();
									stat.setStatid(5);// 点击资源;
									stat.setPageid(9);//搜索资源
									stat.setResid(itemid);
									postEvent(stat);
								} else if (doctype == 1) {
									// 保持默认展示方式
								} else if (doctype == 2) {//2系列模块
									page = "series";
									StatEvent stat = new StatEvent();
									stat.setStatid(5);// 点击资源;
									stat.setPageid(9);//搜索资源
									stat.setResid(itemid);
									postEvent(stat);
								} else if (doctype == 3) {
									shownavbar = false;
									showheader = false;
								} else if (doctype == 5) {
									shownavbar = true;
									showheader = false;
								} else {
									shownavbar = false;
									showheader = false;
								}
							} else if (showstyle == 1) {
								shownavbar = false;
								showheader = false;
							} else if (showstyle == 2) {//2成绩系统
								page = "score";
							}
							if (page.equals("viewer")) {
								ViewerShow(url, pre, title, shownavbar,
										showheader, itemid, notiid);
							} else if (page.equals("series")) {
								SeriesShow(title, itemid, notiid);
							} else if (page.equals("score")) {
								ScoreShow(item.getRedirect(), notiid);
							}
							
							postPageClickEvent(view);
						}
					}
				});

		lv_resource.setOnRefreshListener(new CListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// A pull-to-refresh always restarts from page 0 and clears the list when
						// the response arrives.
						rec_start = 0;
						execute_postpager(keyword,catid,gradeid, filter, firstsid,
								wordsrc, rec_start, true);
					}

				});

		lv_resource.setOnLoadListener(new CListView.OnLoadMoreListener() {

					@Override
					public void onLoadMore() {
						// The next page index is requested and kept once that page loads.
						execute_postpager(keyword,catid,gradeid, filter, firstsid,
								wordsrc, rec_start + 1, false);
					}

				});

		_messageview_.setOnRefreshListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retry from the message view behaves like pull-to-refresh.
						rec_start = 0;
						execute_postpager(keyword,catid,gradeid, filter, firstsid,
								wordsrc, rec_start, true);
					}
				});

		ll_feedback_edit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

						// oldTop and oldBottom are 0 on the panel's first layout, which is
						// skipped; afterwards any downward move of the panel's top closes the
						// feedback editor.
						if (oldTop != 0 && oldBottom != 0 && top - oldTop > 0) {
							// 隐藏控件
							proc_back();
						}
					}
				});
	}

	@Override
	public void post() {
		logger.debug("post");
		rec_start = 0;
		// The message view must be attached before the first request so that empty or failed
		// results can be shown in it.
		lstn_resourcepager.setMessageView(_messageview_);
		execute_postpager(keyword, catid, gradeid, filter, firstsid, wordsrc,
				rec_start, true);
	}

	@Override
	public void _destroy() {
		logger.debug("_destroy");
		super._destroy();
		
		// All three background tasks are cancelled with interruption when the activity is
		// destroyed.
		destroy_associatedata();
		destroy_postpager();
		destory_send_feedback();
	}

	@Override
	public void cancel_loaddata() {
		// Only the suggestion task is stopped here; page loading and feedback sending keep
		// running.
		destroy_associatedata();
	}
	
	@Override
	protected void on_page_remain(long remain) {
		// Stay-time stat 3 for page 9; catid and searchid are added only when non-zero and are
		// narrowed from long to int.
		StatEvent stat = new StatEvent();
		stat.setStatid(3);
		stat.setPageid(9);// 搜索资源
		if (catid != 0) {
			stat.setCatid((int)catid);
		}
		if (firstsid != 0) {
			stat.setSearchid((int)firstsid);
		}
		stat.setStaytime(remain);
		postEvent(stat);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.id_shadow_title:
			case R.id.id_shadow_list:
			case R.id.tv_cancel:
				proc_back();
				break;
			case R.id.tv_feedback:// 点击反馈
				tv_feedback.setVisibility(View.GONE);
				ll_feedback_edit.setVisibility(View.VISIBLE);
				et_search.clearFocus();
				et_content.setFocusable(true);
				et_content.setFocusableInTouchMode(true);
				et_content.requestFocus();
				v_shadow_title.setVisibility(View.VISIBLE);
				v_shadow_list.setVisibility(View.VISIBLE);
				// The keyboard is requested 100 ms later rather than at once, after the focus
				// request above has been made.
				new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								imm.showSoftInput(et_content,
										InputMethodManager.SHOW_IMPLICIT);
							}
						}, 100);

				break;

			case R.id.tv_send:
				proc_feedback();
				break;
			}
		}

	};

	/**
	 * Closes the feedback editor and discards its text without sending it.
	 */
	private void proc_back() {
		tv_feedback.setVisibility(View.VISIBLE);
		ll_feedback_edit.setVisibility(View.GONE);

		v_shadow_title.setVisibility(View.GONE);
		v_shadow_list.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
		et_content.clearFocus();
		et_content.setText("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _b_ = false;
		// Back finishes the activity directly, even while the feedback editor or suggestion list
		// is open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			_b_ = true;
		} else {
			_b_ = super.onKeyDown(keyCode, event);
		}
		return _b_;
	}
	
	private void to_result(String keyword) {

		// Non-empty keywords are written to the box and to the search history before the search;
		// setText also fires the text watcher, which shows the suggestion list and requests
		// suggestions until the page response hides it again.
		if (StringUtils.NotEmpty(keyword)) {

			et_search.setText(keyword);

			// History is one comma-joined string with the newest word first. Example: history
			// "java,android" and keyword "Kotlin" give "Kotlin,java,android"; keyword "JAVA"
			// leaves it unchanged because the match ignores case. The shown code does not limit
			// its length.
			String his_words = mapp.SharePrefLoad(
					"res_search_his_word", "");
			if (!StringUtils.IsEmpty(his_words)) {

				String[] hisarr = his_words.split(",");
				boolean is_contain = false;
				for (int i = 0; i < hisarr.length; i++) {
					if (hisarr[i].equalsIgnoreCase(keyword)) {
						is_contain = true;
						break;
					}
				}

				if (!is_contain) {
					his_words = keyword + "," + his_words;
				}

			} else {
				his_words = keyword;
			}
			mapp.SharePrefSave("res_search_his_word", his_words);
		}

		// A chosen keyword always starts a fresh search from page 0.
		rec_start = 0;

		execute_postpager(keyword, catid,gradeid, filter, firstsid, wordsrc, rec_start,
				true);
	}

	private void proc_feedback() {
		tv_feedback.setVisibility(View.VISIBLE);
		ll_feedback_edit.setVisibility(View.GONE);

		v_shadow_title.setVisibility(View.GONE);
		v_shadow_list.setVisibility(View.GONE);

		// The text is not cleared here because execute_send_feedback reads it next; the send
		// listener clears it when the response arrives.
		imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
		et_content.clearFocus();

		// 执行反馈
		execute_send_feedback(et_content.getText().toString());

	}

	private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView pView, int pScrollState) {
			// The back-to-top button is shown only when the list is scrolled away from its first
			// row and holds at least one full page (10 items).
			if (lv_resource.getFirstVisiblePosition() == 0) {
				img_resource_top.setVisibility(View.GONE);
			} else {
				if (resource_adapter.getCount() >= PAGE_SIZE)
					img_resource_top.setVisibility(View.VISIBLE);
			}

		}
	};

	class WordsTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Runs on every edit, including programmatic setText calls, so the field always
			// mirrors the box.
			keyword = s.toString().trim();

			logger.info("keyword=" + keyword);

			// 关键字为空
			if (StringUtils.IsEmpty(keyword)) {

				// Clearing the box leaves this screen: it opens CResourceSearchActivity and
				// finishes this activity.
				ll_search_words.setVisibility(View.GONE);

				Intent intent_search = new Intent(_context_,
						CResourceSearchActivity.class);

				startActivity(intent_search);
				finish();

			} else {

				ll_search_words.setVisibility(View.VISIBLE);
				execute_associatedata(keyword);

			}

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Allows one suggestion request at a time; edits made while one is running are dropped, so the
	 * list can show suggestions for an earlier prefix. It is reset by a failed load and by every
	 * render.
	 */
	private boolean is_load_words_finish = true;

	private Listener<SearchKeyWordsResult> lstn_associate = new Listener<SearchKeyWordsResult>() {
		private String _keyword_;
		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly one argument, the keyword, is expected; execute_associatedata always passes
			// one.
			if (null == params || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			_keyword_ = (String) params[0];
		}

		@Override
		public SearchKeyWordsResult loading() throws ZuvException {
			try {
				String _url = mapp.getApisURL("/pskb/words/hots");
				
				Map<String, Object> _params = new TreeMap<String, Object>();
				// An empty keyword is sent without the word parameter.
				if(StringUtils.NotEmpty(_keyword_)){
					_params.put("word", _keyword_);
				}
				
				ProviderCaller<SearchKeyWordsResult> caller = mapp.getCaller();
				SearchKeyWordsResult result = caller.get(_url, _params, SearchKeyWordsResult.class);
				
				return result;
			} catch (ZuvException e) {
				is_load_words_finish = true;
				throw e;
			}
		}

		@Override
		public void render(SearchKeyWordsResult result) {
			// Only a non-empty keyword list replaces the suggestions; an empty or missing list
			// leaves the previous ones visible.
			if ((result != null) && (result.getData() != null)
					&& (result.getData().getKeywords() != null)
					&& (result.getData().getKeywords().size() > 0)) {

				if (result.getData() == null
						|| result.getData().getKeywords() == null
						|| result.getData().getKeywords().isEmpty()) {
					return;
				}

				words_adapter.clear();

				List<SearchKeyWord> words = result.getData().getKeywords();
				logger.info("word size=" + words.size());
				for (SearchKeyWord word : words) {
					words_adapter.add(word);
				}
				words_adapter.notifyDataSetChanged();
				is_load_words_finish = true;
			}
			is_load_words_finish = true;
		}

	};

	/**
	 * When a request is already in flight this call does nothing and the keyword is not retried
	 * later.
	 */
	protected void execute_associatedata(String _keyword_) {
		if (is_load_words_finish) {
			is_load_words_finish = false;
			task_associatedata = new ProviderConnector<SearchKeyWordsResult>(
					_context_, lstn_associate).execute(_keyword_);
		}
	}

	protected void destroy_associatedata() {
		if (task_associatedata != null) {
			logger.debug(
					"runing : "
							+ (task_associatedata.getStatus() == AsyncTask.Status.RUNNING))
					;
			task_associatedata.cancel(true);
		}
	}

	private Listener<SearchFeedBackSendResult> sendlistener = new Listener<SearchFeedBackSendResult>() {
		private String _content;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (null == params || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			_content = (String) params[0];
		}

		@Override
		public SearchFeedBackSendResult loading() throws ZuvException {
			// Sent as a JSON POST with the single content field.
			String _url = mapp.getApisURL("/feedback/search");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("content", _content);
			ProviderCaller<SearchFeedBackSendResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, SearchFeedBackSendResult.class);
		}

		@Override
		public void render(SearchFeedBackSendResult result) {
			// The editor text is cleared once any response is handled, whether it succeeded or
			// not.
			et_content.setText("");
			if (null != result) {

				// 验证登陆状态
				if (isTokenInvalid(result) && UserLogonShow()) {
					// 执行登出操作
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					Toast toast = Toast.makeText(_context_, "已反馈,请到 发现->搜索反馈 查看回复结果",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	};

	protected void execute_send_feedback(String content) {
		// Empty feedback is refused with a toast and no request is made.
		if (StringUtils.NotEmpty(content)) {
			task_send_feedback = new ProviderConnector<SearchFeedBackSendResult>(
					_context_, sendlistener).execute(content);
		} else {
			this.toast("请填写反馈内容");
		}
	}

	protected void destory_send_feedback() {
		if (task_send_feedback != null) {
			logger.debug(
					"runing : "
							+ (task_send_feedback.getStatus() == AsyncTask.Status.RUNNING))
					;
			task_send_feedback.cancel(true);
		}
	}

	/**
	 * rec_start is a page index starting at 0, not a record offset; it is updated only after a
	 * page loads successfully.
	 */
	int PAGE_SIZE = 10;
	int rec_start = 0;

	private Listener<ResourceSearchPager> lstn_resourcepager = new Listener<ResourceSearchPager>() {
		private String _keyword_;
		private long _catid_;
		private int _gradeid_;
		private String _filter_;
		private int _start_;
		private boolean _refresh_;
		private long _firstsid_;
		private int _wordsrc_;
		
		@Override
		public void preload(Object... params) throws ZuvException {
			// The eight arguments must arrive in the order and boxed types used by
			// execute_postpager: String, Long, Integer, String, Integer, Boolean, Long, Integer;
			// passing an int where a Long is cast would throw ClassCastException.
			if (null == params || params.length != 8) {
				throw new ZuvException("参数错误.", 101);
			}
			_keyword_ = (String) params[0];
			_catid_ = (Long) params[1];
			_gradeid_ = (Integer) params[2];
			_filter_ = (String) params[3];
			_start_ = (Integer) params[4];
			_refresh_ = (Boolean) params[5];
			_firstsid_ = (Long) params[6];
			_wordsrc_ = (Integer) params[7];
		}

		@Override
		public ResourceSearchPager loading() throws ZuvException {
			
			String _url = mapp.getApisURL("/pskb/docs/search");
			
			// Zero or empty filters are left out of the query, so the server receives only the
			// criteria that are set, plus pagenum and pagesize.
			Map<String, Object> _params = new TreeMap<String, Object>();
			if(StringUtils.NotEmpty(_keyword_)){
				_params.put("keyword", _keyword_);
			}
			if(_catid_ != 0){
				_params.put("catid", _catid_);
			}
			if(_gradeid_ != 0){
				_params.put("tagid", _gradeid_);
			}
			if(StringUtils.NotEmpty(_filter_)){
				_params.put("sort", filter);
			}
			if(_firstsid_ != 0){
				_params.put("firstsid", _firstsid_);
			}
			if(_wordsrc_ != 0){
				_params.put("wordsrc", _wordsrc_);
			}
			_params.put("pagenum", _start_);
			_params.put("pagesize", PAGE_SIZE);
			ProviderCaller<ResourceSearchPager> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourceSearchPager.class);
		}

		@Override
		public void render(ResourceSearchPager result) {

			// The list's refresh or load-more indicator is finished first, whatever the outcome,
			// so it never stays spinning.
			if (_refresh_) {
				lv_resource.onRefreshComplete();
			} else {
				lv_resource.onLoadMoreComplete();
			}

			if (resource_adapter.getCount() > 0) {
				hide();
			}

			// A search result always closes the keyboard and collapses the suggestion list,
			// including one opened by to_result's setText.
			imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
			et_search.clearFocus();
			if (ll_search_words.isShown()) {
				words_adapter.clear();
				words_adapter.notifyDataSetChanged();
				ll_search_words.setVisibility(View.GONE);
			}

			if (null != result) {

				if (!result.isSuccess()) {
					message(result.getDescription());
				} else {
					// The requested page becomes the current one only on success; a failed
					// load-more leaves rec_start unchanged so the same page is requested again.
					rec_start = _start_;
					if (null != result.getData()) {
						// The server's searchid is kept so that following load-more requests
						// belong to the same search.
						firstsid = result.getData().getSearchid();
					}
					
					if (_refresh_) {
						// A refresh clears the old rows only after a successful response, so a
						// failed refresh keeps the previous list.
						resource_adapter.clear();
						resource_adapter.notifyDataSetChanged();
					}

					// The empty message is shown only when the list is still empty after this
					// step, so an empty later page just stops loading more.
					if (resource_adapter.getCount() == 0
							&& (null == result.getData()
									|| null == result.getData().getDocs() || result
									.getData().getDocs().isEmpty())) {

						message("暂无数据");

					} else if (null != result.getData()) {

						// A total of 0 keeps the count shown before; it starts at 0 from rend.
						if (result.getData().getTotalcnt() != 0) {
							tv_result_num.setText(String.valueOf(result
									.getData().getTotalcnt()));
						}

						List<Resource> items = result.getData().getDocs();
						if (items != null && !items.isEmpty()) {
							resource_adapter.addAll(items);
							resource_adapter.notifyDataSetChanged();
							// A full page means more may exist. Example: 10 items enables
							// load-more, while 7 items disables it.
							lv_resource.setCanLoadMore(items.size() >= PAGE_SIZE);
						} else {
							lv_resource.setCanLoadMore(false);
						}

						if (resource_adapter.getCount() > 0) {
							hide();
						}

						if (_refresh_) {
							// 最新
							if (resource_adapter.getCount() > 0) {
								// After a refresh the list is scrolled back to the first row.
								lv_resource.setSelection(0);
							}
						}
					}
				}
			}
		}
	};

	protected void execute_postpager(String keyword, long catid, int gradeid, String filter,
			long firstsid, int wordsrc, int start, boolean refresh) {
		// Example: if page 0 returned searchid 42, a load-more of page 1 sends firstsid 42, while
		// a refresh or new keyword sends 0. The intent's firstsid is therefore never sent by the
		// initial post().
		long _firstsid_ = refresh ? 0 : firstsid;
		// Only a refresh cancels an unfinished earlier request, so a stale page cannot be appended
		// to the new list; load-more requests do not cancel one another.
		if (refresh && task_resourcepager != null
				&& task_resourcepager.getStatus() != AsyncTask.Status.FINISHED) {
			destroy_postpager();
			lv_resource.onLoadMoreComplete();
		}
		task_resourcepager = new ProviderConnector<ResourceSearchPager>(
				_context_, lstn_resourcepager).execute(keyword, catid,gradeid, filter, start,
				refresh, _firstsid_, wordsrc);
	}

	protected void destroy_postpager() {
		if (task_resourcepager != null) {
			logger.debug(
					"runing : "
							+ (task_resourcepager.getStatus() == AsyncTask.Status.RUNNING))
					;
			// cancel(true) allows the running worker thread to be interrupted.
			task_resourcepager.cancel(true);
		}
	}
}
