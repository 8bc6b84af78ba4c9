/*
 * Shows a paged feed of one user's emotional-corner posts and lets a logged-in viewer like,
 * unlike, reply to, reply under and delete posts or comments. Each server call runs as a
 * ProviderConnector task. That task drives a Listener: preload unpacks the execute arguments,
 * loading sends the HTTP request, and render updates the UI. Every successful write ends by
 * fetching page 0 again as a refresh, so the list is rebuilt from the server instead of being
 * patched locally. The fields pageNum, listCount, comType, postid and parentcomid are shared
 * between the click handlers, the send path and render, and carry the paging position and the
 * current reply target.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.UploadImageFailedEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.EmotionalCorner;
import cn.selrilia.android.reslib.persist.LTagHandler;
import cn.selrilia.android.reslib.persist.Owner;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.EmotionalCornerResult;
import cn.selrilia.android.reslib.ui.result.ResourceCommentPubResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.MEditText;
import cn.selrilia.android.reslib.ui.view.MTextView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;
import cn.selrilia.android.widget.clistview.CListView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * find looks up the views that bind and rend use, so it must run before them. rend creates
 * madapter, and every fetch's render reads and fills it, so rend must run before post starts the
 * first load.
 */
public class CUserEmotionCornerActivity extends CBaseCommonActivity {

    private static final Logger logger = LoggerFactory.getLogger(CUserEmotionCornerActivity.class);

    /**
     * Loading and empty-state view; its reload button triggers the bt_reload case in
     * onClickListener.
     */
    private CMessageView ld_emotional;
    private TitleBar tb_emotional;
    private CListView lv_emotional;
    private ImageView iv_emotional_top;
    /**
     * Container for the comment input bar, shown while a reply is being written and hidden by
     * editMskVisable(false).
     */
    private LinearLayout ll_emotional_mask;
    private View vv_emotional_mask;
    private TextView tv_emotional_cancel;
    private TextView tv_emotional_send;
    private MEditText et_emotional_comt;
    /**
     * Adapter behind lv_emotional; its item count drives listCount, pageNum and the visibility of
     * the back-to-top button.
     */
    private ZuvAdapter<EmotionalCorner> madapter;
    private InputMethodManager imm;
    /**
     * _userid is the user whose posts are shown, read from the intent and 0 when absent. muserid
     * is a snapshot of the logged-in user's id, taken at each fetch and used to decide which
     * comments get a delete link.
     */
    private long _userid, muserid;
    /**
     * Zero-based page that the next load-more asks for; render recalculates it from the item count
     * after each successful, non-empty fetch.
     */
    private int pageNum = 0;
    private int pageSize = 5;
    /**
     * Number of items the adapter held after the last non-empty render; a refresh uses it to size
     * its single request.
     */
    private int listCount = 0;
    private int comType = 1;// 1-帖子的回复 2-回复的回复
    /**
     * Post targeted by the next comment; 0 means no target, and execute_sendComment then drops the
     * send.
     */
    private long postid = 0;//帖子id
    /**
     * Comment being answered when comType is 2; 0 makes execute_sendComment drop a type-2 send.
     */
    private long parentcomid = 0;//父评论id
    /**
     * Avatar size in pixels, set in rend and used by fiterOwner to request avatar URLs of that
     * size.
     */
    private int logowidth;


    @Override
    public void prev(Bundle savedInstanceState) {
        super.prev(savedInstanceState);
        setContentView(R.layout.activity_emotionalcorner);

        // Kept so editMskVisable can show and hide the soft keyboard.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void find() {
        ld_emotional = ((CMessageView) getView(R.id.loading));
        tb_emotional = (TitleBar) getView(R.id.title_bar);
        lv_emotional = (CListView) getView(R.id.lv_emotional);
        iv_emotional_top = (ImageView) getView(R.id.iv_emotional_top);
        ll_emotional_mask = (LinearLayout) getView(R.id.ll_emotional_mask);
        vv_emotional_mask = getView(R.id.vv_emotional_mask);
        tv_emotional_cancel = (TextView) getView(R.id.tv_emotional_cancel);
        tv_emotional_send = (TextView) getView(R.id.tv_emotional_send);
        et_emotional_comt = (MEditText) getView(R.id.et_emotional_comment);
    }

    @Override
    public void bind() {
        tb_emotional.setBtnLeftOnclickListener(onClickListener);
        tb_emotional.setBtnRightOnclickListener(onClickListener);
        iv_emotional_top.setOnClickListener(onClickListener);
        vv_emotional_mask.setOnClickListener(onClickListener);
        tv_emotional_cancel.setOnClickListener(onClickListener);
        tv_emotional_send.setOnClickListener(onClickListener);


        // The loading view's reload button and the title buttons share one click handler, which
        // switches on the view id.
        ld_emotional.setOnRefreshListener(onClickListener);
        lv_emotional.setOnRefreshListener(onRefreshListener);
        lv_emotional.setOnLoadListener(onLoadMoreListener);
        lv_emotional.setOnCustomScrollListener(onCustomScrollListener);
        // Watches window layout so the input bar closes when the keyboard is dismissed.
        addOnSoftKeyBoardVisibleListener(_container_);
    }

    @Override
    public void rend() {
        _userid = getIntent().getLongExtra("userid", 0);

        tb_emotional.setVisibility(View.VISIBLE, View.INVISIBLE);
        // The title reads as "my" corner only when the shown user id equals the logged-in user's
        // id.
        tb_emotional.setTitleText(_userid == mapp.getUserId_2() ? R.string.homepage_my_emotional : R.string.homepage_item_emotional);
        tb_emotional.setBtnLeftImage(R.mipmap.public_title_back);

        // Must be set before the adapter binds any row, because fiterOwner builds avatar URLs from
        // it.
        logowidth = getResources().getDimensionPixelSize(R.dimen.emotional_avatar_width_height);
        List<EmotionalCorner> mlist = new ArrayList<>();
        madapter = new ZuvAdapter<EmotionalCorner>(_context_, mlist, R.layout.item_emotionalcorner) {
            @Override
            public void convert(ZuvViewHolder zuvViewHolder, final EmotionalCorner emotionalCorner) {
                // When the post is anonymous, the author name, the avatar and the nickname links
                // in its comments do not open a home page.
                final boolean _anonymous = emotionalCorner.isAnonymous();
                // fiterOwner never returns null, so the getters below are safe to call even when
                // the post has no owner.
                final Owner owner = fiterOwner(emotionalCorner.getOwnuser());
                zuvViewHolder.setText(R.id.tv_emotional_authorname, owner.getNickname());
                CircleImageView imageView = (CircleImageView) zuvViewHolder.getView(R.id.ci_emotional_authoravatar);
                Glide.with(_container_)
                        .load(owner.getHeadfile())
                        .placeholder(R.mipmap.icon_logo_user_default)
                        .error(R.mipmap.icon_logo_user_default)
                        .dontAnimate()
                        .into(imageView);

                zuvViewHolder.setOnClickListener(R.id.tv_emotional_authorname, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //匿名跳转页面控制
                        if (!_anonymous) {
                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                            intent.putExtra("userid", owner.getUserid());
                            startActivity(intent);
                        }
                    }
                });
                zuvViewHolder.setOnClickListener(R.id.ci_emotional_authoravatar, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //匿名跳转页面控制
                        if (!_anonymous) {
                            Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                            intent.putExtra("userid", owner.getUserid());
                            startActivity(intent);
                        }
                    }
                });

                zuvViewHolder.setText(R.id.tv_emotional_content, emotionalCorner.getContent());
                zuvViewHolder.setVisible(R.id.tv_emotional_content, StringUtils.NotEmpty(emotionalCorner.getContent()));
                // A null picture list becomes an empty one, so the grid adapter always gets a list
                // and the grid is hidden when there are no images.
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> pictures = emotionalCorner.getPictures();
                if (pictures != null) images = pictures;
                ZuvAdapter<String> imageadapter = new ZuvAdapter<String>(_context_, images, R.layout.item_image) {
                    @Override
                    public void convert(ZuvViewHolder viewHolder, String s) {
                        if (StringUtils.NotEmpty(s)) {
                            // Thumbnails are requested at 150 by 150. An empty entry shows the
                            // default image instead of requesting a URL.
                            viewHolder.setImageResource(_container_, R.id.iv_image, mapp.getImageURL(s, 1, 150, 150), R.mipmap.icon_em_default, R.mipmap.icon_em_default);
                        } else {
                            viewHolder.setImageResource(_container_, R.id.iv_image, R.mipmap.icon_em_default);
                        }
                    }
                };
                zuvViewHolder.setGridViewAdapter(R.id.gv_emotional, imageadapter);
                zuvViewHolder.setVisible(R.id.gv_emotional, imageadapter.getCount() != 0);
                zuvViewHolder.setViewOnItemClickListener(R.id.gv_emotional, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The picture list is read again at click time and turned into full-size
                        // URLs, and the viewer opens at the tapped position.
                        ArrayList<String> pictures = emotionalCorner.getPictures();
                        if (pictures != null) {
                            int size = pictures.size();
                            String[] imgs = new String[size];
                            for (int i = 0; i < size; i++) {
                                imgs[i] = mapp.getImageURL(pictures.get(i));
                            }
                            Intent intent = new Intent(_context_, CImgsViewerActivity.class);
                            intent.putExtra("imgs", imgs);
                            intent.putExtra("index", position);
                            startActivity(intent);
                        }
                    }
                });
                zuvViewHolder.setText(R.id.tv_emotional_time, DateUtil.getElapsedTime(emotionalCorner.getCreatetime()));
                // The delete action appears only on posts the server marks as the viewer's own.
                zuvViewHolder.setVisible(R.id.tv_emotional_delete, emotionalCorner.ismine());
                zuvViewHolder.setOnClickListener(R.id.tv_emotional_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("删除帖子");
                        // Writes require a normal or third-party login. Otherwise the login prompt
                        // is shown and nothing is sent.
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
                            builder.setTitle(getString(R.string.emotional_delete_hint));
                            builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deleting goes through a confirmation dialog; on success, the
                                    // delete listener refreshes the list.
                                    execute_deletepost(emotionalCorner.getId());
                                }
                            });
                            builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        } else {
                            UserLogonShow();
                        }
                    }
                });

                // A positive myflowerid means the viewer already liked the post. It holds the id
                // of that like, which is what the unlike request deletes.
                zuvViewHolder.setImageResource(_container_, R.id.iv_emotional_praise, emotionalCorner.getMyflowerid() > 0 ? R.mipmap.icon_comment_like_selected : R.mipmap.icon_comment_like_default);
                // Counts go through getPCount, so 0 shows as blank and anything above 999 shows as
                // 999.
                zuvViewHolder.setText(R.id.tv_emotional_praisecount, getPCount(emotionalCorner.getFlowercnt()));
                zuvViewHolder.setOnClickListener(R.id.iv_emotional_praise, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("点赞");
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            // Tapping toggles the like: an existing like id is deleted, otherwise
                            // a like is added for the post id.
                            if (emotionalCorner.getMyflowerid() > 0) {
                                execute_deletepraise(emotionalCorner.getMyflowerid());
                            } else {
                                execute_addpraise(emotionalCorner.getId());
                            }
                        } else {
                            UserLogonShow();
                        }
                    }
                });

                zuvViewHolder.setOnClickListener(R.id.iv_emotional_reply, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.info("回复");
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            // Opens the input bar for a reply to the post itself.
                            // editMskVisable(true) does not touch the reply target, so setting
                            // comType and postid after it is safe.
                            editMskVisable(true);
                            comType = 1;
                            postid = emotionalCorner.getId();
                        } else {
                            UserLogonShow();
                        }
                    }
                });

                ArrayList<EmotionalCorner.PostComItem> comments = emotionalCorner.getComments();
                zuvViewHolder.setVisible(R.id.ll_emotional_comments, comments != null && comments.size() > 0);
                // Each comment is shown as one HTML string in an MTextView. Custom tags mark the
                // clickable spans: homepage, reply and delete.
                ZuvAdapter<EmotionalCorner.PostComItem> commentAdapter = new ZuvAdapter<EmotionalCorner.PostComItem>(_context_, comments, R.layout.item_emotionalcorner_comments) {
                    @Override
                    public void convert(ZuvViewHolder commentholder, final EmotionalCorner.PostComItem postComItem) {
                        // Both owners go through fiterOwner, so a missing reply-to user still
                        // yields an empty nickname and user id 0.
                        final Owner m_owner = fiterOwner(postComItem.getOwnuser());
                        final Owner r_owner = fiterOwner(postComItem.getReply2ownuser());
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("<a><homepage>")
                                .append(TextUtils.htmlEncode(m_owner.getNickname()))
                                .append("</homepage></a>");
                        // Only a type-2 comment, which answers another comment, gets the "reply
                        // <name>" segment. For example,
                        // "<a><homepage>X</homepage></a>&nbsp;&nbsp;reply&nbsp;&nbsp;<a><reply>Y</reply></a>
                        // : hi".
                        if (postComItem.getComtype() == 2) {
                            stringBuilder.append("&nbsp;&nbsp;")
                                    .append(getString(R.string._reply_))
                                    .append("&nbsp;&nbsp;")
                                    .append("<a><reply>")
                                    .append(TextUtils.htmlEncode(r_owner.getNickname()))
                                    .append("</reply></a>");
                        }
                        stringBuilder.append(" ")
                                .append(getString(R.string._colon_))
                                .append(" ")
                                .append(TextUtils.htmlEncode(postComItem.getContent()).replaceAll("\n", "<br>"));
                        // The delete link is added only when the comment's author matches muserid,
                        // which was captured when the last fetch started.
                        if (muserid == m_owner.getUserid()) {
                            stringBuilder.append("&nbsp;&nbsp;&nbsp;&nbsp;<a><delete>删除</delete></a> ");
                        }
                        MTextView tv_reply = (MTextView) commentholder.getView(R.id.tv_emotional_reply);
                        ArrayList<LTagHandler> tags = new ArrayList<>();
                        // Each tag handler styles its span with the given color and size resources
                        // and runs its callback on tap. homepage opens the commenter, reply opens
                        // the user being answered, and delete asks for confirmation.
                        tags.add(new LTagHandler("homepage", R.color.emotional_comment_nikename_textcolor, R.dimen.emotional_reply_textsize, new MTextView.OnLClickListener() {
                            @Override
                            public void setOnLClickListener() {
                                // Comment author links follow the enclosing post's anonymous flag,
                                // not a flag on the comment.
                                if (!_anonymous) {
                                    //匿名跳转页面控制
                                    Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                                    intent.putExtra("userid", m_owner.getUserid());
                                    startActivity(intent);
                                }
                            }
                        }));
                        tags.add(new LTagHandler("reply", R.color.emotional_comment_nikename_textcolor, R.dimen.emotional_reply_textsize, new MTextView.OnLClickListener() {
                            @Override
                            public void setOnLClickListener() {
                                if (!_anonymous) {
                                    //匿名跳转页面控制
                                    Intent intent = new Intent(_context_, CUserHomePageActivity.class);
                                    intent.putExtra("userid", r_owner.getUserid());
                                    startActivity(intent);
                                }
                            }
                        }));
                        tags.add(new LTagHandler("delete", R.color.resource_comment_delete_textcolor, R.dimen.emotional_time_textsize, new MTextView.OnLClickListener() {
                            @Override
                            public void setOnLClickListener() {
                                logger.info("删除回复");
                                if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
                                    builder.setTitle(getString(R.string.emotional_deletecomment_hint));
                                    builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            execute_deletecommnet(postComItem.getComid());
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    UserLogonShow();
                                }
                            }
                        }));
                        tv_reply.setMTextView(_context_, stringBuilder.toString(), tags);
                    }
                };
                zuvViewHolder.setListViewAdapter(R.id.lv_emotional_comments, commentAdapter);
                zuvViewHolder.setViewOnItemClickListener(R.id.lv_emotional_comments, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        logger.info("回复的回复");
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            // Tapping a comment row, outside its tagged spans, starts a reply to
                            // that comment. comType 2 together with both ids lets the server
                            // thread it under the parent comment.
                            Object object = parent.getItemAtPosition(position);
                            if (object != null) {
                                EmotionalCorner.PostComItem postComItem = (EmotionalCorner.PostComItem) object;
                                editMskVisable(true);
                                // The hint names the comment's author; editMskVisable(false)
                                // restores the default hint.
                                et_emotional_comt.setHint("回复 " + fiterOwner(postComItem.getOwnuser()).getNickname());

                                comType = 2;
                                postid = emotionalCorner.getId();
                                parentcomid = postComItem.getComid();
                            }
                        } else {
                            UserLogonShow();
                        }
                    }
                });
            }
        };
        lv_emotional.setAdapter(madapter);
    }

    /**
     * Turns a like count into display text. 0 gives an empty string so no number is shown, 1000
     * gives "999", and 42 gives "42".
     */
    private String getPCount(long count) {
        String scount = "";
        if (count != 0) {
            if (count > 999) scount = "999";
            else scount = String.valueOf(count);
        }
        return scount;
    }

    @Override
    public void post() {
        loadData();
    }

    @Override
    public void _destroy() {
        super._destroy();
        destory_getEmotionalCorner();
        destory_sendComment();
        destroy_deletepost();
        destroy_deletecomment();
        destroy_addpraise();
        destroy_deletepraise();
    }

    @Override
    public void cancel_loaddata() {
        super.cancel_loaddata();
        destory_getEmotionalCorner();
        destory_sendComment();
        destroy_deletepost();
        destroy_deletecomment();
        destroy_addpraise();
        destroy_deletepraise();
    }

    private void loadData() {
        // Starts from the current pageNum as a refresh. Since listCount is 0 at first, the request
        // size is a single page.
        execute_getEmotionalCorner(_userid, pageNum, true);
    }

//-------------------------------------------刷新控制、界面控制------------------------------------------------------------

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated taps on the same view within the fast-double-click window are ignored,
            // which avoids duplicate reloads and sends.
            if (!PlayerTimeUtils.isFastDoubleClick(v)) {
                switch (v.getId()) {
                    case R.id.bt_reload:
                        // Reloads page 0 as a refresh. pageNum is not reset here, but render
                        // recalculates it once results arrive.
                        execute_getEmotionalCorner(_userid, 0, true);
                        break;
                    case R.id.title_left_btn:
                        finish();
                        break;
                    case R.id.iv_emotional_top: {
                        // The flag always ends up false after these two calls, so the list is left
                        // stacking from the top and the back-to-top button is hidden.
                        if (!lv_emotional.isStackFromBottom()) {
                            lv_emotional.setStackFromBottom(true);
                        }
                        lv_emotional.setStackFromBottom(false);
                        iv_emotional_top.setVisibility(View.GONE);
                    }
                    break;
                    case R.id.vv_emotional_mask:
                    case R.id.tv_emotional_cancel: {
                        // Tapping the dimmed area or cancel closes the input bar and also clears
                        // the reply target.
                        editMskVisable(false);
                    }
                    break;
                    case R.id.tv_emotional_send:
                        if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
                            sendComment();
                        } else {
                            UserLogonShow();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Trimmed content is required, so whitespace-only text gets a toast. The send button is
     * disabled until sendlistener's render or editMskVisable enables it again, which blocks a
     * second send while one is in flight.
     */
    private void sendComment() {
        String content = et_emotional_comt.getText().toString().trim();
        if (StringUtils.IsEmpty(content)) {
            toast("评论内容不能为空");
        } else {
            tv_emotional_send.setEnabled(false);
            // Sends with whatever target the last reply tap stored. If execute_sendComment drops
            // the request because a required id is 0, no render runs, and the button stays
            // disabled until editMskVisable runs.
            execute_sendComment(comType, postid, parentcomid, content);
        }
    }

    /**
     * Opens or closes the comment input bar. Both paths enable the send button. Closing also
     * restores the default hint, hides the keyboard and resets comType, postid and parentcomid, so
     * a later send without a fresh reply tap has no target.
     */
    private void editMskVisable(boolean isshow) {
        tv_emotional_send.setEnabled(true);
        if (isshow) {
            ll_emotional_mask.setVisibility(View.VISIBLE);
            et_emotional_comt.setFocusable(true);
            et_emotional_comt.et_requestFocus();
            // toggleSoftInput with flag 0 shows the keyboard when it is hidden, after the field
            // has taken focus.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            ll_emotional_mask.setVisibility(View.GONE);
            et_emotional_comt.setHint(getString(R.string.resource_edit_hint));
            et_emotional_comt.clearFocus();
            imm.hideSoftInputFromWindow(et_emotional_comt.getWindowToken(), 0);
            comType = 1;
            postid = 0;
            parentcomid = 0;
        }
    }

    private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
        // Pull-to-refresh re-enables load-more and restarts from page 0; render may disable
        // load-more again if the reply is short.
        public void onRefresh() {
            lv_emotional.setCanLoadMore(true);
            pageNum = 0;
            execute_getEmotionalCorner(_userid, pageNum, true);
        }
    };

    private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
        public void onLoadMore() {
            // Asks for the page that render last computed. It appends rather than replaces,
            // because refresh is false.
            execute_getEmotionalCorner(_userid, pageNum, false);
        }
    };

    private CListView.OnCustomScrollListener onCustomScrollListener = new CListView.OnCustomScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView pView, int pScrollState) {
            // The back-to-top button is hidden at the top of the list. Elsewhere it is shown only
            // once the adapter holds at least one full page (5 items).
            if (lv_emotional.getFirstVisiblePosition() == 0) {
                iv_emotional_top.setVisibility(View.GONE);
            } else {
                if (madapter.getCount() >= pageSize) {
                    iv_emotional_top.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Builds a fresh Owner with no null fields. A null input gives user id 0 with empty strings. A
     * present owner keeps its id, its nickname becomes empty if blank, and its head file becomes a
     * sized image URL or an empty string. The input object is never modified.
     */
    private Owner fiterOwner(Owner owner) {
        Owner m_owner = new Owner();
        long userid = 0;
        String headfile = "", nikename = "";
        if (owner!=null) {
            userid = owner.getUserid();
            headfile = owner.getHeadfile();
            nikename = owner.getNickname();
            if (StringUtils.NotEmpty(headfile))
                headfile = mapp.getImageURL(headfile, 1, logowidth, logowidth);
            else headfile = "";
            if (StringUtils.IsEmpty(nikename)) nikename = "";
        }
        m_owner.setUserid(userid);
        m_owner.setHeadfile(headfile);
        m_owner.setNickname(nikename);
        return m_owner;
    }

//-------------------------------------------post api------------------------------------------------------------
    AsyncTask<Object, Void, EmotionalCornerResult> task_getEmotionalCorner;
    AsyncTask<Object, Void, ResourceCommentPubResult> task_sendComment;
    private AsyncTask<Object, Void, Result> task_deletepost;
    private AsyncTask<Object, Void, Result> task_deletecomment;
    private AsyncTask<Object, Void, Result> task_addpraise;
    private AsyncTask<Object, Void, Result> task_deletepraise;
    //获得某个用户发布的帖子
    private Listener<EmotionalCornerResult> listener = new Listener<EmotionalCornerResult>() {
        private long userid;
        private int pagenum;
        private boolean refresh;

        @Override
        public void preload(Object... params) throws ZuvException {
            logger.trace("preload");
            // Exactly three arguments are required, in the order execute_getEmotionalCorner passes
            // them.
            if (params == null || params.length != 3) {
                throw new ZuvException("参数错误.", 101);
            }
            // The casts unbox the Long, Integer and Boolean that autoboxing produced in
            // execute(_userid, pagenum, refresh). Passing an int for the user id would throw
            // ClassCastException here.
            userid = (long) params[0];
            pagenum = (int) params[1];
            refresh = (boolean) params[2];
        }

        @Override
        public EmotionalCornerResult loading() throws ZuvException {
            logger.trace("loading");
            String _url;
            // The logged-in user's own posts come from mypost without a userid parameter. Any
            // other user, including id 0, goes to userpost, and userid is sent only when it is
            // non-zero.
            if (userid != 0 && userid == mapp.getUserId_2()) {
                _url = mapp.getApisURL("/emotionzone/mypost");
            } else {
                _url = mapp.getApisURL("/emotionzone/userpost");
            }
            Map<String, Object> _params = new TreeMap<>();
            if (userid != 0 && userid != mapp.getUserId_2()){
                _params.put("userid", userid);
            }
            // Page numbers are zero-based. A refresh always sends the pagenum it was given,
            // normally 0.
            _params.put("pagenum", pagenum);
            // A refresh asks page 0 with a size of at least listCount, rounded up to whole pages, so
            // one request reloads everything already shown and the next page starts where it ends.
            // For example, 12 items on screen with pageSize 5 request pagesize 15, while a
            // load-more always requests 5.
            _params.put("pagesize", refresh ? (listCount > pageSize ? (listCount + pageSize - 1) / pageSize * pageSize : pageSize) : pageSize);
            ProviderCaller<EmotionalCornerResult> caller = mapp.getCaller();
            // Runs as the task's background step, and its return value becomes render's result.
            return caller.get(_url, _params, EmotionalCornerResult.class);
        }

        @Override
        public void render(EmotionalCornerResult result) {
            logger.trace("render");
            // Hides the loading view as soon as rows already exist, even if the result below turns
            // out to be an error.
            if (madapter.getCount() > 0) {
                hide();
            }
            // Completes whichever list indicator started this fetch: the pull header for a
            // refresh, or the load-more footer otherwise.
            if (refresh) {
                lv_emotional.onRefreshComplete();
            } else {
                lv_emotional.onLoadMoreComplete();
            }
            if (result != null) {
                // An invalid token logs the user out without showing the feed. A null result shows
                // nothing beyond the completed indicators.
                if (this.isTokenInvalid(result)) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        // An empty first page shows an empty-state message, with text that depends
                        // on whether the feed is the viewer's own. An empty later page changes
                        // nothing, and the adapter keeps its rows.
                        if (result.getData() == null || result.getData().getItems().size() == 0) {
                            if (pagenum == 0) {
                                message(getString(userid == mapp.getUserId_2() ?
                                        R.string.emotional_my_nodata : R.string.emotional_nodata), R.mipmap.icon_emptyview_null);
                            }
                        } else {
                            ArrayList<EmotionalCorner> mList = result.getData().getItems();
                            if (refresh) {
                                // A refresh replaces all rows, while a load-more appends, so the
                                // adapter always holds pages 0 through pageNum-1 in order.
                                madapter.replaceAll(mList);
                                madapter.notifyDataSetChanged();
                            } else {
                                madapter.addAll(mList);
                                madapter.notifyDataSetChanged();
                            }
                            listCount = madapter.getCount();
                            //根据加载更多数据的条数判断是否有下一页
                            pageNum = (listCount % pageSize == 0) ? listCount / pageSize : listCount / pageSize + 1;
                            // A reply with fewer than 5 items marks the end of the list and turns
                            // load-more off. A refresh that returns its full rounded-up size keeps
                            // it on.
                            lv_emotional.setCanLoadMore(mList.size() >= pageSize);
                            if (madapter.getCount() > 0) {
                                hide();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Refresh flag of the most recently started fetch. It tells the next call whether a superseded
     * fetch left a load-more footer open.
     */
    private boolean taskRefresh;

    private void execute_getEmotionalCorner(long _userid, int pagenum, boolean refresh) {
        // Captured before the request, so comment delete links in this render reflect the
        // logged-in user at fetch time.
        muserid = mapp.getUserId_2();
        listener.setMessageView(ld_emotional);
        // Each call cancels the previous fetch, starts a new task and replaces the stored
        // reference. Only the latest fetch can be cancelled by destory_getEmotionalCorner.
        // A cancelled load-more never renders, so its footer is completed here.
        if (task_getEmotionalCorner != null && task_getEmotionalCorner.getStatus() != AsyncTask.Status.FINISHED) {
            destory_getEmotionalCorner();
            if (!taskRefresh)
                lv_emotional.onLoadMoreComplete();
        }
        taskRefresh = refresh;
        task_getEmotionalCorner = new ProviderConnector<EmotionalCornerResult>(_context_, listener)
                .execute(_userid, pagenum, refresh);
    }
    /**
     * cancel(true) interrupts a running task and does nothing for a finished one; the log line
     * only reports whether the task was running.
     */
    protected void destory_getEmotionalCorner() {
        if (task_getEmotionalCorner != null) {
            logger.debug("runing : " +
                    (task_getEmotionalCorner.getStatus() == AsyncTask.Status.RUNNING));
            task_getEmotionalCorner.cancel(true);
        }
    }

    //评论、回复
    private Listener<ResourceCommentPubResult> sendlistener = new Listener<ResourceCommentPubResult>() {
        private int _comtype;
        private long _postid;
        private long _parentcomid;
        private String _content;

        @Override
        public void preload(Object... params) throws ZuvException {
            logger.info("preload");
            // Arguments must be (int comType, long postid, long parentcomid, String content),
            // matching the execute call in execute_sendComment.
            if (params == null || params.length != 4) {
                throw new ZuvException("参数错误.", 101);
            }
            _comtype = (int) params[0];
            _postid = (long) params[1];
            _parentcomid = (long) params[2];
            _content = (String) params[3];
        }

        @Override
        public ResourceCommentPubResult loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/comment");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("comtype", _comtype);
            _params.put("postid", _postid);
            // parentcomid is sent only for a type-2 reply. A type-1 comment on a post omits it.
            if (_comtype == 2) _params.put("parentcomid", _parentcomid);
            _params.put("content", _content);
            ProviderCaller<ResourceCommentPubResult> caller = mapp.getCaller();
            return caller.post_json(_url, _params, ResourceCommentPubResult.class);
        }

        @Override
        public void render(ResourceCommentPubResult result) {
            // Re-enables sending whatever the outcome, including a null result.
            tv_emotional_send.setEnabled(true);
            if (result != null) {
                // Logout runs only when the token is invalid and UserLogonShow returns true.
                // Because && short-circuits, UserLogonShow is not called for a valid token.
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        // Falls back to a generic failure toast when the server gives no
                        // description.
                        if (StringUtils.NotEmpty(result.getDescription())) {
                            toast(result.getDescription());
                        } else {
                            toast("回复 失败");
                        }
                    } else {
                        toast("已回复");
                        // On success, the input is cleared, the bar is closed (which resets the
                        // reply target), and the feed refetches page 0 so the new comment appears.
                        et_emotional_comt.setText("");
                        editMskVisable(false);
                        execute_getEmotionalCorner(_userid, 0, true);
                    }
                }
            }
        }
    };
    /**
     * A type-1 send needs a post id, and a type-2 send needs a parent comment id. Any other
     * combination is started as given.
     */
    protected void execute_sendComment(int comtype, long postid, long parentcomid, String cotent) {
        if ((comtype == 1 && postid == 0) || (comtype == 2 && parentcomid == 0)) {
            return;
        }
        task_sendComment = new ProviderConnector<ResourceCommentPubResult>(_context_, sendlistener)
                .execute(comtype, postid, parentcomid, cotent);
    }
    protected void destory_sendComment() {
        if (task_sendComment != null) {
            logger.debug("runing : " +
                    (task_sendComment.getStatus() == AsyncTask.Status.RUNNING));
            task_sendComment.cancel(true);
        }
    }

    //删除帖子
    private Listener<Result> lstn_deletepost = new Listener<Result>() {
        private long _postid;

        @Override
        public void preload(Object... params) throws ZuvException {
            // Exactly one long argument, the post id, is required.
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            _postid = (long) params[0];
        }
        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/" + _postid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }
        @Override
        public void render(Result result) {
            if (result != null) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        // A successful delete refetches page 0 as a refresh, sized to cover every
                        // row already shown, so the deleted post drops out.
                        execute_getEmotionalCorner(_userid, 0, true);
                    }
                }
            }
        }
    };
    protected void execute_deletepost(long postid) {
        task_deletepost = new ProviderConnector<Result>(_context_, lstn_deletepost)
                .execute(postid);
    }
    protected void destroy_deletepost() {
        if (task_deletepost != null) {
            logger.debug("runing : " +
                    (task_deletepost.getStatus() == AsyncTask.Status.RUNNING));
            task_deletepost.cancel(true);
        }
    }
    //删除回复
    private Listener<Result> lstn_deletecomment = new Listener<Result>() {
        private long _comid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            _comid = (long) params[0];
        }
        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/comment/" + _comid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }
        @Override
        public void render(Result result) {
            if (result != null) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        execute_getEmotionalCorner(_userid, 0, true);
                    }
                }
            }
        }
    };
    protected void execute_deletecommnet(long comid) {
        task_deletecomment = new ProviderConnector<Result>(_context_, lstn_deletecomment)
                .execute(comid);
    }
    protected void destroy_deletecomment() {
        if (task_deletecomment != null) {
            logger.debug("runing : " +
                    (task_deletecomment.getStatus() == AsyncTask.Status.RUNNING));
            task_deletecomment.cancel(true);
        }
    }
    //点赞
    private Listener<Result> lstn_addpraise = new Listener<Result>() {
        private long _postid;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            _postid = (long) params[0];
        }
        @Override
        public Result loading() throws ZuvException {
            String _url = mapp.getApisURL("/emotionzone/post/flower");
            Map<String, Object> _params = new TreeMap<>();
            _params.put("postid", _postid);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.post_json(_url, _params, Result.class);
        }
        @Override
        public void render(Result result) {
            if (result != null) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        // The refresh brings back the new like's id in myflowerid, which a later
                        // tap needs in order to unlike.
                        execute_getEmotionalCorner(_userid, 0, true);
                    }
                }
            }
        }
    };
    protected void execute_addpraise(long postid) {
        task_addpraise = new ProviderConnector<Result>(_context_, lstn_addpraise)
                .execute(postid);
    }
    protected void destroy_addpraise() {
        if (task_addpraise != null) {
            logger.debug("runing : " +
                    (task_addpraise.getStatus() == AsyncTask.Status.RUNNING));
            task_addpraise.cancel(true);
        }
    }
    //删除点赞
    private Listener<Result> lstn_deletepraise = new Listener<Result>() {
        private long _praise;

        @Override
        public void preload(Object... params) throws ZuvException {
            if (params == null || params.length != 1) {
                throw new ZuvException("参数错误.", 101);
            }
            _praise = (long) params[0];
        }
        @Override
        public Result loading() throws ZuvException {
            // The like id, not the post id, goes into the path.
            String _url = mapp.getApisURL("/emotionzone/post/flower/" + _praise);
            ProviderCaller<Result> caller = mapp.getCaller();
            return caller.delete(_url, null, Result.class);
        }
        @Override
        public void render(Result result) {
            if (result != null) {
                if (this.isTokenInvalid(result) && UserLogonShow()) {
                    _execute_logout();
                } else {
                    if (!result.isSuccess()) {
                        toast(result.getDescription());
                    } else {
                        execute_getEmotionalCorner(_userid, 0, true);
                    }
                }
            }
        }
    };
    protected void execute_deletepraise(long praiseid) {
        task_deletepraise = new ProviderConnector<Result>(_context_, lstn_deletepraise)
                .execute(praiseid);
    }
    protected void destroy_deletepraise() {
        if (task_deletepraise != null) {
            logger.debug("runing : " +
                    (task_deletepraise.getStatus() == AsyncTask.Status.RUNNING));
            task_deletepraise.cancel(true);
        }
    }

//----------------------------------------------------------------------------------

    @Override
    public void onEventMainThread(UserLogonedEvent event) {
        logger.info("user logon");
        pageNum = 0;
        listCount = 0;
        execute_getEmotionalCorner(_userid, pageNum, true);
    }

    @Override
    public void onEventMainThread(UserLogoffedEvent event) {
        // Logging out resets paging the same way and refetches page 0.
        logger.info("user logout");
        pageNum = 0;
        listCount = 0;
        execute_getEmotionalCorner(_userid, pageNum, true);
    }

    public void onEventMainThread(UploadImageFailedEvent event) {
        // Shows the failure text carried by the event; a null event is ignored.
        if (event != null) toast(event.getDescription());
    }

    /**
     * Keyboard visibility seen at the previous layout pass; it starts false.
     */
    boolean sLastVisiable;
    private void addOnSoftKeyBoardVisibleListener(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        // Runs on every layout pass of the window, so the work is limited to one rectangle and one
        // ratio check.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHight = rect.bottom - rect.top;
                int hight = decorView.getHeight();
                // The keyboard counts as shown when the visible frame is under 80% of the decor
                // height. For example, 1100 out of 1920 gives about 0.57, which counts as shown.
                boolean visible = ((double) displayHight / hight < 0.8);//键盘出现
                // Only a change from shown to hidden closes the input bar. A bar opened without
                // the keyboard appearing stays open.
                if (visible != sLastVisiable && !visible) {
                    //键盘隐藏
                    editMskVisable(false);
                }
                sLastVisiable = visible;
            }
        });
    }

}
