/*
 * Runs a search screen for authors to subscribe to. Typing in the title bar's search field shows
 * either the search history stored on the device or keyword suggestions from the server. Pressing
 * Enter, tapping a history or suggestion row, pulling to refresh or scrolling to load more runs a
 * paged author search. Each request goes through a ProviderConnector with a Listener whose preload
 * checks and stores the values passed to execute, whose loading makes the HTTP call and whose
 * render updates the adapters. Subscribe and cancel results pass through safeHandler messages,
 * which flip the subscribed flag on matching rows and set subscribeChanged, which Back turns into
 * refresh events.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.ViewRenderCommonActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshAuthorListEvent;
import cn.selrilia.android.reslib.event.RefreshSubscribeListEvent;
import cn.selrilia.android.reslib.persist.SubscribeAuthor;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.SubscribeAuthorList;
import cn.selrilia.android.reslib.ui.result.SubscribeKeyWordList;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
import cn.selrilia.android.reslib.ui.view.CEditText;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内容说明:搜索订阅(pskb)
 */
public class SubscribeSearchActivity extends CBaseCommonActivity {
    private static final Logger logger = LoggerFactory.getLogger(SubscribeSearchActivity.class);
    private TitleBar tb_subscribesearch;
    /**
     * Handles of the four kinds of request; each is overwritten by the next execute of its kind,
     * so the destory_ methods cancel only the latest one of each kind.
     */
    AsyncTask<Object, Void, SubscribeAuthorList> task_searchSubscribed;
    AsyncTask<Object, Void, SubscribeKeyWordList> task_getKeyWords;
    AsyncTask<Object, Void, SubscribeResult> task_subscribe;
    AsyncTask<Object, Void, Result> task_cancelsubscribe;
    private CEditText et_subscribesearch;
    /**
     * Panel holding the history and suggestion list; it is shown when the search field gets focus
     * or its text changes, and hidden once a search returns an item list.
     */
    private LinearLayout ll_subscribesearch_hisword;
    private ListView lv_subscribesearch_hisword;
    private CMessageView ld_subscribesearch;

    private ImageView iv_subscribesearch_top;
    private CListView lv_subscribesearch;

    private ZuvAdapter<SubscribeAuthor> m_adapter;
    private List<SubscribeAuthor> m_list;
    /**
     * Reloaded from preferences by getHisWords whenever history is shown, so each reload assigns a
     * new list object; the adapter's rows are refreshed through replaceAll or clear and addAll,
     * not through this field.
     */
    private List<String> m_HiswordList;

    private ZuvAdapter<String> m_HiswordAdapter;
    private InputMethodManager imm;

    private User m_user;
    /**
     * Preference key of one comma-joined string of history words, newest first, each followed by a
     * comma, such as "a,b," for two words.
     */
    private static final String SUBSCRIBESEARCH_HISTORYWORD = "subscribe_history_searchword";
    /**
     * Footer of the history list that holds the clear-all control tv_subscribesearch_empty; it is
     * hidden whenever suggestions rather than stored words are shown.
     */
    private View ll_subscribesearch_footview;
    private TextView tv_subscribesearch_empty;
    /**
     * True while the shared list shows stored words and false while it shows server suggestions;
     * the adapter reads it to pick the row icon and to show the delete button only on stored
     * words.
     */
    private boolean isHistoryWord;

    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_subscribesearch);
    }

    @Override
    public void find() {
        ld_subscribesearch = (CMessageView) getView(R.id.loading);
        tb_subscribesearch = (TitleBar) getView(R.id.title_bar);
        // The search field comes from the title bar rather than from the activity layout.
        et_subscribesearch = tb_subscribesearch.getTitleSearch();
        lv_subscribesearch = (CListView) getView(R.id.lv_subscribesearch);
        iv_subscribesearch_top = (ImageView) getView(R.id.iv_subscribesearch_top);
        ll_subscribesearch_hisword = (LinearLayout) getView(R.id.ll_subscribesearch_hisword);
        lv_subscribesearch_hisword = (ListView) getView(R.id.lv_subscribesearch_hisword);
        // Inflated with the list as parent but not attached; bind adds it as the list's footer.
        ll_subscribesearch_footview = getLayoutInflater().inflate(R.layout.footview_subscribesearch_hisword, lv_subscribesearch_hisword, false);
        tv_subscribesearch_empty = (TextView) ll_subscribesearch_footview.findViewById(R.id.tv_subscribesearch_empty);
    }

    @Override
    public void bind() {
        et_subscribesearch.setOnFocusChangeListener(onFocusChangeListener);
        et_subscribesearch.setOnKeyListener(onKeyListener);
        et_subscribesearch.addTextChangedListener(new SearchTextWatcher());
        lv_subscribesearch.setOnItemClickListener(onItemClickListener);
        lv_subscribesearch.setOnRefreshListener(onRefreshListener);
        lv_subscribesearch.setOnLoadListener(onLoadMoreListener);
        lv_subscribesearch.setOnCustomScrollListener(onCustomScrollListener);
        lv_subscribesearch_hisword.setOnItemClickListener(hisword_onItemClickListener);
        lv_subscribesearch_hisword.addFooterView(ll_subscribesearch_footview);
        iv_subscribesearch_top.setOnClickListener(onClickListener);
        tv_subscribesearch_empty.setOnClickListener(onClickListener);
        // Created after all listeners are wired; the subscribe and cancel listeners post their
        // results to it from their render methods.
        safeHandler = new ViewRenderCommonActivity.SafeHandler(_container_, handlerListener);
    }

    @Override
    public void rend() {
        tb_subscribesearch.setSearchVisibility(View.GONE, View.GONE);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the keyboard up for the search field as soon as the screen renders.
        imm.showSoftInput(et_subscribesearch, InputMethodManager.SHOW_FORCED);
        // This may be null; the author adapter then leaves the subscribe button's visibility as
        // the layout sets it.
        m_user = mapp.getUser_2();
        m_HiswordList = new ArrayList<>();
        // One adapter serves both stored words and server suggestions, so each row's look depends
        // on isHistoryWord at the time it is drawn.
        m_HiswordAdapter = new ZuvAdapter<String>(_context_, m_HiswordList, R.layout.activity_resource_search_item_for_autocomplete) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final String s) {
                zuvViewHolder.setImageResource(R.id.iv_img, isHistoryWord ? R.mipmap.icon_res_search_history : R.mipmap.icon_res_search);
                zuvViewHolder.setText(R.id.tv_word, s);
                zuvViewHolder.setVisible(R.id.iv_del, isHistoryWord);
                zuvViewHolder.setOnClickListener(R.id.iv_del, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting a word rewrites the stored string and then reads it back, so
                        // the rows and the clear-all footer match what was saved.
                        removeHisWord(s);
                        List<String> m_HisWords = getHisWords();
                        //隐藏清空所有历史记录按钮
                        ll_subscribesearch_footview.setVisibility(m_HisWords.size() > 0 ? View.VISIBLE : View.GONE);
                        m_HiswordAdapter.replaceAll(m_HisWords);
                        m_HiswordAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        lv_subscribesearch_hisword.setAdapter(m_HiswordAdapter);
        m_list = new ArrayList<>();
        m_adapter = new ZuvAdapter<SubscribeAuthor>(_context_, m_list, R.layout.item_subscribeadd) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final SubscribeAuthor subscribeAuthor) {
                //头像
                if (StringUtils.NotEmpty(subscribeAuthor.getIconfile())) {
                    // Without an icon file name the default avatar is set directly; otherwise the
                    // remote image URL is loaded with the default image passed for both fallback
                    // slots.
                    zuvViewHolder.setImageResource(_container_, R.id.ci_subscribeadd_avatar, mapp.getImageURL(subscribeAuthor.getIconfile(), 1), R.mipmap.icon_logo_user_default, R.mipmap.icon_logo_user_default);
                } else {
                    zuvViewHolder.setImageResource(_container_, R.id.ci_subscribeadd_avatar, R.mipmap.icon_logo_user_default);
                }
                zuvViewHolder.setText(R.id.tv_subscribeadd_authorname, subscribeAuthor.getAuthorname());
                zuvViewHolder.setText(R.id.tv_subscribeadd_schoolname, subscribeAuthor.getSchoolname());
                // An empty description falls back to a fixed string resource, so the text view is
                // never left blank.
                String description = StringUtils.NotEmpty(subscribeAuthor.getDescription()) ? subscribeAuthor.getDescription() : getResources().getString(R.string.subscribe_author_description_null);
                zuvViewHolder.setText(R.id.tv_subscribeadd_description, description);
                // The button is hidden on the signed-in user's own entry; when m_user is null this
                // step is skipped.
                if (m_user != null)
                    zuvViewHolder.setVisible(R.id.tv_subscribeadd_subscribe, subscribeAuthor.getAuthoruserid() != m_user.getUserId());//非自己
                // Subscribed rows get the cancel text, cancel colour and default selector;
                // unsubscribed rows get the add text, add colour and pressed selector.
                zuvViewHolder.setBackgroundResource(R.id.tv_subscribeadd_subscribe, subscribeAuthor.issubscribed() ? R.drawable.selector_subscribebutton_default : R.drawable.selector_subscribebutton_pressed);
                zuvViewHolder.setText(R.id.tv_subscribeadd_subscribe, getResources().getString(subscribeAuthor.issubscribed() ? R.string.subscribe_cancel : R.string.subscribe_add));
                int color = ContextCompat.getColor(_context_, subscribeAuthor.issubscribed() ? R.color.subscribe_cancel_textcolor : R.color.subscribe_add_textcolor);
                zuvViewHolder.setTextColor(R.id.tv_subscribeadd_subscribe, color);
                zuvViewHolder.setOnClickListener(R.id.tv_subscribeadd_subscribe, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a logged-in, non-anonymous user can change subscriptions; anyone
                        // else gets the login prompt. The row is not changed here but only once
                        // the request's result reaches safeHandler.
                        if (mapp.isLogin() && !mapp.isAnonyLogin()) {
                            if (subscribeAuthor.issubscribed()) {
                                logger.info("execute_cancelsubscribe");
                                execute_cancelsubscribe(subscribeAuthor.getAuthoruserid());
                            } else {
                                logger.info("execute_subscribe");
                                execute_subscribe(subscribeAuthor.getAuthoruserid());
                                // The statistics event gets the author id as a string, so 42
                                // becomes "42"; it is posted when the request starts, before its
                                // result is known.
                                postStatSubscribeEvent(subscribeAuthor.getAuthoruserid() + "");
                            }
                        } else {
                            UserLogonShow();
                        }
                    }
                });
                zuvViewHolder.setText(R.id.tv_subscribeadd_subcount, String.valueOf(subscribeAuthor.getSubcount()));
            }
        };
        lv_subscribesearch.setAdapter(m_adapter);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_subscribesearch_top:
                    // The top button switches stackFromBottom on and straight back off rather than
                    // calling a scroll method, then hides itself until a later scroll shows it
                    // again.
                    if (!lv_subscribesearch.isStackFromBottom()) {
                        lv_subscribesearch.setStackFromBottom(true);
                    }
                    lv_subscribesearch.setStackFromBottom(false);
                    iv_subscribesearch_top.setVisibility(View.GONE);
                    break;
                case R.id.tv_subscribesearch_empty:
                    // After the stored string is cleared, getHisWords returns an empty list, so
                    // replaceAll empties the rows.
                    removeAllHisword();
                    ll_subscribesearch_footview.setVisibility(View.GONE);//清空历史记录按钮
                    m_HiswordAdapter.replaceAll(getHisWords());
                    m_HiswordAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The button shows only when the first row is off screen and the list holds at least
            // one full page, such as 10 or more rows with pageSize 10; at the top it is hidden.
            if (lv_subscribesearch.getFirstVisiblePosition() == 0) {
                iv_subscribesearch_top.setVisibility(View.GONE);
            } else {
                if (m_adapter.getCount() >= pageSize)
                    iv_subscribesearch_top.setVisibility(View.VISIBLE);
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Null items are skipped; any other item is cast to SubscribeAuthor and opens the
            // author page with its name and id as extras.
            Object object = parent.getItemAtPosition(position);
            if (object == null)
                return;
            SubscribeAuthor author = (SubscribeAuthor) object;
            Intent intent = new Intent(_context_, SubscribeAuthorActivity.class);
            intent.putExtra("authorname", author.getAuthorname());
            intent.putExtra("authoruserid", author.getAuthoruserid());
            startActivity(intent);
        }
    };

    private AdapterView.OnItemClickListener hisword_onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer added in bind carries no data item, so a tap on it yields null here and
            // is ignored.
            Object object = parent.getItemAtPosition(position);
            if (object == null)
                return;
            String keyword = (String) object;
            // setText fires SearchTextWatcher, which also starts a suggestion request alongside
            // the search below.
            et_subscribesearch.setText(keyword);
            // A history or suggestion tap always starts a new search at page 0 that replaces the
            // current results.
            pageNum = 0;
            execute_searchSubscribeAuthorList(pageNum, keyword, true);
            //隐藏输入法
            imm.hideSoftInputFromWindow(et_subscribesearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            //保持光标在末尾
            Selection.setSelection(et_subscribesearch.getText(), keyword.length());
        }
    };

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Trimmed text, or empty when the field is empty; text made only of spaces also counts
            // as empty after trimming.
            String edit_keyword = StringUtils.NotEmpty(et_subscribesearch.getText().toString()) ? et_subscribesearch.getText().toString().trim() : "";
            // With an empty field the stored words are reloaded, and the clear-all footer shows
            // only if at least one word exists.
            if (hasFocus && !StringUtils.NotEmpty(edit_keyword)) {//有焦点并且editText没有数据
                m_HiswordList = getHisWords();
                setHistoryWordState(true);
                if (m_HiswordList != null && isHistoryWord) {
                    m_HiswordAdapter.clear();
                    m_HiswordAdapter.addAll(m_HiswordList);
                    ll_subscribesearch_footview.setVisibility(m_HiswordAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);//清空历史记录按钮
                }
            } else if (hasFocus && StringUtils.NotEmpty(edit_keyword)) {
                // With text already present, the list switches to suggestion mode and fetches
                // suggestions for that text.
                setHistoryWordState(false);
                ll_subscribesearch_footview.setVisibility(View.GONE);//清空历史记录按钮
                execute_getSubascribeKeywords(edit_keyword);
            }
            // This runs on both gaining and losing focus, so the panel is made visible in either
            // case.
            if (ll_subscribesearch_hisword.getVisibility() == View.GONE) {
                ll_subscribesearch_hisword.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Any key event with the Enter code runs the search, even with an empty keyword;
            // history mode is set only for a non-empty one.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                logger.info("KeyEvent.KEYCODE_ENTER");
                String keyword = et_subscribesearch.getText().toString().trim();
                if (StringUtils.NotEmpty(keyword))
                    setHistoryWordState(true);
                // Enter always starts from page 0, so render replaces rather than appends.
                pageNum = 0;
                execute_searchSubscribeAuthorList(pageNum, keyword, true);
                //隐藏输入法
                imm.hideSoftInputFromWindow(et_subscribesearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                //保持光标在末尾
                Selection.setSelection(et_subscribesearch.getText(), keyword.length());
                // Returning true consumes the Enter key, so the field does not handle it itself.
                handled = true;
            }
            return handled;
        }
    };

    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh turns load-more back on, which an earlier short page may have turned
            // off, and restarts at page 0 with the current text.
            lv_subscribesearch.setCanLoadMore(true);
            pageNum = 0;
            String keyword = et_subscribesearch.getText().toString().trim();
            execute_searchSubscribeAuthorList(pageNum, keyword, true);
        }
    };

    private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Requests the page in pageNum as render last computed it and appends the items to the
            // rows.
            String keyword = et_subscribesearch.getText().toString().trim();
            execute_searchSubscribeAuthorList(pageNum, keyword, false);
        }
    };
    /**
     * Set by each successful subscribe or cancel and by an incoming state change; onKeyDown reads
     * it when Back is pressed.
     */
    private boolean subscribeChanged = false;//订阅状态改变监听

    /**
     * Next zero-based page to request; new searches reset it to 0 and each successful render
     * recomputes it from the row count.
     */
    private int pageNum = 0;
    /**
     * Rows per request; it is also the threshold for keeping load-more on and for showing the top
     * button.
     */
    private int pageSize = 10;

    private ViewRenderCommonActivity.SafeHandler safeHandler;
    /**
     * SUBSCRIBE_SUCCESS carries an author id to mark as subscribed; SUBSCRIBE_FAIL carries one to
     * mark as not subscribed after a successful cancel.
     */
    private static final int SUBSCRIBE_SUCCESS = 0x666;
    private static final int SUBSCRIBE_FAIL = 0x888;
    private ViewRenderHandlerListener handlerListener = new ViewRenderHandlerListener() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUBSCRIBE_SUCCESS:
                    logger.info("SUBSCRIBE_SUCCESS");
                    subscribeChanged = true;
                    // obj is the boxed long id from the render method. Every row with that id is
                    // updated, so an author listed twice changes in both places.
                    long authoruserid = (long) msg.obj;
                    for (int i = 0; i < m_list.size(); i++) {
                        if (m_list.get(i).getAuthoruserid() == authoruserid) {
                            m_list.get(i).setIssubscribed(true);
                        }
                    }
                    m_adapter.notifyDataSetChanged();
                    break;
                case SUBSCRIBE_FAIL:
                    logger.info("SUBSCRIBE_FAIL");
                    subscribeChanged = true;
                    // Same walk as above, but it clears the flag.
                    long m_authoruserid = (long) msg.obj;
                    int m_size = m_list.size();
                    for (int i = 0; i < m_size; i++) {
                        if (m_list.get(i).getAuthoruserid() == m_authoruserid) {
                            m_list.get(i).setIssubscribed(false);
                        }
                    }
                    m_adapter.notifyDataSetChanged();

                    break;
            }
        }
    };

    @Override
    public void post() {
    }

    @Override
    public void _destroy() {
        super._destroy();
        // Cancels the last request of each of the four kinds and then runs the logout cleanup.
        destory_searchSubscribeAuthorList();
        destory_getSubascribeKeywords();
        destory_subscribe();
        destory_cancelsubscribe();
        _destroy_logout();
    }

    @Override
    public void cancel_loaddata() {
        // Same cleanup as _destroy, for when loading is cancelled without closing the screen.
        super.cancel_loaddata();
        destory_searchSubscribeAuthorList();
        destory_getSubascribeKeywords();
        destory_subscribe();
        destory_cancelsubscribe();
        _destroy_logout();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back posts the two refresh events only if a subscription changed on this screen; the key
        // is then passed on to the superclass as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && subscribeChanged) {
            postEvent(new RefreshAuthorListEvent(true));
            postEvent(new RefreshSubscribeListEvent());
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setHistoryWordState(boolean showstate) {
        this.isHistoryWord = showstate;
    }

    private List<String> getHisWords() {
        // Always returns a new list that can be changed. The stored string ends in a comma and
        // String.split drops trailing empty pieces, so "a,b," gives [a, b]; an empty or blank
        // string gives an empty list, and a word containing a comma comes back as separate words.
        List<String> list = new ArrayList<>();
        String hisWords = mapp.SharePrefLoad(SUBSCRIBESEARCH_HISTORYWORD, "");
        if (StringUtils.NotEmpty(hisWords.trim())) {
            String[] wordArr = hisWords.split(",");
            Collections.addAll(list, wordArr);
        }
        return list;
    }

    private void addHisWord(String hisword) {
        List<String> list = getHisWords();
        // A word that is already stored returns here, so it keeps its old place instead of moving
        // to the front.
        if (list.contains(hisword))
            return;
        // Newest first: with ten words stored, adding one makes eleven, and the sublist keeps the
        // first ten, dropping the oldest.
        list.add(0, hisword);
        StringBuilder sb = new StringBuilder();
        //只保存近10条搜索记录
        if (list.size() > 10) {
            list = list.subList(0, 10);
        }
        // Each word is followed by a comma, so a non-empty saved string always ends with one.
        for (String mhisword : list) {
            sb.append(mhisword);
            sb.append(",");
        }
        mapp.SharePrefSave(SUBSCRIBESEARCH_HISTORYWORD, sb.toString());
    }

    private void removeHisWord(String hisword) {
        List<String> list = getHisWords();
        // list.remove takes out only the first equal word; the rest are written back in their
        // order.
        if (list.contains(hisword)) {
            list.remove(hisword);
        }
        StringBuilder stringBuffer = new StringBuilder();
        for (String str : list) {
            stringBuffer.append(str).append(",");
        }
        mapp.SharePrefSave(SUBSCRIBESEARCH_HISTORYWORD, stringBuffer.toString());
    }

    private void removeAllHisword() {
        // getHisWords reads an empty string back as no words.
        mapp.SharePrefSave(SUBSCRIBESEARCH_HISTORYWORD, "");
    }

    private void execute_searchSubscribeAuthorList(int pagenum, String keyword, boolean refresh) {
        // The shared listener gets the loading view before each search.
        listener.setMessageView(ld_subscribesearch);
        // The three values must be passed in this order and number, since preload accepts exactly
        // three and casts them in turn.
        task_searchSubscribed = new ProviderConnector<>(_context_, listener).execute(pagenum, keyword, refresh);
    }

    private Listener<SubscribeAuthorList> listener = new Listener<SubscribeAuthorList>() {
        // These fields hold the values of the latest search; each new execute overwrites them.
        private int pagenum;
        private String keyword;
        private boolean refresh;

        @Override
        public void preload(Object... params) throws ZuvException {
            // A wrong number of arguments raises ZuvException with code 101.
            if (params == null || params.length != 3)
                throw new ZuvException("参数错误.", 101);
            pagenum = (int) params[0];
            keyword = (String) params[1];
            refresh = (boolean) params[2];
            // Every search with a non-empty keyword records it here, including refresh and
            // load-more. Repeated keywords are skipped inside addHisWord.
            if (StringUtils.NotEmpty(keyword))
                addHisWord(keyword);
        }

        @Override
        public SubscribeAuthorList loading() throws ZuvException {
            // GET with keyword, pagenum and pagesize; the TreeMap keeps the parameters in key
            // order.
            final String _url = mapp.getApisURL("/pskb/subscribe/authors/search");
            final Map<String, Object> _params = new TreeMap<>();
            _params.put("keyword", keyword);
            _params.put("pagenum", pagenum);
            _params.put("pagesize", pageSize);
            try {
                ProviderCaller<SubscribeAuthorList> caller = mapp.getCaller();
                SubscribeAuthorList subscribeAuthorList = caller.get(_url, _params, SubscribeAuthorList.class);
                return subscribeAuthorList;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(SubscribeAuthorList result) {
            // hide() is called only once the adapter already has rows.
            if (m_adapter.getCount() > 0)
                hide();
            // Ends whichever list action started this request, even when the result is null.
            if (refresh) {
                lv_subscribesearch.onRefreshComplete();
            } else {
                lv_subscribesearch.onLoadMoreComplete();
            }
            if (result != null) {
                // An invalid token logs the user out and a failed result shows its description;
                // only a successful result touches the rows.
                if (isTokenInvalid(result)) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    if (result.getData() == null) {
                        message(getString(R.string.subscribe_search_nodata));
                    } else {
                        // Items of this page only; this local list has the same name as the field
                        // m_list.
                        ArrayList<SubscribeAuthor> m_list = result.getData().getItems();
                        if (m_list == null) {
                            message(getString(R.string.subscribe_search_nodata));
                        } else {
                            // An empty page shows the no-data message but still goes on to
                            // replaceAll or addAll with that empty list.
                            if (m_list.size() == 0)
                                message(getString(R.string.subscribe_search_nodata));
                            // Any non-null item list closes the history panel so the results are
                            // visible.
                            ll_subscribesearch_hisword.setVisibility(View.GONE);
                            if (refresh) {
                                m_adapter.replaceAll(m_list);
                                m_adapter.notifyDataSetChanged();
                            } else {
                                m_adapter.addAll(m_list);
                                m_adapter.notifyDataSetChanged();
                            }
                            if (m_adapter.getCount() > 0)
                                hide();
                            //累加页码
                            int listCount = m_adapter.getCount();
                            // pageNum becomes the row count divided by pageSize, rounded up: 20
                            // rows give 2, and 25 rows give 25/10 + 1 = 3, so the next load asks
                            // for page index 3.
                            pageNum = listCount % pageSize == 0 ? (listCount / pageSize) : (listCount / pageSize + 1);
                            // Load-more stays on only when this page came back full: with pageSize
                            // 10, 10 items keep it on and 7 items turn it off.
                            lv_subscribesearch.setCanLoadMore(m_list.size() >= pageSize);
                        }
                    }
                }
            }
        }
    };

    protected void destory_searchSubscribeAuthorList() {
        if (task_searchSubscribed != null) {
            // cancel(true) asks the task to stop and interrupts its thread if it is running; a
            // finished task is left as it is.
            logger.debug("runing : " + (task_searchSubscribed.getStatus() == AsyncTask.Status.RUNNING));
            task_searchSubscribed.cancel(true);
        }
    }

    private void execute_getSubascribeKeywords(String keyword) {
        // The keyword is the only argument, which matches the single-value check in
        // hiswordlistener.preload.
        task_getKeyWords = new ProviderConnector<>(_context_, hiswordlistener).execute(keyword);
    }

    private Listener<SubscribeKeyWordList> hiswordlistener = new Listener<SubscribeKeyWordList>() {
        private String keyword = null;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            keyword = (String) params[0];
        }

        @Override
        public SubscribeKeyWordList loading() throws ZuvException {
            // GET for suggestions, with only the keyword as parameter.
            final String _url = mapp.getApisURL("/pskb/subscribe/authors/searchAssoc");
            final Map<String, Object> _params = new TreeMap<>();
            _params.put("keyword", keyword);
            try {
                ProviderCaller<SubscribeKeyWordList> caller = mapp.getCaller();
                SubscribeKeyWordList subscribeKeyWordList = caller.get(_url, _params, SubscribeKeyWordList.class);
                return subscribeKeyWordList;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(SubscribeKeyWordList result) {
            // A null result is ignored and null data leaves the rows as they were; otherwise the
            // suggestions replace the rows, with no delete buttons because the caller set
            // isHistoryWord to false.
            if (result != null) {
                if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    if (result.getData() != null) {
                        ll_subscribesearch_footview.setVisibility(View.GONE);//隐藏清空历史记录按钮
                        m_HiswordAdapter.replaceAll(result.getData());
                        m_HiswordAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    protected void destory_getSubascribeKeywords() {
        if (task_getKeyWords != null) {
            logger.debug("runing : " + (task_getKeyWords.getStatus() == AsyncTask.Status.RUNNING));
            task_getKeyWords.cancel(true);
        }
    }

    private void execute_subscribe(long authoruserid) {
        // The long id is boxed when passed to execute, and preload unboxes it.
        task_subscribe = new ProviderConnector<>(_context_, subscribelistener).execute(authoruserid);
    }


    private Listener<SubscribeResult> subscribelistener = new Listener<SubscribeResult>() {
        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            authoruserid = (long) params[0];
        }

        @Override
        public SubscribeResult loading() throws ZuvException {
            // POST of a JSON body whose authoruseridlist holds just this one id.
            final String _url = mapp.getApisURL("/pskb/subscribe/authors");
            final Map<String, Object> _params = new TreeMap<>();
            ArrayList<Long> authoruseridlist = new ArrayList<>();
            authoruseridlist.add(authoruserid);
            _params.put("authoruseridlist", authoruseridlist);
            try {
                ProviderCaller<SubscribeResult> caller = mapp.getCaller();
                SubscribeResult subscribeResult = caller.post_json(_url, _params, SubscribeResult.class);
                return subscribeResult;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(SubscribeResult result) {
            if (result != null) {
                // UserLogonShow is called only for an invalid token, and logout follows only if it
                // returns true.
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    if (result.getData() != null) {
                        ArrayList<SubscribeResult.subscribeditem> subitem = result.getData().getItems();
                        for (SubscribeResult.subscribeditem item : subitem) {
                            // Each author id in the server's item list is marked subscribed.
                            // An empty list changes nothing on screen.
                            //订阅成功
                            safeHandler.obtainMessage(SUBSCRIBE_SUCCESS, item.getAuthoruserid()).sendToTarget();
                        }
                    }
                }
            }
        }
    };

    protected void destory_subscribe() {
        if (task_subscribe != null) {
            logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_subscribe.cancel(true);
        }
    }

    private void execute_cancelsubscribe(long authoruserid) {
        task_cancelsubscribe = new ProviderConnector<>(_context_, cancelsuscribelistener).execute(authoruserid);
    }


    private Listener<Result> cancelsuscribelistener = new Listener<Result>() {
        private long authoruserid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1)
                throw new ZuvException("参数错误.", 101);
            authoruserid = (long) params[0];
        }

        @Override
        public Result loading() throws ZuvException {
            // DELETE on the authors path with the id appended, such as /pskb/subscribe/authors/42,
            // sent with no parameters.
            final String _url = mapp.getApisURL("/pskb/subscribe/authors/" + authoruserid);
            try {
                ProviderCaller<Result> caller = mapp.getCaller();
                Result result = caller.delete(_url, null, Result.class);
                return result;
            } catch (ZuvException e) {
                throw e;
            }
        }

        @Override
        public void render(Result result) {
            // On success the id stored in preload, not one from the response, goes to the handler
            // as SUBSCRIBE_FAIL to clear the flag.
            if (result != null) {
                if (isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else if (!result.isSuccess()) {
                    toast(result.getDescription());
                } else {
                    //取消成功
                    safeHandler.obtainMessage(SUBSCRIBE_FAIL, authoruserid).sendToTarget();
                }
            }
        }
    };

    protected void destory_cancelsubscribe() {
        if (task_cancelsubscribe != null) {
            logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_cancelsubscribe.cancel(true);
        }
    }

    /**
     * Recomputes the panel on every edit, including text set by code such as the history row tap.
     */
    class SearchTextWatcher implements TextWatcher {
        private String keyword;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit that leaves non-empty text starts a new suggestion request; earlier ones
            // are not cancelled here.
            keyword = s.toString().trim();
            logger.info("keyword=" + keyword);
            if (!StringUtils.NotEmpty(keyword)) {
                // Empty text reloads the stored words, and the clear-all footer shows only when at
                // least one word exists.
                m_HiswordList = getHisWords();
                setHistoryWordState(true);
                if (m_HiswordList != null && isHistoryWord) {
                    m_HiswordAdapter.replaceAll(m_HiswordList);
                    m_HiswordAdapter.notifyDataSetChanged();
                    ll_subscribesearch_footview.setVisibility(m_HiswordList.size() > 0 ? View.VISIBLE : View.GONE);//清空历史记录按钮
                }
            } else {
                setHistoryWordState(false);
                execute_getSubascribeKeywords(keyword);
            }
            // The panel is made visible on any edit, even if a search had hidden it.
            if (ll_subscribesearch_hisword.getVisibility() == View.GONE) {
                ll_subscribesearch_hisword.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Handles a subscription change reported from elsewhere. A zero id is ignored; only rows whose
     * id matches and whose flag differs are changed, and this also sets subscribeChanged so Back
     * still posts the refresh events.
     */
    public void onEventMainThread(RefreshAuthorListEvent refresh) {
        if (refresh != null && refresh.getAuthoruserid() != 0) {
            for (SubscribeAuthor author : m_list) {
                if (author.getAuthoruserid() == refresh.getAuthoruserid() &&
                        author.issubscribed() != refresh.isSubscribestate()) {
                    //订阅状态发生改变
                    subscribeChanged = true;
                    author.setIssubscribed(refresh.isSubscribestate());
                    m_adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
