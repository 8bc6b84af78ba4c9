/*
 * Shows a paged, pull-to-refresh list of posts from the /showfield/posts API, sorted by either
 * "new" or "hot". From each row the user can follow or unfollow the post's author, open a tag
 * search, open the author's home page, or open the post itself. find caches the views, rend builds
 * the row adapter, bind wires the clicks, refresh, load-more and scroll callbacks, and post
 * requests the first page. Every page request goes through execute_postpager, which cancels the
 * previous task and hands lstn_reelpager to a new ProviderConnector task. The sort key m_sort and
 * page index m_rec_start are shared by the tab clicks, the list callbacks and the tag links.
 * Follow state lives in each Resource's issubscribed flag, which the subscribe listeners and
 * onEventMainThread set for every row by the same author before refreshing the adapter.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.TranslateAnimation;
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

/**
 * The activity keeps three kinds of state: view references, paging state, and one listener plus
 * one task reference per kind of request. The listeners are fields rather than locals, so their
 * private fields persist between calls and each new preload overwrites them.
 */
public class CReelShowActivity extends CBaseCommonActivity
{

    private static final Logger     logger          = LoggerFactory.getLogger(CReelShowActivity.class);

    /**
     * These view references are filled by find and read by every later step, including the
     * listeners' render methods. find must therefore run before rend, bind or any request's result
     * is shown.
     */
    private TitleBar                _titlebar_;
    private CMessageView            _messageview_;
    private View                    m_ll_top_tab;
    private ImageView               m_img_top;
    private View                    m_v_hot;
    private View                    m_v_newest;
    private TextView                m_tv_hot;
    private TextView                m_tv_newest;
    private ImageView               m_iv_hot;
    private ImageView               m_iv_newest;
    private CListView               m_listView;

    /**
     * Holds the Resource rows shown in m_listView. It is created in rend, so any code that calls
     * getCount on it, such as the render methods, the scroll listener and onEventMainThread, needs
     * rend to have run first.
     */
    private ZuvAdapter<Resource>    m_adapter;

    /**
     * Zero-based page index sent as "pagenum", not a record offset. Refresh, retry, post and a tab
     * switch reset it to 0, and load-more adds 1 before requesting. With PAGE_SIZE 10, index 2
     * asks for the third block of ten posts.
     */
    private int                     m_rec_start     = 0;
    /**
     * Sent as "pagesize" with every page request. It is also the row count the list must reach
     * before the scroll listener will show the back-to-top button.
     */
    private final int               PAGE_SIZE       = 10;
    /**
     * These sizes are pixel values from getDimensionPixelSize, read once in prev so that convert
     * can build tag views for every row without looking up resources again.
     */
    private int                     m_tag_txt_padding;
    private int                     m_tag_txt_size;
    /**
     * Either "new" or "hot", set only by the tab clicks. It is sent as the "sort" parameter of
     * every page request and forwarded to the tag search screen, so a tag opened from a row keeps
     * the current sort.
     */
    private String                  m_sort          = "new";
    private int                     m_logo_width_height;
    private int                     m_title_right_img_width_height;
    /**
     * Sets the layout and caches the pixel sizes that the row binder and title bar use. It runs
     * before find, because find looks views up in the layout set here.
     */
    @Override
    public void prev(Bundle savedInstanceState)
    {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_reels);
        setStopLoadDataOnPause(true);
        // Both the width and the height of the author logo come from this one dimension, so the
        // image URL built in convert asks for a square image.
        m_logo_width_height = getResources().getDimensionPixelSize(R.dimen.reel_index_logo_width_height);
        m_title_right_img_width_height = getResources().getDimensionPixelSize(R.dimen.reel_title_right_img_width_height);
        m_tag_txt_padding = getResources().getDimensionPixelSize(R.dimen.reel_index_spacing14);
        m_tag_txt_size = getResources().getDimensionPixelSize(R.dimen.reel_index_text_size3);
    }

    /**
     * Looks up every view the screen uses, once, and casts each one to the type the layout is
     * expected to hold. A mismatched id or type fails here with a ClassCastException rather than
     * later.
     */
    @Override
    public void find()
    {
        _titlebar_ = ( TitleBar ) getView(R.id.title_bar);
        _messageview_ = ( CMessageView ) getView(R.id.loading);
        m_ll_top_tab = ( View ) getView(R.id.ll_top_tab);
        m_img_top = ( ImageView ) getView(R.id.img_top);
        m_v_hot = ( View ) getView(R.id.v_hot);
        m_v_newest = ( View ) getView(R.id.v_newest);
        m_tv_hot = ( TextView ) getView(R.id.tv_hot);
        m_tv_newest = ( TextView ) getView(R.id.tv_newest);
        m_iv_hot = ( ImageView ) getView(R.id.iv_hot_line);
        m_iv_newest = ( ImageView ) getView(R.id.iv_newest_line);
        m_listView = ( CListView ) getView(R.id.lv_reels);
    }

    /**
     * Fills the title bar and creates the adapter that binds one Resource to one row. The title
     * comes from the launching Intent's "title" extra.
     */
    @Override
    public void rend()
    {
        String title = getIntent()
                .getStringExtra("title");

        // A missing or empty "title" extra falls back to the default reel title string, so the
        // title bar never shows blank text.
        if (StringUtils.IsEmpty(title))
        {
            title = getString(R.string.reel_title);
        }

        _titlebar_.setVisibility(TitleBar.VISIBLE, TitleBar.VISIBLE);
        _titlebar_.setTitleText(title);
        _titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);

        // The publish button is drawn at the cached square pixel size. Its click is routed through
        // clickListener to proc_to_pub, which checks the login state first.
        _titlebar_.setBtnRightImage(R.mipmap.icon_reel_pub, m_title_right_img_width_height,
                m_title_right_img_width_height, true);

        m_adapter = new ZuvAdapter<Resource>(this, null, R.layout.activity_reels_item)
        {

            // Binds every part of a row from the given item: author logo, name and elapsed time,
            // quality flag, cover image, title, summary, follow button, tag strip, counters, and
            // the clicks that open the author page. Because a row view can be bound again for
            // another item, every part is set on each call rather than only when it changes.
            @Override
            public void convert(ZuvViewHolder holder, final Resource item)
            {

                // The logo URL is sized to the cached logo dimension, and the default user icon
                // covers a missing or failed image.
                holder.setImageResource(( Activity ) _container_, R.id.iv_logo,
                        mapp.getImageURL(item.getAuthoriconfile(), 1, m_logo_width_height, m_logo_width_height),
                        R.mipmap.icon_logo_user_default);
                holder.setText(R.id.tv_name, item.getAuthorname());
                holder.setText(R.id.tv_time, DateUtil.getElapsedTime(item.getUpdatetime()));

                // The flag uses INVISIBLE rather than GONE, so the row's layout keeps the same
                // spacing whether the flag is shown or not. It is shown only when the quality
                // status is exactly 100.
                holder.getView(R.id.iv_flag)
                        .setVisibility(item.getQualitystatus() == 100 ? View.VISIBLE : View.INVISIBLE);
                // The cover image is loaded through Glide without a fade. The default resource
                // icon serves as both the placeholder and the error image, so a failed load never
                // leaves the previous row's picture in a reused view.
                Glide.with(( Context ) _context_)
                        .load(mapp.getImageURL(item.getIconfile()))
                        .dontAnimate()
                        .placeholder(R.mipmap.icon_res_default)
                        .error(R.mipmap.icon_res_default)
                        .into(( ImageView ) holder.getView(R.id.iv_img));

                holder.setText(R.id.tv_title, item.getTitle());
                holder.setText(R.id.tv_summary, item.getBrief());

                // 判断此条帖子是否是自己的,若是则不显示关注,否则显示关注
                holder.setVisible(R.id.tv_fllow, item.getAuthoruserid() != mapp.getUserId_2() ? true : false);

                // The text, color and background of the follow button all switch on the same
                // issubscribed flag. A subscribed item gets the "followed" text, the cancel color
                // and the default selector, and an unsubscribed one gets the "will follow" text,
                // the add color and the pressed selector.
                holder.setText(R.id.tv_fllow, getString(
                        item.issubscribed() ? R.string.homepage_followed : R.string.homepage_willfollow));
                holder.setTextColor(R.id.tv_fllow,
                        ContextCompat.getColor(_context_,
                                item.issubscribed() ? R.color.subscribe_cancel_textcolor
                                        : R.color.subscribe_add_textcolor));
                holder.setBackgroundResource(R.id.tv_fllow,
                        item.issubscribed() ? R.drawable.selector_subscribebutton_default
                                : R.drawable.selector_subscribebutton_pressed);
                // Tapping the button toggles the follow state through the server. The row itself
                // is not changed here: the listeners' render methods update the flag on matching
                // rows and refresh the adapter once the response arrives.
                holder.setOnClickListener(R.id.tv_fllow, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Both conditions must hold, so an anonymous login is treated like being
                        // logged out and opens the logon screen.
                        if (mapp.isLogin() && !mapp.isAnonyLogin())
                        {
                            // The button is looked up from the holder's current view at click time
                            // and handed to the request, which passes it through preload as its
                            // second argument.
                            TextView tv_fllow = ( TextView ) holder.getConvertView()
                                    .findViewById(R.id.tv_fllow);
                            if (item.issubscribed())
                            {
                                // 取消关注
                                execute_cancelsubscribe(item.getAuthoruserid(), tv_fllow);
                            } else
                            {
                                // 添加关注
                                execute_subscribe(item.getAuthoruserid(), tv_fllow);
                                // 事件分析:添加关注
                                postStatSubscribeEvent(item.getAuthoruserid() + "");
                            }
                        } else
                        {
                            UserLogonShow();
                        }
                    }

                });

                // The tag strip is rebuilt from scratch on every bind. An empty or null tag list
                // hides the strip with GONE, so it takes no space in the row.
                final CFlowLayout ll_tags = ( CFlowLayout ) holder.getView(R.id.ll_tags);
                final List<String> alltags = item.getAlltags();
                if (alltags == null || alltags.size() == 0)
                {
                    ll_tags.setVisibility(View.GONE);

                } else
                {
                    ll_tags.setVisibility(View.VISIBLE);
                    // Clears the tag views added when this row was last bound. Without this, a
                    // reused row would show the old item's tags followed by the new ones.
                    ll_tags.removeAllViews();
                    //添加一个#的textview
                    final TextView tv_tag_first = new TextView(_context_);
                    // The leading "#" is styled exactly like the tags but is not itself a tag
                    // link.
                    tv_tag_first.setText(String.valueOf("#"));
                    // Padding is applied on the top and right only. With a spacing dimension of 14
                    // px, each tag gets 14 px above it and 28 px to its right, which separates the
                    // tags in the flow layout.
                    tv_tag_first.setPadding(0, m_tag_txt_padding, m_tag_txt_padding * 2, 0);
                    tv_tag_first.setTextColor(
                            ContextCompat.getColor(_context_, R.color.reel_index_item_color7));
                    // The size is given in COMPLEX_UNIT_PX because m_tag_txt_size is already in
                    // pixels. Passing it as sp would scale it a second time.
                    tv_tag_first.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_tag_txt_size);
                    // Setting any click listener makes the TextView clickable, so a tap on the "#"
                    // is consumed by this empty handler instead of reaching the list row.
                    tv_tag_first.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {

                        }
                    });
                    ll_tags.addView(tv_tag_first);

                    // Each tag gets its own TextView with the same padding, color and pixel size
                    // as the "#", and is added to the strip in list order.
                    for (int i = 0; i < alltags.size(); i++)
                    {
                        final TextView tv_tag = new TextView(_context_);
                        tv_tag.setText(String.valueOf(alltags.get(i)));
                        tv_tag.setPadding(0, m_tag_txt_padding, m_tag_txt_padding * 2, 0);
                        tv_tag.setTextColor(
                                ContextCompat.getColor(_context_, R.color.reel_index_item_color7));
                        tv_tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_tag_txt_size);
                        // Opens the tag search screen with this tag's text as "tags" and the
                        // current m_sort as "sort". m_sort is read when the tag is tapped, not
                        // when the row is bound, so it follows any tab switch made in between.
                        tv_tag.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(_context_, CReelTagSearchResultActivity.class);
                                intent.putExtra("tags", tv_tag.getText()
                                        .toString());
                                intent.putExtra("sort", m_sort);
                                startActivity(intent);

                            }
                        });
                        ll_tags.addView(tv_tag);

                    }
                }

                // The four counters are joined into one string, each after a Chinese label and
                // separated by double tabs. The order is reads, favorites, flowers, then comments,
                // matching the getter order.
                holder.setText(R.id.tv_bottom_info,
                        "阅读 " + item.getReadcnt() + "\t\t收藏 " + item.getFavorcnt() + "\t\t点赞 " + item.getFlowercnt()
                                + "\t\t评论 " + item.getCommentcnt());
                // Tapping the author logo opens that author's home page. Items with an author id
                // of zero or less are ignored, so posts without a real author open nothing.
                holder.setOnClickListener(R.id.iv_logo, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (item.getAuthoruserid() > 0)
                        {
                            Intent intent_personal = new Intent(_context_, CUserHomePageActivity.class);
                            intent_personal.putExtra("userid", item.getAuthoruserid());
                            startActivity(intent_personal);
                        }
                    }
                });
                // The author name repeats the logo's behavior so that either view leads to the
                // same home page, under the same id > 0 guard.
                holder.setOnClickListener(R.id.tv_name, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (item.getAuthoruserid() > 0)
                        {
                            Intent intent_personal = new Intent(_context_, CUserHomePageActivity.class);
                            intent_personal.putExtra("userid", item.getAuthoruserid());
                            startActivity(intent_personal);
                        }
                    }
                });

            }
        };

        // The adapter starts empty at this point. Rows arrive only when lstn_reelpager's render
        // adds them after a page request.
        m_listView.setAdapter(m_adapter);

    }

    /**
     * Wires every listener. clickListener is shared by the two title bar buttons and both sort
     * tabs, and it tells them apart by view id.
     */
    @Override
    public void bind()
    {
        _titlebar_.setBtnLeftOnclickListener(clickListener);
        _titlebar_.setBtnRightOnclickListener(clickListener);
        m_v_hot.setOnClickListener(clickListener);
        m_v_newest.setOnClickListener(clickListener);

        m_listView.setOnItemClickListener(itemClickListener);
        // Pull-to-refresh restarts from page 0 with refresh=true, so render clears the old rows
        // only once the new page has arrived successfully.
        m_listView.setOnRefreshListener(new CListView.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                m_rec_start = 0;
                execute_postpager(m_sort, m_rec_start, true);
            }
        });

        // The page index is raised before the request. After pages 0 and 1 have loaded, the next
        // load-more asks for pagenum 2.
        m_listView.setOnLoadListener(new CListView.OnLoadMoreListener()
        {

            @Override
            public void onLoadMore()
            {
                m_rec_start++;
                execute_postpager(m_sort, m_rec_start, false);
            }
        });

        // The message view's retry action repeats a full refresh from page 0, the same as
        // pull-to-refresh.
        _messageview_.setOnRefreshListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                m_rec_start = 0;
                execute_postpager(m_sort, m_rec_start, true);
            }

        });

        // 滚动时根据首项位置显示或隐藏回到顶部按钮
        m_listView.setOnCustomScrollListener(onCustomScrollListener);

        // 返回上面按钮点击事件,直接到列表第一条
        m_img_top.setOnClickListener(new View.OnClickListener()
        {

            // Jumps straight to the first row without a scroll animation. Switching
            // stack-from-bottom on and then back off makes the list lay itself out again from its
            // first item. The button is hidden directly because the jump may not produce the
            // scroll-state change that would otherwise hide it.
            @Override
            public void onClick(View v)
            {
                if (!m_listView.isStackFromBottom())
                {
                    m_listView.setStackFromBottom(true);
                }
                m_listView.setStackFromBottom(false);

                m_img_top.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Starts the first load. The message view is handed to the page listener before the request,
     * so that listener can report loading state and errors in it.
     */
    @Override
    public void post()
    {
        logger.debug("post");

        m_rec_start = 0;
        lstn_reelpager.setMessageView(_messageview_);
        execute_postpager(m_sort, m_rec_start, true);
    }

    /**
     * Cancels any page request still running so its render never touches a screen being torn down.
     */
    @Override
    public void _destroy()
    {
        super._destroy();
        _destroy_logout();
        destroy_postpager();
    }

    /**
     * Cancels the page request in the same way as _destroy. The subscribe tasks are not cancelled
     * by either method.
     */
    @Override
    public void cancel_loaddata()
    {
        super.cancel_loaddata();
        _destroy_logout();
        destroy_postpager();
    }

    /**
     * Runs one page request. preload stores the request's arguments, loading fetches the page, and
     * render merges the result into the list. The stored fields are shared by every task that uses
     * this listener, so only one page task should be active at a time, which execute_postpager
     * enforces.
     */
    private Listener<ResourcePager> lstn_reelpager = new Listener<ResourcePager>()
                                           {

                                               private String  _sort_;
                                               private int     _start_;
                                               private boolean _refresh_;

                                               @Override
                                               public void preload(Object... pargs) throws ZuvException
                                               {
                                                   // Exactly three arguments are required, in the order
                                                   // execute_postpager passes them: sort string, page
                                                   // index and refresh flag. Any other count fails with
                                                   // error code 101.
                                                   if (pargs == null || pargs.length != 3)
                                                   {
                                                       throw new ZuvException("参数错误.", 101);
                                                   }

                                                   _sort_ = ( String ) pargs[0];
                                                   // The casts depend on autoboxing in
                                                   // execute_postpager: the int page index arrives as
                                                   // an Integer and the boolean as a Boolean. Passing
                                                   // any other boxed type here throws
                                                   // ClassCastException.
                                                   _start_ = ( Integer ) pargs[1];
                                                   _refresh_ = ( Boolean ) pargs[2];

                                               }

                                               @Override
                                               public ResourcePager loading() throws ZuvException
                                               {
                                                   // Sends a GET to /showfield/posts with sort, pagenum
                                                   // and pagesize, and parses the reply as a
                                                   // ResourcePager.
                                                   final String _url = mapp.getApisURL("/showfield/posts");
                                                   // A TreeMap keeps its keys sorted, so the parameters
                                                   // are always ordered pagenum, pagesize, sort,
                                                   // whatever order they are put in.
                                                   final Map<String, Object> _params = new TreeMap<String, Object>();
                                                   _params.put("sort", _sort_);
                                                   _params.put("pagenum", _start_);
                                                   _params.put("pagesize", PAGE_SIZE);

                                                   ProviderCaller<ResourcePager> caller = mapp.getCaller();
                                                   return caller.get(_url, _params, ResourcePager.class);
                                               }

                                               // Stops the list's spinner, then handles four cases:
                                               // no result, a failed result, an empty result, or a
                                               // page of posts. Only the last case can turn
                                               // load-more back on.
                                               @Override
                                               public void render(ResourcePager result)
                                               {

                                                   // Load-more is switched off first so that every
                                                   // error or empty path leaves it off. Only the
                                                   // success branch turns it back on, and only when
                                                   // more posts remain.
                                                   m_listView.setCanLoadMore(false);

                                                   // Ends whichever spinner this request started, using
                                                   // the refresh flag that preload stored.
                                                   if (_refresh_)
                                                   {
                                                       m_listView.onRefreshComplete();
                                                   } else
                                                   {
                                                       m_listView.onLoadMoreComplete();
                                                   }

                                                   // If rows from earlier pages are already shown, hide
                                                   // is called before the result is checked, so a
                                                   // failed load-more leaves the current list in place.
                                                   if (m_adapter.getCount() > 0)
                                                   {
                                                       hide();
                                                   }

                                                   // A null result changes nothing except hiding the
                                                   // sort tabs, and it hides them only when the list is
                                                   // empty.
                                                   if (result == null)
                                                   {
                                                       if (m_adapter.getCount() == 0)
                                                           m_ll_top_tab.setVisibility(View.GONE);
                                                   } else if (!result.isSuccess())
                                                   {
                                                       // On a failed result the tabs are hidden only when
                                                       // there is nothing to show, and the server's
                                                       // description is shown as the message.
                                                       if (m_adapter.getCount() == 0)
                                                           m_ll_top_tab.setVisibility(View.GONE);
                                                       message(result.getDescription());
                                                   } else if (null == result.getData() || result.getData()
                                                           .getTotalcnt() == 0)
                                                   {
                                                       // No data or a total count of zero means the current
                                                       // sort has no posts. The tabs are hidden, any old
                                                       // rows are cleared and a no-data message is shown.
                                                       m_ll_top_tab.setVisibility(View.GONE);
                                                       m_adapter.clear();
                                                       m_adapter.notifyDataSetChanged();
                                                       message("暂无数据");
                                                   } else
                                                   {
                                                       m_ll_top_tab.setVisibility(View.VISIBLE);

                                                       // A refresh clears the old rows only here, after a
                                                       // successful response, so a failed refresh keeps the
                                                       // previous page on screen.
                                                       if (_refresh_)
                                                       {
                                                           m_adapter.clear();
                                                       }
                                                       List<Resource> reels = result.getData()
                                                               .getDocs();
                                                       // A null or empty docs list adds nothing and skips
                                                       // the notify. The total-count check below still
                                                       // decides whether load-more stays enabled.
                                                       if (reels != null && !reels.isEmpty())
                                                       {
                                                           for (Resource reel : reels)
                                                           {
                                                               m_adapter.add(reel);
                                                           }
                                                           m_adapter.notifyDataSetChanged();
                                                       }

                                                       if (m_adapter.getCount() > 0)
                                                       {
                                                           hide();
                                                       }

                                                       // Load-more stays on only while fewer rows are shown
                                                       // than the server reports in total. With a total of
                                                       // 25, pages of 10 give 10 and then 20 rows (on), and
                                                       // 25 rows after the third page (off).
                                                       m_listView.setCanLoadMore(
                                                               m_adapter.getCount() < result.getData()
                                                                       .getTotalcnt() ? true : false);

                                                       if (_refresh_)
                                                       {
                                                           // Only a refresh jumps back to the first row. A
                                                           // load-more keeps the scroll position so the
                                                           // appended rows appear below it.
                                                           m_listView.setSelection(0);
                                                       }
                                                   }

                                               }
                                           };

    /**
     * Starts a page request for the given sort and zero-based page. refresh chooses whether render
     * replaces the rows or appends to them, and which spinner it stops.
     */
    protected void execute_postpager(String sort, int start, boolean refresh)
    {
        // Only the most recently started task is kept. An earlier task that is still running is
        // cancelled first, since all tasks share the listener's fields.
        if (task_reelpager != null && task_reelpager.getStatus() != AsyncTask.Status.FINISHED)
        {
            // The cancelled task never renders, so its spinner is stopped here.
            if (refresh)
            {
                m_listView.onLoadMoreComplete();
            } else
            {
                m_listView.onRefreshComplete();
            }
        }
        // Cancels the previous task even when it has finished, then keeps only the new task in
        // task_reelpager.
        destroy_postpager();
        // The arguments are autoboxed in the order that lstn_reelpager's preload checks and casts
        // them.
        task_reelpager = new ProviderConnector<ResourcePager>(_context_, lstn_reelpager).execute(sort, start, refresh);
    }

    /**
     * cancel(true) also interrupts the task's thread if it is running. The reference is kept, so
     * the status check in execute_postpager still sees the cancelled task.
     */
    protected void destroy_postpager()
    {
        if (task_reelpager != null)
        {
            logger.debug("runing : " + (task_reelpager.getStatus() == AsyncTask.Status.RUNNING));
            task_reelpager.cancel(true);
        }
    }

    /**
     * The only page task reference. It is replaced on every execute_postpager call and cancelled
     * by _destroy and cancel_loaddata.
     */
    private AsyncTask<Object, Void, ResourcePager>         task_reelpager;

    /**
     * Follows one author. preload stores the author id, loading POSTs it to the subscribe
     * endpoint, and render marks every row by that author as subscribed once the server's item
     * list confirms it.
     */
    private Listener<SubscribeResult>                      subscribelistener              = new Listener<SubscribeResult>()
                                                                                          {
                                                                                              private long      authoruserid;
                                                                                              private TextView  tv_fllow;

                                                                                              @Override
                                                                                              public void preload(Object... pargs) throws ZuvException
                                                                                              {
                                                                                                  // Exactly two arguments are required: the author id
                                                                                                  // and the follow button. Any other count fails with
                                                                                                  // error code 101.
                                                                                                  if (pargs == null
                                                                                                          || pargs.length != 2)
                                                                                                  {
                                                                                                      throw new ZuvException(
                                                                                                              "参数错误.",
                                                                                                              101);
                                                                                                  }

                                                                                                  // The id must arrive boxed as a Long.
                                                                                                  // execute_subscribe takes a long parameter, so
                                                                                                  // autoboxing produces a Long and the cast holds.
                                                                                                  authoruserid = ( Long ) pargs[0];
                                                                                                  tv_fllow = ( TextView ) pargs[1];
                                                                                              }

                                                                                              @Override
                                                                                              public SubscribeResult loading()
                                                                                                      throws ZuvException
                                                                                              {
                                                                                                  // The author id is sent as a single-element list
                                                                                                  // under "authoruseridlist" in a JSON POST body, not
                                                                                                  // in the URL.
                                                                                                  final String _url = mapp
                                                                                                          .getApisURL("/pskb/subscribe/authors");
                                                                                                  final Map<String, Object> _params = new TreeMap<String, Object>();

                                                                                                  ArrayList<Long> authoruseridlist = new ArrayList<Long>();
                                                                                                  authoruseridlist.add(authoruserid);
                                                                                                  _params.put(
                                                                                                          "authoruseridlist",
                                                                                                          authoruseridlist);

                                                                                                  ProviderCaller<SubscribeResult> caller = mapp
                                                                                                          .getCaller();
                                                                                                  SubscribeResult result = caller
                                                                                                          .post_json(
                                                                                                                  _url,
                                                                                                                  _params,
                                                                                                                  SubscribeResult.class);
                                                                                                  return result;
                                                                                              }

                                                                                              @Override
                                                                                              public void render(
                                                                                                      SubscribeResult result)
                                                                                              {
                                                                                                  // A null result does nothing, so the button keeps
                                                                                                  // its previous state. When the token is invalid and
                                                                                                  // UserLogonShow returns true, the session is logged
                                                                                                  // out instead of any row being updated.
                                                                                                  if (result == null)
                                                                                                  {
                                                                                                  } else
                                                                                                  {
                                                                                                      if (isTokenInvalid(
                                                                                                              result)
                                                                                                              && UserLogonShow())
                                                                                                      {
                                                                                                          _execute_logout();
                                                                                                      } else
                                                                                                      {
                                                                                                          // A failed result only shows the server's
                                                                                                          // description as a toast. The rows keep their old
                                                                                                          // follow state.
                                                                                                          if (!result
                                                                                                                  .isSuccess())
                                                                                                          {
                                                                                                              toast(result
                                                                                                                      .getDescription());
                                                                                                          } else
                                                                                                          {
                                                                                                              if (result
                                                                                                                      .getData() != null)
                                                                                                              {

                                                                                                                  // Scans the returned items for the requested author
                                                                                                                  // id. If that id is missing, no row is changed.
                                                                                                                  ArrayList<SubscribeResult.subscribeditem> subitem = result
                                                                                                                          .getData()
                                                                                                                          .getItems();
                                                                                                                  for (
                                                                                                                      SubscribeResult.subscribeditem item : subitem)
                                                                                                                  {
                                                                                                                      // When the author is found, every row by that author
                                                                                                                      // is marked subscribed, not just the tapped one, so
                                                                                                                      // all of that author's follow buttons change
                                                                                                                      // together after a single notify.
                                                                                                                      if (item.getAuthoruserid() == authoruserid)
                                                                                                                      {
                                                                                                                          if (m_adapter.getCount() != 0)
                                                                                                                          {
                                                                                                                              for (int i = 0; i < m_adapter
                                                                                                                                      .getCount(); i++)
                                                                                                                              {
                                                                                                                                  Resource resource = m_adapter
                                                                                                                                          .getItem(i);
                                                                                                                                  if (resource.getAuthoruserid() == authoruserid)
                                                                                                                                  {
                                                                                                                                      resource.setIssubscribed(
                                                                                                                                              true);
                                                                                                                                  }
                                                                                                                              }
                                                                                                                              m_adapter.notifyDataSetChanged();
                                                                                                                          }
                                                                                                                          // Returns after the first matching item, so a
                                                                                                                          // duplicate of the same author id in the reply is
                                                                                                                          // not processed twice.
                                                                                                                          return;
                                                                                                                      }
                                                                                                                  }
                                                                                                              }
                                                                                                          }
                                                                                                      }
                                                                                                  }

                                                                                              }

                                                                                          };

    /**
     * The latest follow task. execute_subscribe replaces it without cancelling the previous one.
     */
    AsyncTask<Object, Void, SubscribeResult>               task_subscribe;

    /**
     * Unfollows one author. It has the same argument rules as subscribelistener, but it sends a
     * DELETE and sets issubscribed to false on every matching row.
     */
    private Listener<SubscribeResult>                      cancelsuscribelistener         = new Listener<SubscribeResult>()
                                                                                          {
                                                                                              private long      authoruserid;
                                                                                              private TextView  tv_fllow;

                                                                                              @Override
                                                                                              public void preload(Object... pargs) throws ZuvException
                                                                                              {
                                                                                                  if (pargs == null
                                                                                                          || pargs.length != 2)
                                                                                                  {
                                                                                                      throw new ZuvException(
                                                                                                              "参数错误.",
                                                                                                              101);
                                                                                                  }

                                                                                                  authoruserid = ( Long ) pargs[0];
                                                                                                  tv_fllow = ( TextView ) pargs[1];
                                                                                              }

                                                                                              @Override
                                                                                              public SubscribeResult loading()
                                                                                                      throws ZuvException
                                                                                              {
                                                                                                  // The author id is appended to the path, so the
                                                                                                  // request needs no body or parameter map. Author 42
                                                                                                  // gives /pskb/subscribe/authors/42.
                                                                                                  final String _url = mapp
                                                                                                          .getApisURL(
                                                                                                                  "/pskb/subscribe/authors/"
                                                                                                                          + authoruserid);

                                                                                                  ProviderCaller<SubscribeResult> caller = mapp
                                                                                                          .getCaller();
                                                                                                  // null is passed in place of the parameter map
                                                                                                  // because the id is already in the URL.
                                                                                                  SubscribeResult result = caller
                                                                                                          .delete(_url,
                                                                                                                  null,
                                                                                                                  SubscribeResult.class);
                                                                                                  return result;
                                                                                              }

                                                                                              @Override
                                                                                              public void render(
                                                                                                      SubscribeResult result)
                                                                                              {

                                                                                                  if (result == null)
                                                                                                  {
                                                                                                  } else
                                                                                                  {
                                                                                                      if (isTokenInvalid(
                                                                                                              result)
                                                                                                              && UserLogonShow())
                                                                                                      {
                                                                                                          _execute_logout();
                                                                                                      } else
                                                                                                      {
                                                                                                          // On success, the reply's items must still contain
                                                                                                          // the author id before any row is changed.
                                                                                                          if (result
                                                                                                                  .isSuccess())
                                                                                                          {
                                                                                                              // A successful reply with no data yields null here,
                                                                                                              // and the null guard below turns that into no change
                                                                                                              // at all rather than an exception.
                                                                                                              ArrayList<SubscribeResult.subscribeditem> subitem = result
                                                                                                                      .getData() != null ? result.getData()
                                                                                                                      .getItems() : null;
                                                                                                              if (subitem != null)
                                                                                                              for (SubscribeResult.subscribeditem item : subitem)
                                                                                                              {
                                                                                                                  // Every row by the matching author is set to
                                                                                                                  // unsubscribed, then one notify redraws all of their
                                                                                                                  // buttons at once.
                                                                                                                  if (item.getAuthoruserid() == authoruserid)
                                                                                                                  {
                                                                                                                      if (m_adapter.getCount() != 0)
                                                                                                                      {
                                                                                                                          for (int i = 0; i < m_adapter
                                                                                                                                  .getCount(); i++)
                                                                                                                          {
                                                                                                                              Resource resource = m_adapter
                                                                                                                                      .getItem(i);
                                                                                                                              if (resource.getAuthoruserid() == authoruserid)
                                                                                                                              {
                                                                                                                                  resource.setIssubscribed(
                                                                                                                                          false);
                                                                                                                              }
                                                                                                                          }
                                                                                                                          m_adapter.notifyDataSetChanged();
                                                                                                                      }
                                                                                                                      return;
                                                                                                                  }
                                                                                                              }
                                                                                                          } else
                                                                                                          {
                                                                                                              toast(result
                                                                                                                      .getDescription());
                                                                                                          }
                                                                                                      }
                                                                                                  }
                                                                                              }

                                                                                          };

    /**
     * The latest unfollow task, replaced without cancelling on each execute_cancelsubscribe call.
     */
    AsyncTask<Object, Void, SubscribeResult>               task_cancelsubscribe;

    // 标题栏按钮及最新/最热标签的点击事件
    private View.OnClickListener                           clickListener                  = new View.OnClickListener()
                                                                                          {
                                                                                              @Override
                                                                                              public void onClick(
                                                                                                      View view)
                                                                                              {

                                                                                                  // The case labels use R.id constants. That works
                                                                                                  // only while those ids are compile-time constants,
                                                                                                  // as they are in an application module.
                                                                                                  switch (view.getId())
                                                                                                  {
                                                                                                      case R.id.title_left_btn:
                                                                                                          finish();
                                                                                                          break;
                                                                                                      case R.id.title_right_btn:
                                                                                                          proc_to_pub();
                                                                                                          break;
                                                                                                      // Switches to the "hot" sort: it recolors both tab
                                                                                                      // labels, shows only the hot underline, and reloads
                                                                                                      // from page 0 as a refresh.
                                                                                                      case R.id.v_hot:
                                                                                                          m_sort = "hot";
                                                                                                          m_tv_hot.setTextColor(
                                                                                                                  ContextCompat.getColor(
                                                                                                                          _context_,
                                                                                                                          R.color.red));
                                                                                                          m_tv_newest.setTextColor(
                                                                                                                  ContextCompat.getColor(
                                                                                                                          _context_,
                                                                                                                          R.color.res_comment_list_sep));
                                                                                                          m_iv_hot.setVisibility(
                                                                                                                  View.VISIBLE);
                                                                                                          m_iv_newest.setVisibility(
                                                                                                                  View.INVISIBLE);
                                                                                                          // getX and getY exist from API level 11, so the
                                                                                                          // animation is only built on those devices.
                                                                                                          if (Build.VERSION.SDK_INT >= 11)
                                                                                                          {
                                                                                                              // The from and to values are equal on each axis, so
                                                                                                              // the underline ends exactly where it started after
                                                                                                              // the 50 ms run.
                                                                                                              TranslateAnimation m_recommon_anim = new TranslateAnimation(
                                                                                                                      m_iv_hot.getX(),
                                                                                                                      m_iv_hot.getX(),
                                                                                                                      m_iv_hot.getY(),
                                                                                                                      m_iv_hot.getY());
                                                                                                              m_recommon_anim.setDuration(50);// 设置动画持续时间
                                                                                                              /** 当前View开始动画 */
                                                                                                              m_iv_hot.startAnimation(
                                                                                                                      m_recommon_anim);
                                                                                                          }
                                                                                                          // Resetting the page index before the request makes
                                                                                                          // the new sort start at its first page. The refresh
                                                                                                          // flag makes render replace the other sort's rows.
                                                                                                          m_rec_start = 0;
                                                                                                          execute_postpager(
                                                                                                                  m_sort,
                                                                                                                  m_rec_start,
                                                                                                                  true);

                                                                                                          break;
                                                                                                      // Mirror of the hot case: it sets the "new" sort,
                                                                                                      // swaps the colors and underlines the other way, and
                                                                                                      // reloads page 0.
                                                                                                      case R.id.v_newest:
                                                                                                          m_sort = "new";
                                                                                                          m_tv_hot.setTextColor(
                                                                                                                  ContextCompat.getColor(
                                                                                                                          _context_,
                                                                                                                          R.color.res_comment_list_sep));
                                                                                                          m_tv_newest.setTextColor(
                                                                                                                  ContextCompat.getColor(
                                                                                                                          _context_,
                                                                                                                          R.color.red));
                                                                                                          m_iv_hot.setVisibility(
                                                                                                                  View.INVISIBLE);
                                                                                                          m_iv_newest.setVisibility(
                                                                                                                  View.VISIBLE);
                                                                                                          if (Build.VERSION.SDK_INT >= 11)
                                                                                                          {
                                                                                                              TranslateAnimation m_recommon_anim = new TranslateAnimation(
                                                                                                                      m_iv_newest.getX(),
                                                                                                                      m_iv_newest.getX(),
                                                                                                                      m_iv_newest.getY(),
                                                                                                                      m_iv_newest.getY());
                                                                                                              m_recommon_anim.setDuration(50);// 设置动画持续时间
                                                                                                              /** 当前View开始动画 */
                                                                                                              m_iv_newest.startAnimation(
                                                                                                                      m_recommon_anim);
                                                                                                          }
                                                                                                          m_rec_start = 0;
                                                                                                          execute_postpager(
                                                                                                                  m_sort,
                                                                                                                  m_rec_start,
                                                                                                                  true);
                                                                                                          break;
                                                                                                      default:
                                                                                                          break;
                                                                                                  }
                                                                                              }
                                                                                          };

    /**
     * Opens the tapped post in the viewer with its web URL, title and resource id. The item is
     * read through the AdapterView's own adapter, so the position matches what that adapter
     * reports.
     */
    private AdapterView.OnItemClickListener                itemClickListener              = new AdapterView.OnItemClickListener()
                                                                                          {
                                                                                              @Override
                                                                                              public void onItemClick(
                                                                                                      AdapterView<?> adapterView,
                                                                                                      View view,
                                                                                                      int position,
                                                                                                      long id)
                                                                                              {
                                                                                                  Object obj = adapterView
                                                                                                          .getAdapter()
                                                                                                          .getItem(
                                                                                                                  position);
                                                                                                  // A null item is ignored, so a tap on a position
                                                                                                  // without a row opens nothing.
                                                                                                  if (obj != null)
                                                                                                  {
                                                                                                      Resource reel = ( Resource ) obj;
                                                                                                      String url = reel
                                                                                                              .getWeburl();
                                                                                                      String title = reel
                                                                                                              .getTitle();
                                                                                                      long resid = reel
                                                                                                              .getResid();

                                                                                                      logger.debug(
                                                                                                              "url=" + url
                                                                                                                      + ", title="
                                                                                                                      + title
                                                                                                                      + ", resid="
                                                                                                                      + resid);
                                                                                                      // Apart from the URL, title and resource id, the
                                                                                                      // arguments are fixed: false, true, false and -1 are
                                                                                                      // passed for every post.
                                                                                                      CReelShowActivity.this.ViewerShow(
                                                                                                                                        url,
                                                                                                                                        false,
                                                                                                                                        title,
                                                                                                                                        true,
                                                                                                                                        false,
                                                                                                                                        resid,
                                                                                                                                        -1);
                                                                                                  }
                                                                                              }
                                                                                          };

    /**
     * Shows or hides the back-to-top button on each scroll-state change. Scroll movements between
     * state changes do not affect it.
     */
    private CListView.OnCustomScrollListener               onCustomScrollListener         = new CListView.OnCustomScrollListener()
                                                                                          {

                                                                                              @Override
                                                                                              public void onScrollStateChanged(
                                                                                                      AbsListView absListView,
                                                                                                      int scrollState)
                                                                                              {
                                                                                                  {
                                                                                                      // At the top the button is always hidden. Away from
                                                                                                      // the top it is shown only when the list holds at
                                                                                                      // least PAGE_SIZE rows, so a 7-row list never shows
                                                                                                      // it. Below that count, visibility is left
                                                                                                      // unchanged.
                                                                                                      if (m_listView.getFirstVisiblePosition() == 0)
                                                                                                      {
                                                                                                          m_img_top.setVisibility(
                                                                                                                  View.GONE);
                                                                                                      } else if (m_adapter
                                                                                                              .getCount() >= PAGE_SIZE)
                                                                                                          m_img_top.setVisibility(
                                                                                                                  View.VISIBLE);
                                                                                                  }
                                                                                              }
                                                                                          };

    /**
     * Starts a follow request with the author id and button. The long id is boxed to a Long, which
     * is what subscribelistener's preload casts it to.
     */
    private void execute_subscribe(long authoruserid, TextView tv_fllow)
    {
        task_subscribe = new ProviderConnector<SubscribeResult>(_context_, subscribelistener).execute(authoruserid,
                tv_fllow);
    }

    /**
     * Cancels the latest follow task with interruption, if one was started.
     */
    protected void destory_subscribe()
    {
        if (task_subscribe != null)
        {
            logger.debug("runing : " + (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_subscribe.cancel(true);
        }

    }

    /**
     * Starts an unfollow request, with the same argument order and boxing as execute_subscribe.
     */
    private void execute_cancelsubscribe(long authoruserid, TextView tv_fllow)
    {
        task_cancelsubscribe = new ProviderConnector<SubscribeResult>(_context_, cancelsuscribelistener).execute(
                authoruserid, tv_fllow);
    }

    /**
     * Cancels the latest unfollow task with interruption, if one was started.
     */
    protected void destory_cancelsubscribe()
    {
        if (task_cancelsubscribe != null)
        {
            logger.debug("runing : " + (task_cancelsubscribe.getStatus() == AsyncTask.Status.RUNNING));
            task_cancelsubscribe.cancel(true);
        }

    }

    /**
     * Opens the category picker for publishing. A common or third-party login is required, and any
     * other state shows the logon screen.
     */
    private void proc_to_pub()
    {
        if (mapp.isCommonLogin() || mapp.isThirdLogin())
        {
            Intent intent = new Intent(_context_, CReelShowCatsActivity.class);
            startActivity(intent);
        } else
        {
            UserLogonShow();
        }
    }

    /**
     * Applies a follow-state change delivered by an event to every row by that user, then notifies
     * the adapter once. An empty list is skipped without a notify.
     */
    public void onEventMainThread(RefreshSubscribeEvent event)
    {
        if (m_adapter.getCount() != 0)
        {
            for (int i = 0; i < m_adapter.getCount(); i++)
            {
                Resource resource = m_adapter.getItem(i);
                // Null rows are skipped. Every matching row takes the event's state, whether that
                // state is true or false.
                if (resource != null && resource.getAuthoruserid() == event.getUserid())
                {
                    resource.setIssubscribed(event.isSubscribestate());

                }
            }
            m_adapter.notifyDataSetChanged();
        }
    }
}
