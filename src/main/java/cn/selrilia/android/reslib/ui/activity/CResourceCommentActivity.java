/*
 * Shows the paginated comments of one resource, whose id comes from the "res_id" intent extra. A
 * logged-in user can post a comment, reply to a comment or reply, like or un-like a comment, and
 * delete their own entries. Network work runs in ProviderConnector tasks driven by three Listener
 * objects. Each listener reads its parameters in preload, calls the API in loading and updates the
 * UI in render. Every successful post or delete ends by reloading page 0 through
 * execute_getComments. The fields comType and parentcomid hold the current reply target, pageNum
 * and listCount track how much of the list is loaded, and isloaddata keeps list loads from
 * overlapping.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.ui.adapter.ZuvAdapter;
import cc.zuv.android.ui.adapter.ZuvViewHolder;
import cc.zuv.lang.StringUtils;

import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshCommentcountEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.LTagHandler;
import cn.selrilia.android.reslib.persist.Owner;
import cn.selrilia.android.reslib.persist.SubComItem;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.ResourceCommentPubResult;
import cn.selrilia.android.reslib.ui.result.ResourceCommentResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.MEditText;
import cn.selrilia.android.reslib.ui.view.MTextView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;
import cn.selrilia.android.widget.clistview.CListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源评论
 */
public class CResourceCommentActivity extends CBaseCommonActivity {
	private static final Logger logger = LoggerFactory.getLogger(CResourceCommentActivity.class);
	private TitleBar tb_comment;
	private CMessageView ld_comment;// 加载对话框
	private CListView lv_comment;// 评论 列表
	/**
	 * Starts as the adapter's backing list. After each successful load it is reassigned to only
	 * the page just received, and that page's size decides whether load-more stays enabled.
	 */
	private List<ResourceCommentResult.CommItem> mList;// 列表数据
	private ZuvAdapter<ResourceCommentResult.CommItem> madapter;// 评论 适配器
	private MEditText et_comment;// 输入框
	/**
	 * Acts as a proxy field: when it gains focus, onFocusChangeListener opens the input mask with
	 * the real editor et_comment.
	 */
	private EditText et_comment_logined;// 登入点击编辑框使输入遮挡层显示的中转 编辑框
	private TextView tv_comment_send;// 发送 评论
	private TextView tv_comment_cancel;// 取消评论 按钮
	private TextView tv_comment_nologon;// 没有登录时 弹出登录界面的 按钮
	private LinearLayout ll_comment_editin;// 输入界面布局
	private LinearLayout ll_comment_logoned;// 输入登陆 布局
	private LinearLayout ll_comment_nologon;// 输入未登录布局
	private LinearLayout ll_comment_mask;// 输入遮挡层布局
	private View vv_comment_mask;// 输入遮挡层
	/**
	 * Read again from mapp.getUserId_2() at the start of every list load. It is compared with
	 * owner ids to show delete controls and to label one's own nicknameless entries as "我".
	 */
	private long m_userid;// 本人用户id
	private long resid = 0;// 资源ID
	/**
	 * Number of pages the adapter holds, recomputed after each successful load. It is passed as
	 * the page index of the next load-more.
	 */
	private int pageNum = 0;// 当前页数目
	private int pageSize = 10;// 当前页大小
	/**
	 * Set to 2 by onListItemClick when a reply target is chosen. It goes back to 1 whenever the
	 * input panel closes or a post succeeds.
	 */
	private int comType = 1;// 评论类型 1 资源回复 2 评论回复
	/**
	 * Id of the comment being replied to. It is 0 for a top-level comment, and execute_sendComment
	 * refuses a type-2 post with 0.
	 */
	private long parentcomid = 0;// 回复的的评论Id
	/**
	 * Adapter row count after the last successful load. A refresh uses it to widen the page size
	 * so the rows already shown are fetched again in one request.
	 */
	private int listCount = 0;// 评论列表元素 个数
	private int logowidth;// 用户头像 大小
	private InputMethodManager imm;// 软键盘管理类
	private AsyncTask<Object, Void, Result> task_delete;// 删除评论 task
	/**
	 * True from the start of a list request until its render runs or it is cancelled.
	 */
	private boolean isloaddata = false;// 是否正在加载数据
	AsyncTask<Object, Void, ResourceCommentResult> task_getComments;// 查询评论列表 task
	AsyncTask<Object, Void, ResourceCommentPubResult> task_sendComment;// 发布评论 task
	
	/**
	 * Keyboard visibility from the previous layout pass. Only a change from shown to hidden closes
	 * the input panel.
	 */
	boolean sLastVisiable = false;
	
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_resource_comment);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void find() {
		tb_comment = (TitleBar) getView(R.id.title_bar);
		ld_comment = (CMessageView) getView(R.id.loading);
		lv_comment = (CListView) getView(R.id.lv_comment);
		et_comment_logined = (EditText) getView(R.id.et_comment_logined);
		tv_comment_send = (TextView) getView(R.id.tv_comment_send);
		et_comment = (MEditText) getView(R.id.et_comment);
		tv_comment_cancel = (TextView) getView(R.id.tv_comment_cancel);
		tv_comment_nologon = (TextView) getView(R.id.tv_comment_nologon);
		ll_comment_logoned = (LinearLayout) getView(R.id.ll_comment_logoned);
		ll_comment_nologon = (LinearLayout) getView(R.id.ll_comment_nologon);
		ll_comment_mask = (LinearLayout) getView(R.id.ll_comment_mask);
		vv_comment_mask = getView(R.id.vv_comment_mask);
		ll_comment_editin = (LinearLayout) getView(R.id.ll_comment_editin);
	}

	/**
	 * 初始化事件绑定
	 */
	@Override
	public void bind() {
		tb_comment.setBtnLeftOnclickListener(onClickListener);
		ld_comment.setOnRefreshListener(onClickListener);
		lv_comment.setOnRefreshListener(onRefreshListener);
		lv_comment.setOnLoadListener(onLoadMoreListener);
		lv_comment.setOnItemClickListener(onItemClickListener);
		tv_comment_send.setOnClickListener(onClickListener);
		tv_comment_cancel.setOnClickListener(onClickListener);
		tv_comment_nologon.setOnClickListener(onClickListener);
		vv_comment_mask.setOnClickListener(onClickListener);
		et_comment.addTextChangedListener(new CTextWatcher());
		et_comment_logined.setOnFocusChangeListener(onFocusChangeListener);
		// Watches global layout changes on the window's decor view to detect the keyboard closing.
		addOnSoftKeyBoardVisibleListener(_container_);//添加对监听键盘弹出事件
	}

	/**
	 * 初始化 数据处理
	 */
	@Override
	public void rend() {
		tb_comment.setVisibility(View.VISIBLE, View.GONE);
		tb_comment.setTitleText(getString(R.string.resource_comment));
		tb_comment.setBtnLeftImage(R.mipmap.public_title_back);
		// Defaults to 0 when the extra is missing. sendComment then refuses to post and shows
		// "资源不存在".
		resid = getIntent().getLongExtra("res_id", 0);
		// Square avatar size in pixels, passed to mapp.getImageURL in fiterOwner.
		logowidth = getResources().getDimensionPixelSize(R.dimen.resource_comment_list_item_img_width_height);
		// 登陆-未登录状态
		if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
			ll_comment_logoned.setVisibility(View.VISIBLE);
			ll_comment_nologon.setVisibility(View.GONE);
		} else {
			ll_comment_nologon.setVisibility(View.VISIBLE);
			ll_comment_logoned.setVisibility(View.GONE);
		}
		mList = new ArrayList<ResourceCommentResult.CommItem>();
		// Binds one top-level comment per row. Avatar and nickname open the author's home page,
		// and the praise icon toggles a like. Delete is shown only for the current user's
		// comments, and a nested list shows the replies.
		madapter = new ZuvAdapter<ResourceCommentResult.CommItem>(_context_, mList, R.layout.item_resource_comment) {
			@Override
			public void convert(ZuvViewHolder zuvViewHolder, final ResourceCommentResult.CommItem item) {
				// fiterOwner never returns null, so a comment without an owner still binds, with
				// user id 0 and an empty nickname.
				final Owner owner = fiterOwner(item.getOwnuser());
				if (StringUtils.NotEmpty(owner.getHeadfile())) {
					zuvViewHolder.setImageResource(_container_, R.id.ci_comment_avatar, owner.getHeadfile(), R.mipmap.ic_logo_user);
				} else {
					zuvViewHolder.setImageResource(_container_, R.id.ci_comment_avatar, R.mipmap.ic_logo_user);
				}
				zuvViewHolder.setText(R.id.tv_comment_from, owner.getNickname());
				zuvViewHolder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(item.getCreatetime()));
				// A positive myflowerid means the current user has liked this comment. It is also
				// the id of the like record that is deleted to un-like.
				zuvViewHolder.setImageResource(_container_, R.id.iv_comment_praise, item.getMyflowerid() > 0 ? R.mipmap.icon_comment_like_selected : R.mipmap.icon_comment_like_default);
				// getPCount hides a zero count and caps large ones, for example 1500 is shown as
				// "999".
				zuvViewHolder.setText(R.id.tv_comment_praisecount, getPCount(item.getFlowercnt()));
				zuvViewHolder.setVisible(R.id.tv_comment_delete, m_userid == owner.getUserid());
				zuvViewHolder.setText(R.id.tv_comment_content, item.getContent());
				zuvViewHolder.setOnClickListener(R.id.ci_comment_avatar, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", owner.getUserid());
						startActivity(intent);
					}
				});
				zuvViewHolder.setOnClickListener(R.id.tv_comment_from, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", owner.getUserid());
						startActivity(intent);
					}
				});
				zuvViewHolder.setOnClickListener(R.id.tv_comment_delete, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
							builder.setTitle(getString(R.string.emotional_deletecomment_hint));
							builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Deleting a comment goes to the same endpoint as deleting a
									// reply or a like. The list reloads only if the server reports
									// success.
									execute_delete(item.getComid());
								}
							});
							builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
								}
							});
							builder.create().show();
						} else {
							UserLogonShow();
						}
					}
				});
				zuvViewHolder.setOnClickListener(R.id.iv_comment_praise, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
							if (item.getMyflowerid() > 0) {// 已赞-取消
								// Un-liking deletes the like record by its own id, not the
								// comment's id.
								execute_delete(item.getMyflowerid());
							} else {// 未赞-点赞
								// A like is published as a type-2 comment whose parent is this
								// comment, with empty content and isflower true. Because
								// parentcomid is nonzero it passes execute_sendComment's checks.
								execute_sendComment(2, resid, item.getComid(), "", true);
							}
						} else {
							UserLogonShow();
						}
					}
				});
				// Replies may be null or empty. The nested list is then hidden, but an adapter is
				// still built with that list.
				final List<SubComItem> m_mlist = item.getSubcoms();
				zuvViewHolder.setVisible(R.id.lv_comment_reply, m_mlist != null && m_mlist.size() > 0);
				ZuvAdapter<SubComItem> m_madapter = new ZuvAdapter<SubComItem>(_context_, m_mlist, R.layout.item_resource_comment_reply) {
					@Override
					public void convert(ZuvViewHolder mzuvViewHolder, final SubComItem subComItem) {
						final Owner m_owner = fiterOwner(subComItem.getOwnuser());
						final Owner r_owner = fiterOwner(subComItem.getReply2ownuser());
						// Builds markup for MTextView: replier, "reply", reply target, colon,
						// content and elapsed time, joined by &nbsp; spacers. Custom tags mark the
						// spans that the LTagHandler list styles and makes clickable. Newlines in
						// the content become <br> after encoding, so line breaks survive while
						// user text cannot add tags.
						StringBuffer stringBuffer = new StringBuffer();
						// 用户输入的文本转义后再拼入标签
						stringBuffer.append("<a><homepage>").append(TextUtils.htmlEncode(m_owner.getNickname())).append("</homepage></a>").//
								append("&nbsp;&nbsp;").append(getString(R.string._reply_)).append("&nbsp;&nbsp;").//
								append("<reply>").append(TextUtils.htmlEncode(r_owner.getNickname())).append("</reply>").append("&nbsp;&nbsp;").//
								append(getString(R.string._colon_)).append("&nbsp;&nbsp;").//
								append(TextUtils.htmlEncode(subComItem.getContent()).replaceAll("\n", "<br>")).//
								append("&nbsp;&nbsp;&nbsp;&nbsp;<time>").append(DateUtil.getElapsedTime(subComItem.getCreatetime())).append("</time>");
						// A delete link is appended only to the current user's own replies.
						if (m_userid == m_owner.getUserid()) {
							stringBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;<a><delete>删除</delete></a> ");
						}
						MTextView tv_reply = (MTextView) mzuvViewHolder.getView(R.id.tv_reply);
						// Each handler ties one tag name to a color, a text size and an optional
						// click callback. The time span has no callback.
						ArrayList<LTagHandler> tags = new ArrayList<LTagHandler>();
						tags.add(new LTagHandler("time", R.color.gray_c, R.dimen.resource_comment_replytime_textsize, null));
						tags.add(new LTagHandler("homepage", R.color.emotional_comment_nikename_textcolor, R.dimen.resource_comment_replycontent_textsize, new MTextView.OnLClickListener() {
							@Override
							public void setOnLClickListener() {
								Intent intent = new Intent(_context_, CUserHomePageActivity.class);
								intent.putExtra("userid", m_owner.getUserid());
								startActivity(intent);
							}
						}));
						tags.add(new LTagHandler("reply", R.color.emotional_comment_nikename_textcolor, R.dimen.resource_comment_replycontent_textsize, new MTextView.OnLClickListener() {
							@Override
							public void setOnLClickListener() {
								Intent intent = new Intent(_context_, CUserHomePageActivity.class);
								intent.putExtra("userid", r_owner.getUserid());
								startActivity(intent);
							}
						}));
						tags.add(new LTagHandler("delete", R.color.resource_comment_delete_textcolor, R.dimen.resource_comment_replytime_textsize, new MTextView.OnLClickListener() {
							@Override
							public void setOnLClickListener() {
								logger.info("删除回复");
								if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
									AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
									builder.setTitle(getString(R.string.emotional_deletecomment_hint));
									builder.setPositiveButton(getString(R.string._delete_), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											execute_delete(subComItem.getComid());
										}
									});
									builder.setNegativeButton(getString(R.string._cancel_), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
										}
									});
									builder.create().show();
								} else {
									UserLogonShow();
								}
							}
						}));
						// Renders the markup with the tag handlers. Tapping the homepage or reply
						// span opens that user's home page.
						tv_reply.setMTextView(_context_, stringBuffer.toString(), tags);
					}

				};
				zuvViewHolder.setListViewAdapter(R.id.lv_comment_reply, m_madapter);
				// Tapping a reply row sets that reply as the target of the next post. A logged-out
				// user is sent to login.
				zuvViewHolder.setViewOnItemClickListener(R.id.lv_comment_reply, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
							Object object = parent.getItemAtPosition(position);
							if (object != null) {
								SubComItem subComItem = (SubComItem) object;
								onListItemClick(subComItem.getComid(), fiterOwner(subComItem.getOwnuser()).getNickname());
							}
						} else {
							UserLogonShow();
						}
					}
				});
			}
		};
		lv_comment.setAdapter(madapter);
	}

	/**
	 * 过滤 用户信息 实体
	 * 
	 * @param owner
	 *            用户信息 实体
	 * @return 用户信息 实体
	 */
	private Owner fiterOwner(Owner owner) {
		Owner m_owner = new Owner();
		long userid = 0;
		String headfile = "";
		String nikename = "";
		if (owner != null) {
			userid = owner.getUserid();
			headfile = owner.getHeadfile();
			nikename = owner.getNickname();
			if (StringUtils.NotEmpty(headfile)) {
				// Asks for a logowidth-by-logowidth image, matching the avatar size read in rend.
				headfile = mapp.getImageURL(headfile, 1, logowidth, logowidth);
			} else {
				headfile = "";
			}
			if (StringUtils.IsEmpty(nikename)) {
				if (m_userid == owner.getUserid()) {
					nikename = "我";
				} else {
					nikename = "匿名用户";
				}
			}
		}
		m_owner.setUserid(userid);
		m_owner.setHeadfile(headfile);
		m_owner.setNickname(nikename);
		return m_owner;
	}

	/**
	 * 事件发布
	 */
	@Override
	public void post() {
		execute_getComments(resid, 0, true, true);
	}

	// 初始化绑定事件 end------------------------------------------>
	@Override
	public void _destroy() {
		super._destroy();
		_destroy_logout();
		destory_getComments();
		destory_sendComment();
		destroy_delete();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		_destroy_logout();
		destory_getComments();
		destory_sendComment();
		destroy_delete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key posts the same RefreshCommentcountEvent as the title back button,
		// then falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			postEvent(new RefreshCommentcountEvent());
		}
		return super.onKeyDown(keyCode, event);
	}

	// 自定义方法体 start-------------------------------------------->
	/**
	 * 输入面板显示与隐藏
	 * 
	 * @param ismioshow
	 *            是否显示遮挡层
	 */
	private void editMskVisable(boolean ismioshow) {
		tv_comment_send.setEnabled(true);
		if (ismioshow) {
			ll_comment_mask.setVisibility(View.VISIBLE);
			et_comment.setFocusable(true);
			et_comment.et_requestFocus();
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 打开软键盘
		} else {
			ll_comment_mask.setVisibility(View.GONE);
			et_comment.setHint(getString(R.string.resource_edit_hint));
			et_comment.clearFocus();
			et_comment_logined.clearFocus();
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);// 隐藏软键盘
			comType = 1;
			parentcomid = 0;
		}
	}

	/**
	 * 点击 列表 回调事件 回复评论
	 * 
	 * @param _parentcomid
	 *            回复的的评论Id
	 * @param nickname
	 *            回复的 用户昵称
	 */
	private void onListItemClick(long _parentcomid, String nickname) {
		if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
			editMskVisable(true);
			parentcomid = _parentcomid;
			comType = 2;
			et_comment.setHint("回复 " + nickname);
		}
	}

	/**
	 * 发送评论留言
	 */
	private void sendComment() {
		String content = et_comment.getText().toString().trim();
		if (resid == 0) {
			toast("资源不存在");
		} else if (StringUtils.IsEmpty(content)) {
			toast("评论内容不能为空");
		} else {
			tv_comment_send.setEnabled(false);
			execute_sendComment(comType, resid, parentcomid, content, false);
		}
	}

	/**
	 * 获取赞的数目
	 * 
	 * @param count
	 *            赞总数
	 * @return 大于999 显示999, 为0 不显示
	 */
	private String getPCount(long count) {
		String scount = "";
		if (count != 0) {
			if (count > 999) {
				scount = "999";
			} else {
				scount = String.valueOf(count);
			}
		}
		return scount;
	}

	/**
	 * 外接 内容和按钮回调事件
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores a click that PlayerTimeUtils treats as a fast repeat on the same view.
			if (PlayerTimeUtils.isFastDoubleClick(v)) {
				return;
			}
			switch (v.getId()) {
			case R.id.title_left_btn:
				postEvent(new RefreshCommentcountEvent());
				finish();
				break;
			case R.id.vv_comment_mask:
			case R.id.tv_comment_cancel:
				editMskVisable(false);
				break;
			case R.id.tv_comment_send:
				if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
					sendComment();
				} else {
					UserLogonShow();
				}
				break;
			// The reload button inside the message view ld_comment reaches this switch because
			// bind gave ld_comment this listener.
			case R.id.bt_reload:
				execute_getComments(resid, 0, true, true);
				break;
			case R.id.tv_comment_nologon:
				UserLogonShow();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 模拟用户 点击输入框操作
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				editMskVisable(true);
			}
		}
	};

	/**
	 * 评论列表 item点击回调事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
				Object object = parent.getItemAtPosition(position);
				if (object != null) {
					ResourceCommentResult.CommItem item = (ResourceCommentResult.CommItem) object;
					onListItemClick(item.getComid(), fiterOwner(item.getOwnuser()).getNickname());
				}
			} else {
				UserLogonShow();
			}
		}
	};

	/**
	 * 下拉刷新事件
	 */
	private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// 加载历史数据时允许上拉加载
			lv_comment.setCanLoadMore(true);
			// With listCount at 0, the next request uses the plain page size instead of a widened
			// one.
			pageNum = 0;
			listCount = 0;
			execute_getComments(resid, pageNum, true, true);
		}
	};

	/**
	 * 上拉加载
	 */
	private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			execute_getComments(resid, pageNum, false, false);
		}
	};

	// 联网操作 start--------------------------------------------->
	/**
	 * 查询评论
	 * 
	 * @param resid
	 *            资源id
	 * @param pageNum
	 *            页码
	 * @param refresh
	 *            是否刷新
	 * @param isbacktop
	 *            是否返回顶部
	 */
	protected void execute_getComments(long resid, int pageNum, boolean refresh, boolean isbacktop) {
		// A load-more made while a load is in flight is dropped, not queued. A refresh replaces
		// the load in flight. The flag is cleared at the top of render or when the task is cancelled.
		if (!isloaddata || refresh) {
			// Cancelling the old task also ends the list's load-more indicator, which that task's
			// render will no longer reach.
			if (isloaddata) {
				destory_getComments();
				lv_comment.onLoadMoreComplete();
			}
			isloaddata = true;
			m_userid = mapp.getUserId_2();
			// The shared listener shows its progress and messages in ld_comment.
			listener.setMessageView(ld_comment);
			// Parameter order and boxed types must match listener.preload's casts: Long, Integer,
			// Boolean, Boolean.
			task_getComments = new ProviderConnector<ResourceCommentResult>(_context_, listener).execute(resid, pageNum, refresh, isbacktop);
		}
	}

	/**
	 * 销毁查询评论 task
	 */
	protected void destory_getComments() {
		if (task_getComments != null) {
			logger.debug("runing : " + (task_getComments.getStatus() == AsyncTask.Status.RUNNING));
			task_getComments.cancel(true);
		}
		isloaddata = false;
	}

	/**
	 * 请求 响应 刷新/加载
	 */
	private Listener<ResourceCommentResult> listener = new Listener<ResourceCommentResult>() {
		private long resid;
		private int pagenum;
		private boolean refresh;
		private boolean isbacktop;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Anything other than exactly four parameters fails with ZuvException code 101.
			if (params == null || params.length != 4) {
				throw new ZuvException("参数错误.", 101);
			}
			this.resid = (Long) params[0];
			this.pagenum = (Integer) params[1];
			this.refresh = (Boolean) params[2];
			this.isbacktop = (Boolean) params[3];
		}

		@Override
		public ResourceCommentResult loading() throws ZuvException {
			// The same path serves listing (GET here), publishing (POST in sendlistener), and,
			// with an id appended, deleting.
			String _url = mapp.getApisURL("/pskb/docs/comments");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("resid", resid);
			// On refresh, when more than one page is held, the page size is widened to listCount
			// rounded up to a multiple of pageSize. For example, listCount 23 and pageSize 10 give
			// (23 + 9) / 10 * 10 = 30, so page 0 fetches every shown row again. Holding 7 rows
			// keeps the size at 10.
			_params.put("pagenum", pagenum);
			// 刷新时若本地数据多一页则重新请求所有数据
			_params.put("pagesize", refresh ? (listCount > pageSize ? (listCount + pageSize - 1) / pageSize * pageSize : pageSize) : pageSize);
			ProviderCaller<ResourceCommentResult> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourceCommentResult.class);
		}

		@Override
		public void render(ResourceCommentResult result) {
			// Cleared before any other work so a new load is accepted even when this result is a
			// failure or null.
			isloaddata = false;
			if (madapter.getCount() > 0) {
				hide();
			}
			if (refresh) {
				// Ends whichever indicator matches the request kind: pull-to-refresh or load-more.
				lv_comment.onRefreshComplete();
			} else {
				lv_comment.onLoadMoreComplete();
			}
			if (result != null) {
				// Logout runs only when the token is reported invalid and UserLogonShow() returns
				// true.
				if (isTokenInvalid(result) && UserLogonShow()) {// token无效
					_execute_logout();
				} else {
					if (!result.isSuccess()) {// 联网失败
						toast(result.getDescription());
					} else {// 联网成功
						if (result.getData() != null) {
							// 联网刷新数据加载
							mList = result.getData().getComments();
							if (refresh) {
								// A refresh replaces every row, while load-more appends the
								// received page.
								madapter.replaceAll(mList);
								madapter.notifyDataSetChanged();
							} else {
								madapter.addAll(mList);
								madapter.notifyDataSetChanged();
							}
							listCount = madapter.getCount();
							// 当前页码为总数/页大小
							pageNum = listCount % pageSize == 0 ? (listCount / pageSize) : listCount / pageSize + 1;
							// An empty list shows the no-data message. Otherwise load-more stays
							// enabled while the received page has at least pageSize items: a
							// widened refresh returning 23 rows keeps it on, and a load-more
							// returning 4 turns it off.
							if (madapter.getCount() == 0) {// 无评论数据则显示
								message(getString(R.string.resource_comment_nodata));
							} else {// 有评论则隐藏
								if (isbacktop && madapter.getCount() > 0) {
									// Switching stack-from-bottom on and then off re-lays the
									// list. This is how isbacktop brings it back to the top, and
									// the check avoids setting it twice.
									if (!lv_comment.isStackFromBottom()) {
										lv_comment.setStackFromBottom(true);
									}
									lv_comment.setStackFromBottom(false);
								}
								// 小于页大小则后台数据加载完,不可在加载
								lv_comment.setCanLoadMore(mList.size() >= pageSize);
								if (madapter.getCount() > 0) {
									hide();
								}
							}
						}
					}
				}
			}
		}
	};

	// 发布 开始------------------------>
	/**
	 * 评论发送
	 * 
	 * @param comtype
	 *            评论类型
	 * @param resid
	 *            资源id
	 * @param parentcomid
	 *            回复的评论id
	 * @param cotent
	 *            回复的的评论内容
	 * @param isflower
	 *            是否花赞
	 */
	protected void execute_sendComment(int comtype, long resid, long parentcomid, String cotent, boolean isflower) {
		// 参数不合法时不发送
		if (comtype == 1 && resid == 0) {

		} else if (comtype != 2 && isflower) {

		} else if (comtype == 2 && parentcomid == 0) {

		} else {
			// Reached only when a type-1 post has a nonzero resid, a like is type 2, and a type-2
			// post has a nonzero parent. For example (2, resid, 0, "", true) is dropped without a
			// message. Parameter order and types must match sendlistener.preload: Integer, Long,
			// Long, String, Boolean.
			task_sendComment = new ProviderConnector<ResourceCommentPubResult>(_context_, sendlistener).execute(comtype, resid, parentcomid, cotent, isflower);
		}
	}


	/**
	 * Cancels the most recent publish task. Unlike destory_getComments, it changes no flag.
	 */
	protected void destory_sendComment() {
		if (task_sendComment != null) {
			logger.debug("runing : " + (task_sendComment.getStatus() == AsyncTask.Status.RUNNING));
			task_sendComment.cancel(true);
		}
	}

	/**
	 * 请求 响应 发布评论
	 */
	private Listener<ResourceCommentPubResult> sendlistener = new Listener<ResourceCommentPubResult>() {
		private int _comtype;
		private long _resid;
		private long _parentcomid;
		private String _content;
		private boolean _isflower;

		@Override
		public void preload(Object... params) throws ZuvException {
			logger.info("preload");
			// Anything other than exactly five parameters fails with ZuvException code 101.
			if (params == null || params.length != 5) {
				throw new ZuvException("参数错误.", 101);
			}
			this._comtype = (Integer) params[0];
			this._resid = (Long) params[1];
			this._parentcomid = (Long) params[2];
			this._content = (String) params[3];
			this._isflower = (Boolean) params[4];
		}

		@Override
		public ResourceCommentPubResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/docs/comments");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("comtype", _comtype);
			_params.put("resid", _resid);
			_params.put("parentcomid", _parentcomid);
			_params.put("isflower", _isflower);
			// Likes are sent without a content field.
			if (!_isflower) {
				_params.put("content", _content);
			}
			ProviderCaller<ResourceCommentPubResult> caller = mapp.getCaller();
			// Sent as a JSON POST, unlike the list's GET.
			return caller.post_json(_url, _params, ResourceCommentPubResult.class);
		}

		@Override
		public void render(ResourceCommentPubResult result) {
			// Re-enabled on every result before any checks, so a failed post can be retried.
			tv_comment_send.setEnabled(true);
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {// token无效
					_execute_logout();
				} else {
					if (!result.isSuccess()) {// 联网失败
						// Uses the server's description when present. A failed like with no
						// description shows nothing.
						if (StringUtils.NotEmpty(result.getDescription())) {
							toast(result.getDescription());
						} else {
							if (!_isflower) {
								toast("回复 失败");
							}
						}
					} else {
						// Only text posts confirm with a toast and clear the editor. Every
						// successful post closes the panel and reloads page 0. Only a new
						// top-level text comment jumps to the top, so replies and likes skip that
						// jump.
						if (!_isflower) {
							toast(getString(R.string._replied_));
							et_comment.setText("");
						}
						editMskVisable(false);
						parentcomid = 0;
						comType = 1;
						execute_getComments(resid, 0, true, (_comtype == 1 && !_isflower));
					}
				}
			}
		}
	};

	// 发布 结束------------------------<

	// 删除 开始------------------------>
	/**
	 * 删除 评论or回复
	 * 
	 * @param deleteid
	 *            删除id
	 */
	protected void execute_delete(long deleteid) {
		task_delete = new ProviderConnector<Result>(_context_, lstn_delete).execute(deleteid);
	}

	/**
	 * 销毁 删除 评论or回复
	 */
	protected void destroy_delete() {
		if (task_delete != null) {
			logger.debug("runing : " + (task_delete.getStatus() == AsyncTask.Status.RUNNING));
			task_delete.cancel(true);
		}
	}

	/**
	 * 数据外接 删除
	 */
	private Listener<Result> lstn_delete = new Listener<Result>() {
		private long _deleteid;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly one parameter is required, and it must be a Long.
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._deleteid = (Long) params[0];
		}

		@Override
		public Result loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/docs/comments/" + _deleteid);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {// token无效
					_execute_logout();
				} else {
					if (!result.isSuccess()) {// 联网失败
						toast(result.getDescription());
					} else {
						// On success reloads page 0 as a refresh without jumping to the top.
						execute_getComments(resid, 0, true, false);
					}
				}
			}
		}
	};
	// 删除 结束------------------------<
	// 联网操作 end-------------------------------------------------->

	// UserLogon start------------------------------------------------------------------>
	/**
	 * 用户登录事件
	 * 
	 */
	@Override
	public void onEventMainThread(UserLogonedEvent event) {
		logger.info("user logon");
		ll_comment_editin.setVisibility(View.VISIBLE);
		ll_comment_logoned.setVisibility(View.VISIBLE);
		ll_comment_nologon.setVisibility(View.GONE);
		pageNum = 0;
		listCount = 0;
		execute_getComments(resid, pageNum, true, true);
	}

	/**
	 * 用户登出事件
	 * 
	 */
	@Override
	public void onEventMainThread(UserLogoffedEvent event) {
		logger.info("user logout");
		ll_comment_nologon.setVisibility(View.VISIBLE);
		ll_comment_logoned.setVisibility(View.GONE);
		editMskVisable(false);
		ll_comment_editin.setVisibility(View.GONE);
	}
	// UserLogon end-------------------------------------------------------------------->
	private class CTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 140) {
				toast("已超出最大文字限制140字");
			}
		}
	}
	
	/**
	 * Treats the keyboard as shown when the visible frame is under 80% of the decor view's height.
	 * When the keyboard goes from shown to hidden, the input panel closes, as if cancel had been
	 * tapped.
	 */
	private void addOnSoftKeyBoardVisibleListener(Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int displayHight = rect.bottom - rect.top;
				int hight = decorView.getHeight();
				// For example, a decor height of 1920 with a visible frame of 1100 gives 0.57,
				// which counts as shown; a visible frame of 1800 gives 0.94, which counts as
				// hidden.
				boolean isKeyboardShown = (double) displayHight / hight < 0.8;
				// Acting only on a change keeps repeated layout passes from closing the panel
				// again while the keyboard stays hidden.
				if (isKeyboardShown != sLastVisiable) {
					if (!isKeyboardShown) {
						editMskVisable(false);
					}
				}
				sLastVisiable = isKeyboardShown;
			}
		});
	}
}
