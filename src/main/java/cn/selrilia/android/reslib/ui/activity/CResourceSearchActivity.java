/*
 * Runs a search screen: a grid of up to nine hot words loaded from the server, and a list below it
 * that shows saved search history while the search box is empty and server suggestions while it
 * holds text. History is a comma-joined string in shared preferences, mirrored in his_search_words
 * and words_adapter, and it is rewritten whenever a word is searched or deleted. Suggestion
 * requests go through is_load_words_finish and pending_keyword so only one runs at a time and the
 * latest keystroke wins. Picking any word, or pressing Enter, saves it to history, opens the
 * result screen with this screen's filters and closes this one.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.android.ui.view.FixedGridView;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.SearchKeyWord;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.ui.result.SearchKeyWordsResult;
import cn.selrilia.android.reslib.ui.view.CEditText;
import cn.selrilia.android.reslib.ui.view.TitleBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CResourceSearchActivity extends CBaseFragmentActivity {

	// 热词显示个数
	public static final int LIMIT_HOT_SIZE = 9;
	// 历史个数
	public static final int LIMIT_HIS_WORDS_NUM = 10;

	private static final Logger logger = LoggerFactory.getLogger(CResourceSearchActivity.class);

	private TitleBar _titlebar_;
	private View lv_head;
	private View lv_footer;
	private CEditText et_search;
	private ListView lv_search_words;
	private FixedGridView gv_hots;
	private TextView tv_search_clear;

	// 搜索资源分类id
	private long catid;
	// 条件查询编码
	private String filter;
	// 年级id
	private int gradeid;

	AsyncTask<Object, Void, SearchKeyWordsResult> task_hotdata;
	AsyncTask<Object, Void, SearchKeyWordsResult> task_associatedata;

	private ZuvAdapter<SearchKeyWord> hot_adapter;

	private ZuvAdapter<SearchKeyWord> words_adapter;

	// 搜索词来源1热门2历史3搜索联想词4手动输入
	private int wordsrc;

	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		logger.trace("prev");
		setContentView(R.layout.activity_resource_search);
		setStopLoadDataOnPause(true);

		// Missing extras fall back to 0 for catid and gradeid and null for filter; all three are
		// passed on unchanged by toResult.
		Intent intent = getIntent();
		if (intent != null) {
			catid = intent.getLongExtra("res_type_cat_id", 0L);
			filter = intent.getStringExtra("res_resource_filter");
			gradeid = intent.getIntExtra("res_resource_grade", 0);
			logger.debug("catid=" + catid + ",filter=" + filter + ",gradeid=" + gradeid);
		}
	}

	/**
	 * 热门搜索词联网更新数据加载回调监听器.
	 */
	private Listener<SearchKeyWordsResult> lstn_hot = new Listener<SearchKeyWordsResult>() {

		@Override
		public void preload(Object... params) throws ZuvException {

		}

		@Override
		public SearchKeyWordsResult loading() throws ZuvException {
			try {
				// 请求地址.
				String _url = mapp.getApisURL("/pskb/words/hots");
				// 网络访问器.
				ProviderCaller<SearchKeyWordsResult> caller = mapp.getCaller();
				// 获取异步更新结果.
				SearchKeyWordsResult result = caller.get(_url, null, SearchKeyWordsResult.class);
				return result;
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(SearchKeyWordsResult result) {
			// ******** 通过该方法返回的回调函数是在UI主线程中执行的*********//
			if (result != null) {
				if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					if (result.getData() != null && result.getData().getKeywords() != null
							&& result.getData().getKeywords().size() > 0) {
						hot_adapter.clear();
						List<SearchKeyWord> words = result.getData().getKeywords();
						int size;
						// The grid always gets exactly LIMIT_HOT_SIZE cells: with 5 words, 5 real
						// entries are added and then 4 empty SearchKeyWord items pad it to 9. The
						// grid click handler ignores the padding because it has no name.
						if (words.size() > LIMIT_HOT_SIZE)
							size = LIMIT_HOT_SIZE;
						else
							size = words.size();
						for (int i = 0; i < size; i++)
							hot_adapter.add(words.get(i));
						if (LIMIT_HOT_SIZE > size) {
							for (int j = 0; j < (LIMIT_HOT_SIZE - size); j++)
								hot_adapter.add(new SearchKeyWord());
						}
						hot_adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Lets only one suggestion request run at a time. execute_associatedata keeps the latest
	 * keystroke while this is false, and lstn_associate.render sets it back to true and requests
	 * that keystroke.
	 */
	private boolean is_load_words_finish = true;
	private String pending_keyword;
	/**
	 * 搜索词联网更新数据加载回调监听器.
	 */
	private Listener<SearchKeyWordsResult> lstn_associate = new Listener<SearchKeyWordsResult>() {

		private String _keyword_;

		@Override
		public void preload(Object... params) throws ZuvException {
			// The keyword must arrive as the single execute argument from execute_associatedata;
			// any other count fails with code 101.
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			_keyword_ = (String) params[0];
		}

		@Override
		public SearchKeyWordsResult loading() throws ZuvException {
			// 请求地址.
			String _url = mapp.getApisURL("/pskb/words/hots");
			// 请求参数.
			Map<String, Object> _params = new TreeMap<String, Object>();
			// A TreeMap keeps the parameter keys sorted; an empty keyword sends no "word"
			// parameter at all.
			if (StringUtils.NotEmpty(_keyword_))
				_params.put("word", _keyword_);
			// 网络访问器.
			ProviderCaller<SearchKeyWordsResult> caller = mapp.getCaller();
			// 获取异步更新结果.
			return caller.get(_url, _params, SearchKeyWordsResult.class);
		}

		@Override
		public void render(SearchKeyWordsResult result) {
			// ******** 通过该方法返回的回调函数是在UI主线程中执行的*********//
			is_load_words_finish = true;
			// If the user typed more while this request ran, the result is dropped as stale and
			// the newest keyword is requested instead, so the list only shows matches for the
			// latest text.
			if (pending_keyword != null) {
				String next = pending_keyword;
				pending_keyword = null;
				execute_associatedata(next);
				return;
			}
			if (result != null) {
				if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					// On success the old rows are cleared even when the server returns no words,
					// leaving an empty list rather than stale suggestions.
					words_adapter.clear();
					if (result.getData() != null && result.getData().getKeywords() != null
							&& result.getData().getKeywords().size() > 0) {
						List<SearchKeyWord> words = result.getData().getKeywords();
						logger.debug("word size=" + words.size());
						for (SearchKeyWord word : words)
							words_adapter.add(word);
					}
					words_adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		et_search = _titlebar_.getTitleSearch();

		lv_search_words = (ListView) getView(R.id.lv_search_words);

		// A throwaway ListView is passed only as the parent for layout parameters; attachToRoot is
		// false, so the header is added later by addHeaderView.
		lv_head = LayoutInflater.from(_context_).inflate(R.layout.activity_resource_search_hot, new ListView(_context_),
				false);
		gv_hots = (FixedGridView) getView(lv_head, R.id.gv_hots);

		lv_footer = LayoutInflater.from(_context_).inflate(R.layout.activity_resource_search_footer,
				new ListView(_context_), false);
		tv_search_clear = (TextView) getView(lv_footer, R.id.tv_search_clear);
	}

	@Override
	public void rend() {
		_titlebar_.setSearchVisibility(View.GONE, View.GONE);

		words_adapter = new ZuvAdapter<SearchKeyWord>(_context_, null,
				R.layout.activity_resource_search_item_for_autocomplete) {

			@Override
			public void convert(ZuvViewHolder holder, final SearchKeyWord searchKeyWord) {
				// The icon and delete button depend on the search box at bind time: empty text
				// means rows are history entries, so they get the history icon and a visible
				// delete button; any text means suggestions, with the search icon and no delete.
				holder.setImageResource((Activity) (_container_), R.id.iv_img,
						(StringUtils.NotEmpty(et_search.getText().toString())) ? R.mipmap.icon_res_search
								: R.mipmap.icon_res_search_history);
				holder.setText(R.id.tv_word, searchKeyWord.getKwname());
				holder.setVisible(R.id.iv_del,
						(StringUtils.IsEmpty((et_search.getText().toString()).trim())) ? true : false);
				holder.setOnClickListener(R.id.iv_del, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String del_word = searchKeyWord.getKwname();
						// Removes the word from the in-memory history and rewrites the preference
						// as the remaining words, each followed by a comma, then reloads the list
						// from that preference.
						if (his_search_words.contains(del_word) && StringUtils.NotEmpty(del_word)) {
							his_search_words.remove(del_word);
							StringBuilder sb = new StringBuilder();
							if (his_search_words.size() > 0) {
								Iterator it = his_search_words.iterator();
								while (it.hasNext()) {
									String his_word = (String) it.next();
									sb.append(his_word).append(",");
								}
							}
							String his_words_str = sb.toString();
							mapp.SharePrefSave("res_search_his_word", his_words_str);
						}

						execute_history_words();
					}
				});
			}
		};

		// Header and footer are added before setAdapter, the order older platform versions
		// require.
		lv_search_words.addHeaderView(lv_head);
		lv_search_words.addFooterView(lv_footer);
		lv_search_words.setAdapter(words_adapter);

		hot_adapter = new ZuvAdapter<SearchKeyWord>(_context_, null, R.layout.activity_resource_search_hot_item) {

			@Override
			public void convert(ZuvViewHolder holder, SearchKeyWord item) {
				holder.setText(R.id.tv_search_hot_item, item.getKwname());
			}
		};
		gv_hots.setAdapter(hot_adapter);

		// Must exist before execute_history_words or toResult run, since both read and replace its
		// contents.
		his_search_words = new ArrayList<String>();
	}

	@Override
	public void bind() {
		et_search.addTextChangedListener(new WordsTextWatcher());

		tv_search_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the stored history and the visible rows, and hides the clear button now
				// that there is nothing to clear.
				mapp.SharePrefSave("res_search_his_word", "");
				words_adapter.clear();
				et_search.clearFocus();
				lv_search_words.removeFooterView(lv_footer);
			}
		});

		gv_hots.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Padding cells from lstn_hot have no name and are skipped here.
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					SearchKeyWord item = (SearchKeyWord) obj;
					if (StringUtils.NotEmpty(item.getKwname())) {
						wordsrc = 1;
						toResult(item.getKwname());
					}
				}
			}
		});

		lv_search_words.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The hot-word header and clear footer are added without data, so their positions
				// return null and are ignored.
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					SearchKeyWord item = (SearchKeyWord) obj;
					if (StringUtils.NotEmpty(item.getKwname())) {
						// An empty box means the tapped row came from history (2); otherwise it is
						// a server suggestion (3).
						wordsrc = (StringUtils.IsEmpty((et_search.getText()).toString())) ? 2 : 3;
						toResult(item.getKwname());
					}
				}
			}
		});

		et_search.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only the ACTION_DOWN half of Enter is handled, so one press searches once; the
				// text is trimmed, and an empty result still opens the result screen but is not
				// saved to history.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					postPageClickEvent(view);
					wordsrc = 4;
					toResult((et_search.getText().toString()).trim());
					consumed = true;
				}
				return consumed;
			}
		});
	}

	@Override
	public void post() {
		// Hot words load in the background, while history loads at once from preferences on the
		// calling thread.
		execute_hotdata();
		execute_history_words();
	}

	@Override
	public void _destroy() {
		super._destroy();
		destroy_hotdata();
		destroy_associatedata();
	}

	@Override
	public void cancel_loaddata() {
		// Both tasks are cancelled with interruption allowed; a task that was never started is
		// null and is skipped.
		destroy_hotdata();
		destroy_associatedata();
	}

	private void execute_history_words() {
		// The flag is cleared and set again within this same synchronous call, so it is always
		// true when this method returns.
		is_load_words_finish = false;
		String his_words_str = mapp.SharePrefLoad("res_search_his_word", "");
		if (StringUtils.NotEmpty(his_words_str)) {
			// split drops trailing empty strings, so a stored "a,b," gives two words, and a string
			// of only commas such as ",," gives an empty array and takes the branch that removes
			// the footer.
			String[] wordArr = his_words_str.split(",");
			if (wordArr.length > 0) {
				his_search_words.clear();
				words_adapter.clear();

				int size = 0;
				// At most LIMIT_HIS_WORDS_NUM entries are read; empty pieces such as the middle of
				// "a,,b" are skipped and not counted toward the cap.
				if ((wordArr.length) > LIMIT_HIS_WORDS_NUM)
					size = LIMIT_HIS_WORDS_NUM;
				else
					size = wordArr.length;

				for (int i = 0; i < size; i++) {
					if (StringUtils.NotEmpty(wordArr[i])) {
						SearchKeyWord item = new SearchKeyWord();
						item.setKwname(wordArr[i]);
						words_adapter.add(item);
						his_search_words.add(wordArr[i]);
					}
				}
				words_adapter.notifyDataSetChanged();
			} else {
				if (lv_search_words.getFooterViewsCount() != 0)
					lv_search_words.removeFooterView(lv_footer);
			}
		} else {
			his_search_words.clear();
			words_adapter.clear();
			words_adapter.notifyDataSetChanged();
			lv_search_words.removeFooterView(lv_footer);
		}
		is_load_words_finish = true;
	}

	protected void execute_hotdata() {
		task_hotdata = new ProviderConnector<SearchKeyWordsResult>(_context_, lstn_hot).execute();
	}

	protected void destroy_hotdata() {
		if (task_hotdata != null) {
			logger.debug("runing : " + (task_hotdata.getStatus() == AsyncTask.Status.RUNNING ? true : false));
			task_hotdata.cancel(true);
		}
	}

	/**
	 * While suggestions are showing, the hot-word header is removed; the text watcher puts it back
	 * when the box is emptied.
	 */
	protected void execute_associatedata(String _keyword_) {
		if (is_load_words_finish) {
			lv_search_words.removeHeaderView(lv_head);
			is_load_words_finish = false;
			task_associatedata = new ProviderConnector<SearchKeyWordsResult>(_context_, lstn_associate)
					.execute(new Object[] { _keyword_ });
		} else {
			// Only the newest keyword is kept while a request runs; earlier queued keywords are
			// overwritten and never requested.
			pending_keyword = _keyword_;
		}

	}

	protected void destroy_associatedata() {
		if (task_associatedata != null) {
			logger.debug("runing : " + (task_associatedata.getStatus() == AsyncTask.Status.RUNNING ? true : false));
			task_associatedata.cancel(true);
		}
	}

	class WordsTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String keyword = s.toString().trim();
			logger.debug("keyword=" + keyword);
			if (StringUtils.IsEmpty(keyword)) {
				// Clearing the box drops any queued keyword, so a late suggestion request does not
				// replace the history view.
				pending_keyword = null;
				// The counts are checked so the header and footer are never added twice.
				if (lv_search_words.getHeaderViewsCount() == 0)
					lv_search_words.addHeaderView(lv_head);
				if (lv_search_words.getFooterViewsCount() == 0)
					lv_search_words.addFooterView(lv_footer);
				execute_history_words();
			} else {
				lv_search_words.removeFooterView(lv_footer);
				execute_associatedata(keyword);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private List<String> his_search_words;

	private void toResult(String word) {

		// 保存历史记录
		if (!his_search_words.contains(word) && StringUtils.NotEmpty(word)) {
			// New words go first and the list is cut to the first ten: with ten saved words,
			// adding one gives eleven and the oldest, last entry is dropped.
			his_search_words.add(0, word);
			his_search_words = his_search_words.subList(0, (his_search_words.size() <= 10) ? his_search_words.size()
					: LIMIT_HIS_WORDS_NUM);
			StringBuilder sb = new StringBuilder();
			if (his_search_words.size() > 0) {
				Iterator it = his_search_words.iterator();
				while (it.hasNext()) {
					String his_search_word = (String) it.next();
					sb.append(his_search_word).append(",");
				}
			}
			String str = sb.toString();
			mapp.SharePrefSave("res_search_his_word", str);
		}

		// 跳转搜索结果页
		Intent intent = new Intent(_context_, CResourceSearchResultActivity.class);
		intent.putExtra("res_search_key", word);
		intent.putExtra("res_type_cat_id", catid);
		intent.putExtra("res_resource_grade", gradeid);
		intent.putExtra("res_resource_filter", filter);
		// The result screen starts with firstsid 0 and learns through wordsrc whether the word
		// came from hot words (1), history (2), suggestions (3) or typing (4).
		intent.putExtra("res_search_firstsid", 0L);
		intent.putExtra("res_search_wordsrc", wordsrc);
		startActivity(intent);
		// This screen closes after opening the result screen, so Back from results skips it.
		finish();

	}
}
