/*
 * Shows the question-and-answer list of one forum classroom, picked by the "forum_id" intent
 * extra, and lets a logged-in user post questions, reply to questions or to replies, like or
 * unlike questions, and delete their own entries. The base activity's hooks split the setup: prev
 * sets the layout, find looks up views, bind attaches listeners, rend builds the nested list
 * adapter and post fetches the first page. find must run before bind and rend, because both use
 * the views it looks up. Every network action runs as a ProviderConnector task driven by a
 * Listener whose preload, loading and render steps unpack arguments, call the API and update the
 * UI. A successful write reloads the list through execute_postpager instead of patching rows. The
 * reply target (comType, questionid, parentcomid) is shared by the list click handlers, the editor
 * overlay and sendComment, and is reset whenever the overlay closes.
 */
package cn.selrilia.android.reslib.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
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
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.LTagHandler;
import cn.selrilia.android.reslib.persist.Owner;
import cn.selrilia.android.reslib.persist.SubComItem;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.ForumQuestionResult;
import cn.selrilia.android.reslib.ui.view.CMessageView;
import cn.selrilia.android.reslib.ui.view.MEditText;
import cn.selrilia.android.reslib.ui.view.MTextView;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.DateUtil;
import cn.selrilia.android.reslib.utility.PlayerTimeUtils;
import cn.selrilia.android.widget.clistview.CListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * isoverdue, set by each page load, gates liking, deleting and replying from the list. When it is
 * true the placeholder input is also disabled, so focusing it cannot open the editor overlay.
 */
public class ForumDetailQuestionActivity extends CBaseFragmentActivity {

	private final static Logger logger = LoggerFactory.getLogger(ForumDetailQuestionActivity.class);

	/**
	 * These are the comtype values sent to the comment API: 1 replies to a question and 2 replies
	 * to a reply. The comType field uses 0 for a new question instead.
	 */
	private final static int COMTYPE_FORUM = 1; // 评论课堂
	private final static int COMTYPE_COMMENT = 2; // 评论课堂回复

	private TitleBar tb_fcomment;
	private CListView lv_fcomment;
	private CMessageView ld_fcomment;
	/**
	 * Full editor inside the overlay; its trimmed text is what sendComment posts.
	 */
	private MEditText et_fcomment;
	/**
	 * Placeholder input in the bottom bar. Gaining focus opens the overlay editor, and each page
	 * load disables it when the classroom is overdue.
	 */
	private EditText et_fcomment_logined;
	private TextView tv_fcomment_cancel;
	private TextView tv_fcomment_send;
	private TextView tv_fcomment_nologon;
	/**
	 * The logoned and nologon bars are swapped by rend and by the logon and logoff events, so only
	 * one of them shows at a time.
	 */
	private LinearLayout ll_fcomment_logoned;
	private LinearLayout ll_fcomment_nologon;
	/**
	 * Overlay holding the editor; it is visible only between editMskVisable(true) and
	 * editMskVisable(false).
	 */
	private LinearLayout ll_fcomment_mask;
	private View vv_fcomment_mask;
	private View ll_fcomment_editin;

	/**
	 * Outer adapter over the loaded questions; each row builds its own inner adapter for that
	 * question's replies.
	 */
	private ZuvAdapter<ForumQuestionResult.ForumQuestion> m_adapter;

	private InputMethodManager imm;
	
	/**
	 * Pixel size of avatar images, used by list rows and by fiterOwner. It is read in rend, so
	 * both need rend to have run first.
	 */
	private int logowidth;

	/**
	 * Current user id, reread on every execute_postpager call. It is compared with owner ids to
	 * show delete controls and to label the user's own unnamed replies.
	 */
	private long m_userid;
	private long m_forumId;

	// 问题ID，被回复的评论ID
	private long questionid = 0, parentcomid = 0;
	// 评论类别 1-课堂问答 2-对课堂评论的回复
	private int comType = 0;

	/**
	 * Index of the next page to fetch. After each load it is recomputed from listCount as the
	 * number of whole or partial pages already shown.
	 */
	private int pagenum = 0;
	private int pagesize = 10;
	// 已加载的总条数
	private int listCount = 0;

	/**
	 * True when no page request is in flight. execute_postpager drops calls while it is false, and
	 * render or destroy_postpager set it back.
	 */
	private boolean m_is_loaded = true;

	// 课堂问答是否过期
	private boolean isoverdue = false;

	/**
	 * Turns on refresh-on-resume and stop-loading-on-pause in the base activity. The input method
	 * manager kept here is used by editMskVisable and by the question post render.
	 */
	@Override
	public void prev(Bundle savedInstanceState) {
		super.prev(savedInstanceState);

		this.setContentView(R.layout.activity_forum_question);

		this.setRefreshUiOnResume(true);
		this.setStopLoadDataOnPause(true);

		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	public void find() {
		tb_fcomment = this.getView(R.id.title_bar);
		ld_fcomment = this.getView(R.id.loading);

		lv_fcomment = this.getView(R.id.lv_fcomment);

		tv_fcomment_cancel = this.getView(R.id.tv_fcomment_cancel);
		tv_fcomment_send = this.getView(R.id.tv_fcomment_send);
		tv_fcomment_nologon = this.getView(R.id.tv_fcomment_nologon);
		et_fcomment = this.getView(R.id.et_fcomment);
		et_fcomment_logined = this.getView(R.id.et_fcomment_logined);
		ll_fcomment_logoned = this.getView(R.id.ll_fcomment_logoned);
		ll_fcomment_nologon = this.getView(R.id.ll_fcomment_nologon);
		ll_fcomment_mask = this.getView(R.id.ll_fcomment_mask);
		vv_fcomment_mask = this.getView(R.id.vv_fcomment_mask);
		ll_fcomment_editin = this.getView(R.id.ll_fcomment_editin);
	}

	@Override
	public void bind() {
		this.tb_fcomment.setBtnLeftOnclickListener(clickListener);
		this.tv_fcomment_nologon.setOnClickListener(clickListener);
		this.tv_fcomment_cancel.setOnClickListener(clickListener);
		this.tv_fcomment_send.setOnClickListener(clickListener);
		this.vv_fcomment_mask.setOnClickListener(clickListener);

		this.lv_fcomment.setOnRefreshListener(onRefreshListener);
		this.lv_fcomment.setOnLoadListener(onLoadMoreListener);
		this.lv_fcomment.setOnItemClickListener(onItemClickListener);

		// The message view's reload button reports bt_reload to clickListener, which restarts
		// paging at page 0.
		this.ld_fcomment.setOnRefreshListener(clickListener);

		et_fcomment_logined.setOnFocusChangeListener(onFocusChangeListener);

		// _container_ is passed as the activity whose decor view is watched for keyboard height
		// changes.
		this.addOnSoftKeyBoardVisibleListener(_container_);
	}

	/**
	 * Reads forum_id, which is 0 when absent and then makes sendComment refuse to post. It then
	 * picks the logon or nologon bar from the current login state before building the adapter.
	 */
	@Override
	public void rend() {
		this.tb_fcomment.setVisibility(View.VISIBLE, View.GONE);
		this.tb_fcomment.setTitleText(R.string.discover_classroom_question_title);
		this.tb_fcomment.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		this.m_forumId = getIntent().getLongExtra("forum_id", 0);

		logowidth = getResources().getDimensionPixelSize(R.dimen.resource_comment_list_item_img_width_height);

		if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
			ll_fcomment_logoned.setVisibility(View.VISIBLE);
			ll_fcomment_nologon.setVisibility(View.GONE);
		} else {
			ll_fcomment_nologon.setVisibility(View.VISIBLE);
			ll_fcomment_logoned.setVisibility(View.GONE);
		}

		List<ForumQuestionResult.ForumQuestion> m_items = new ArrayList<ForumQuestionResult.ForumQuestion>();
		// The row binder runs for each question row. item is final, so the listeners created below
		// act on the question of this binding.
		m_adapter = new ZuvAdapter<ForumQuestionResult.ForumQuestion>(_context_, m_items,
				R.layout.item_resource_comment) {
			@Override
			public void convert(ZuvViewHolder zuvViewHolder, final ForumQuestionResult.ForumQuestion item) {
				// An avatar with a file name is loaded by URL at logowidth in both dimensions,
				// with the default logo as placeholder and error image. Without a file name the
				// default logo is set directly.
				if (StringUtils.NotEmpty(item.getIconfile())) {
					zuvViewHolder.setImageResource(_container_, R.id.ci_comment_avatar,
							mapp.getImageURL(item.getIconfile(), 1, logowidth, logowidth), R.mipmap.ic_logo_user,
							R.mipmap.ic_logo_user);
				} else {
					zuvViewHolder.setImageResource(_container_, R.id.ci_comment_avatar, R.mipmap.ic_logo_user);
				}
				// A missing nickname displays as 游客.
				zuvViewHolder.setText(R.id.tv_comment_from,
						StringUtils.NotEmpty(item.getNickname()) ? item.getNickname() : "游客");
				zuvViewHolder.setText(R.id.tv_comment_time, DateUtil.getElapsedTime(item.getCreatetime()));
				// A positive myflowerid means the current user already liked this question, and
				// that id is what execute_delpraise needs to undo the like.
				zuvViewHolder.setImageResource(_container_, R.id.iv_comment_praise,
						item.getMyflowerid() > 0 ? R.mipmap.icon_comment_like_selected : R.mipmap.icon_comment_like_default);
				// Zero likes shows an empty count rather than 0.
				zuvViewHolder.setText(R.id.tv_comment_praisecount,
						item.getFlowercnt() > 0 ? String.valueOf(item.getFlowercnt()) : "");
				zuvViewHolder.setText(R.id.tv_comment_delete,item.ismine()?getString(R.string._delete_):getString(R.string.discover_class_detail_question_report));
				zuvViewHolder.setVisible(R.id.tv_comment_delete, m_userid == item.getOwnusrid());
				zuvViewHolder.setText(R.id.tv_comment_content, item.getContent());

				zuvViewHolder.setOnClickListener(R.id.ci_comment_avatar, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", item.getOwnusrid());
						startActivity(intent);
					}
				});
				zuvViewHolder.setOnClickListener(R.id.tv_comment_from, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", item.getOwnusrid());
						startActivity(intent);
					}
				});

				// Liking toggles: an existing flower id is deleted, otherwise a new like is posted
				// for the question id. Both success paths reload the list instead of updating this
				// row. Nothing happens when the classroom is overdue, and a logged-out user is
				// sent to logon.
				zuvViewHolder.setOnClickListener(R.id.iv_comment_praise, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isoverdue) {
							if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
								if (item.getMyflowerid() > 0) {
									logger.info("删除点赞");
									execute_delpraise(item.getMyflowerid());
								} else {
									logger.info("点赞");
									execute_praise(item.getId());
								}
							} else {
								UserLogonShow();
							}
						}
					}
				});

				// Deleting asks for confirmation first, then sends both the classroom id and the
				// question id. execute_postdelquestion rejects either one being 0.
				zuvViewHolder.setOnClickListener(R.id.tv_comment_delete, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isoverdue) {
							if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
								builder.setTitle("确认要删除问题吗？");
								builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										execute_postdelquestion(m_forumId, item.getId());
									}
								});
								builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
							} else {
								UserLogonShow();
							}
						}
					}
				});

				// Replies come embedded in each question. The inner list is hidden when there are
				// none or the list is null.
				final List<SubComItem> m_mlist = item.getSubcoms();

				zuvViewHolder.setVisible(R.id.lv_comment_reply, m_mlist != null && m_mlist.size() > 0);

				// A new inner adapter is built on every bind of the row, so the reply rows follow
				// the question currently bound to it.
				ZuvAdapter<SubComItem> m_madapter = new ZuvAdapter<SubComItem>(_context_, m_mlist,
						R.layout.item_resource_comment_reply) {
					@Override
					public void convert(ZuvViewHolder mzuvViewHolder, final SubComItem subComItem) {
						// fiterOwner never returns null, so a missing owner still renders, with an
						// empty nickname and user id 0.
						final Owner m_owner = fiterOwner(subComItem.getOwnuser());
						final Owner r_owner = fiterOwner(subComItem.getReply2ownuser());

						// The reply line is HTML-like markup whose custom tags are styled and made
						// clickable by the LTagHandler list below. It holds the author, the reply
						// word, the addressee, a colon, the content with newlines turned into br
						// tags, and then the elapsed time.
						StringBuffer stringBuffer = new StringBuffer();
						stringBuffer.append("<a><homepage>").append(m_owner.getNickname()).append("</homepage></a>")
								.append("&nbsp;&nbsp;").append(getString(R.string._reply_)).append("&nbsp;&nbsp;")
								.append("<a><reply>").append(r_owner.getNickname()).append("</reply></a>")
								.append("&nbsp;&nbsp;").append(getString(R.string._colon_)).append("&nbsp;&nbsp;")
								.append(subComItem.getContent().replaceAll("\n","<br>"))
								.append("&nbsp;&nbsp;&nbsp;&nbsp;<time>")
								.append(DateUtil.getElapsedTime(subComItem.getCreatetime())).append("</time>");
						// A delete link is appended only to replies written by the current user.
						// On other rows the delete tag handler is still registered but matches no
						// text.
						if (m_userid == m_owner.getUserid()) {
							stringBuffer.append("&nbsp;&nbsp;&nbsp;&nbsp;<a><delete>").append("删除").append("</delete></a> ");
						}

						final MTextView tv_reply = mzuvViewHolder.getView(R.id.tv_reply);
						ArrayList<LTagHandler> tags = new ArrayList<LTagHandler>();
						// The time tag gets gray color and the smaller size but no click listener.
						tags.add(new LTagHandler("time", R.color.gray_c, R.dimen.resource_comment_replytime_textsize,
								null));
						tags.add(new LTagHandler("homepage", R.color.emotional_comment_nikename_textcolor,
								R.dimen.resource_comment_replycontent_textsize, new MTextView.OnLClickListener() {
							@Override
							public void setOnLClickListener() {
								Intent intent = new Intent(_context_, CUserHomePageActivity.class);
								intent.putExtra("userid", m_owner.getUserid());
								startActivity(intent);
							}
						}));
						tags.add(new LTagHandler("reply", R.color.emotional_comment_nikename_textcolor,
								R.dimen.resource_comment_replycontent_textsize, new MTextView.OnLClickListener() {
							@Override
							public void setOnLClickListener() {
								Intent intent = new Intent(_context_, CUserHomePageActivity.class);
								intent.putExtra("userid", r_owner.getUserid());
								startActivity(intent);
							}
						}));
						// Deleting a reply needs confirmation and passes the reply's comid to
						// execute_delcomment, which refuses 0.
						tags.add(new LTagHandler("delete", R.color.resource_comment_delete_textcolor,
								R.dimen.resource_comment_replytime_textsize, new MTextView.OnLClickListener() {
							@Override
							public void setOnLClickListener() {
								if (!isoverdue) {
									if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(_container_);
										builder.setTitle("确认要删除这条评论吗？");
										builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												execute_delcomment(subComItem.getComid());
											}
										});
										builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
									} else {
										UserLogonShow();
									}
								}
							}
						}));
						tv_reply.setMTextView(_context_, stringBuffer.toString(), tags);
					}
				};
				zuvViewHolder.setListViewAdapter(R.id.lv_comment_reply, m_madapter);
				// Tapping a reply sets up a level-2 reply: questionid is this row's question,
				// parentcomid is the tapped reply, and the hint names that reply's author.
				zuvViewHolder.setViewOnItemClickListener(R.id.lv_comment_reply, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (!isoverdue) {
							if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
								Object object = parent.getItemAtPosition(position);
								if (object != null) {
									SubComItem subComItem = (SubComItem) object;
									onListItemClick(COMTYPE_COMMENT, item.getId(), subComItem.getComid(),
											fiterOwner(subComItem.getOwnuser()).getNickname());
								}
							} else {
								UserLogonShow();
							}
						}
					}
				});
			}
		};
		this.lv_fcomment.setAdapter(m_adapter);
	}

	/**
	 * This always starts from page 0 with refresh and back-to-top. listCount is left as is, so the
	 * request asks for enough rows to cover what is already shown.
	 */
	@Override
	public void post() {
		pagenum = 0;
		execute_postpager(pagenum, true, true);
	}

	/**
	 * Both teardown paths cancel every kind of task this screen can start. destroy_postpager also
	 * clears the in-flight flag so the next execute_postpager is not dropped.
	 */
	@Override
	public void _destroy() {
		super._destroy();
		this._destroy_logout();
		this.destroy_postpager();
		this.destroy_postpubquestion();
		this.destroy_postdelquestion();
		this.destory_sendComment();
		this.destroy_delcomment();
		this.destory_sendpraise();
		this.destroy_delpraise();
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();
		this._destroy_logout();
		this.destroy_postpager();
		this.destroy_postpubquestion();
		this.destroy_postdelquestion();
		this.destory_sendComment();
		this.destroy_delcomment();
		this.destory_sendpraise();
		this.destroy_delpraise();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps that PlayerTimeUtils reports as fast double clicks are ignored for all of these
			// controls.
			if (!PlayerTimeUtils.isFastDoubleClick(v)) {
				switch (v.getId()) {
					case R.id.tv_fcomment_nologon:
						// The nologon bar opens the logon screen only when the user is really
						// logged out.
						if (!mapp.isCommonLogin() && !mapp.isThirdLogin()) {
							UserLogonShow();
						}
						break;
					// Tapping the dimmed area or cancel closes the overlay and drops any pending
					// reply target.
					case R.id.vv_fcomment_mask:
					case R.id.tv_fcomment_cancel:
						editMskVisable(false);
						break;
					case R.id.tv_fcomment_send:
						sendComment();
						break;
					case R.id.bt_reload:
						pagenum = 0;
						execute_postpager(pagenum, true, true);
						break;
					case R.id.title_left_btn:
						finish();
						break;
				}
			}
		}
	};

	/**
	 * Routing depends on comType: 0 posts a new question to the classroom, and any other value
	 * sends a reply with the stored questionid and parentcomid. The send button stays disabled
	 * until render or editMskVisable re-enables it. Validation failures return before it is
	 * disabled.
	 */
	private void sendComment() {
		if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
			String content = et_fcomment.getText().toString().trim();
			if (m_forumId == 0) {
				toast("资源不存在");
			} else if (StringUtils.IsEmpty(content)) {
				toast("评论内容不能为空");
			} else {
				tv_fcomment_send.setEnabled(false);
				if (comType == 0) {
					logger.info("comType == 0");
					execute_postpubquestion(content);
				} else {
					logger.info("comType == 1,2");
					execute_sendComment(comType, questionid, parentcomid, content);
				}
			}
		} else {
			UserLogonShow();
		}
	}

	/**
	 * Focusing the bottom-bar placeholder opens the overlay editor. The overlay's own field is the
	 * one that holds the text.
	 */
	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) editMskVisable(true);
		}
	};

	/**
	 * Tapping a question row sets up a level-1 reply to that question, with no parent comment.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!isoverdue) {
				if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
					Object object = parent.getItemAtPosition(position);
					if (object != null) {
						ForumQuestionResult.ForumQuestion item = (ForumQuestionResult.ForumQuestion) object;
						onListItemClick(COMTYPE_FORUM, item.getId(), 0, item.getNickname());
					}
				} else {
					UserLogonShow();
				}
			}
		}
	};

	/**
	 * The login and overdue checks are repeated here. When either fails, the reply target, hint
	 * and overlay are left unchanged.
	 */
	private void onListItemClick(int _comType, long _questionid, long _parentcomid, String nickname) {
		if (mapp.isCommonLogin() || mapp.isThirdLogin()) {
			if (!isoverdue) {
				editMskVisable(true);
				comType = _comType;
				questionid = _questionid;
				parentcomid = _parentcomid;
				et_fcomment.setHint("回复 " + nickname);
			}
		}
	}

	/**
	 * Opening shows the overlay, focuses the editor and toggles the soft keyboard. Closing hides
	 * the overlay, restores the default hint, clears focus from both fields, hides the keyboard
	 * and resets the reply target to 0, so the next send posts a new question. The send button is
	 * re-enabled on both paths.
	 */
	private void editMskVisable(boolean isshow) {
		tv_fcomment_send.setEnabled(true);
		if (isshow) {
			ll_fcomment_mask.setVisibility(View.VISIBLE);
			et_fcomment.setFocusable(true);
			et_fcomment.et_requestFocus();
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			ll_fcomment_mask.setVisibility(View.GONE);
			et_fcomment.setHint(getString(R.string.discover_classroom_question_hint));
			et_fcomment.clearFocus();
			et_fcomment_logined.clearFocus();
			imm.hideSoftInputFromWindow(et_fcomment.getWindowToken(), 0);

			comType = 0;
			questionid = 0;
			parentcomid = 0;
		}
	}

	/**
	 * Pull-to-refresh resets listCount to 0, so only pagesize rows are requested. It also
	 * re-allows load-more in case the last load turned it off.
	 */
	private CListView.OnRefreshListener onRefreshListener = new CListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			lv_fcomment.setCanLoadMore(true);
			pagenum = 0;
			listCount = 0;
			execute_postpager(pagenum, true, true);
		}
	};
	/**
	 * Load-more requests the page at pagenum and appends it; the call is dropped while another
	 * page request runs.
	 */
	private CListView.OnLoadMoreListener onLoadMoreListener = new CListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			execute_postpager(pagenum, false, false);
		}
	};

	/**
	 * Last keyboard state seen by the layout listener; it starts as false.
	 */
	boolean sLastVisiable;

	/**
	 * Infers the soft keyboard from the visible window frame: the keyboard counts as shown when
	 * the frame covers less than 80% of the decor view height. For example, a 1920 px decor with
	 * an 1100 px frame gives about 0.57, so shown. Only the change from shown to hidden acts,
	 * closing the editor overlay and resetting the reply target.
	 */
	private void addOnSoftKeyBoardVisibleListener(Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);
				int displayHight = rect.bottom - rect.top;
				int hight = decorView.getHeight();
				double visibleHight = (double) displayHight / hight;
				boolean keyboardShown = false;
				if (visibleHight < 0.8) {
					keyboardShown = true;
				}
				if (keyboardShown != sLastVisiable) {
					if (!keyboardShown)
						editMskVisable(false);
				}
				sLastVisiable = keyboardShown;
			}
		});
	}

	/**
	 * Builds a new Owner with display-ready values and leaves the given one unchanged. The head
	 * file becomes a sized image URL or stays empty, and an empty nickname becomes 我 for the
	 * current user or 游客 for others. A null owner gives user id 0 and an empty head file and
	 * nickname.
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
				headfile = mapp.getImageURL(headfile, 1, logowidth, logowidth);
			} else {
				headfile = "";
			}
			if (StringUtils.IsEmpty(nikename)) {
				if (m_userid == owner.getUserid()) {
					nikename = "我";
				} else {
					nikename = "游客";
				}
			}
		}
		m_owner.setUserid(userid);
		m_owner.setHeadfile(headfile);
		m_owner.setNickname(nikename);

		return m_owner;
	}

	/**
	 * Each task field holds the last started task of its kind so that the destroy methods can
	 * cancel it.
	 */
	private AsyncTask<Object, Void, ForumQuestionResult> task_forumquestionpager;
	private AsyncTask<Object, Void, Result> task_pubquestion;
	private AsyncTask<Object, Void, Result> task_delquestion;
	private AsyncTask<Object, Void, Result> task_delcomment;
	private AsyncTask<Object, Void, Result> task_delpraise;

	/**
	 * One listener instance is reused by every pager task. preload copies the task arguments into
	 * its fields, and loading and render then read them.
	 */
	private Listener<ForumQuestionResult> lstn_forumquestionpager = new Listener<ForumQuestionResult>() {

		private int _pagenum;
		private boolean _refresh;
		private boolean _isbacktop;

		@Override
		public void preload(Object... params) throws ZuvException {
			// Exactly three arguments are expected: page number, refresh flag and back-to-top
			// flag. Any other count fails with code 101.
			if (params != null && params.length == 3) {
				_pagenum = (Integer) params[0];
				_refresh = (Boolean) params[1];
				_isbacktop = (Boolean) params[2];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public ForumQuestionResult loading() throws ZuvException {
			try {
				String _url = mapp.getApisURL("/forum/" + m_forumId + "/question");
				Map<String, Object> _params = new TreeMap<String, Object>();
				_params.put("pagenum", _pagenum);
				// A refresh refetches everything already shown, rounded up to whole pages, in one request.
				// For example, with 23 items loaded and pagesize 10, it asks for page 0 with size
				// 30, so the list keeps its length and the next page starts where it ends.
				_params.put("pagesize", _refresh ? (listCount > pagesize ? (listCount + pagesize - 1) / pagesize * pagesize : pagesize) : pagesize);

				logger.info("[listCount]:" + listCount);
				logger.info("[pagenum]: " + _pagenum);
				logger.info("[pagesize]: " + (_refresh ? (listCount > pagesize ? (listCount + pagesize - 1) / pagesize * pagesize : pagesize) : pagesize));

				ProviderCaller<ForumQuestionResult> caller = mapp.getCaller();
				return caller.get(_url, _params, ForumQuestionResult.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(ForumQuestionResult result) {
			// The list's pull or load-more indicator is finished first, whatever the result. The
			// in-flight flag is then cleared so another page can be fetched.
			if (_refresh) {
				lv_fcomment.onRefreshComplete();
			} else {
				lv_fcomment.onLoadMoreComplete();
			}
			m_is_loaded = true;
			if (result != null) {
				if (!result.isSuccess()) {
					message(result.getDescription());
				} else if (result.getData() != null) {
					ForumQuestionResult.Data data = result.getData();

					// The server's overdue flag applies to the whole classroom and decides whether
					// the placeholder input is usable.
					isoverdue = data.isDeadtimeexpire();

					if (isoverdue) {
						et_fcomment_logined.setHint(getString(R.string.forum_edit_hint2));
						et_fcomment_logined.setClickable(false);
						et_fcomment_logined.setEnabled(false);
					} else {
						et_fcomment_logined.setHint(getString(R.string.forum_edit_hint1));
						et_fcomment_logined.setClickable(true);
						et_fcomment_logined.setEnabled(true);
					}

					if (pagenum == 0) logger.info("刷新界面");

					List<ForumQuestionResult.ForumQuestion> mList = data.getItems();
					// A refresh replaces the list with the fetched rows; a load-more appends them.
					if (_refresh) {
						m_adapter.replaceAll(mList);
						m_adapter.notifyDataSetChanged();
					} else {
						m_adapter.addAll(mList);
						m_adapter.notifyDataSetChanged();
					}

					// pagenum becomes the number of pages covered, rounded up: 20 items give 2,
					// and 23 items give 3.
					listCount = m_adapter.getCount();
					pagenum = listCount % pagesize == 0 ? (listCount / pagesize) : (listCount / pagesize + 1);

					// An empty result shows 暂无数据 in the message view instead of hiding it.
					if (m_adapter.getCount() == 0) {
						message("暂无数据");
					} else {
						hide();
						// A page shorter than pagesize means the server has nothing more, so
						// load-more is switched off.
						lv_fcomment.setCanLoadMore(mList.size() >= pagesize);
						// When back-to-top was requested, stack-from-bottom is turned on if needed
						// and then off again. This leaves the list in its normal top-down layout
						// after the data change.
						if (_isbacktop) {
							if (m_adapter.getCount() > 0) {
								if (!lv_fcomment.isStackFromBottom()) {
									lv_fcomment.setStackFromBottom(true);
								}
								lv_fcomment.setStackFromBottom(false);
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Rereads the current user id before each fetch, so rows are compared against the logged-in
	 * account. The message view is attached so the listener can show progress and errors there.
	 * The pagenum parameter shadows the field; callers pass 0 or the field.
	 */
	protected void execute_postpager(int pagenum, boolean refresh, boolean isbacktop) {
		if (m_is_loaded) {
			m_is_loaded = false;
			m_userid = mapp.getUserId_2();
			lstn_forumquestionpager.setMessageView(ld_fcomment);
			task_forumquestionpager = new ProviderConnector<ForumQuestionResult>(_context_,
					lstn_forumquestionpager).execute(pagenum, refresh, isbacktop);
		}
	}
	protected void destroy_postpager() {
		if (task_forumquestionpager != null) {
			logger.debug("runing : " + (task_forumquestionpager.getStatus() == AsyncTask.Status.RUNNING));
			task_forumquestionpager.cancel(true);
		}
		m_is_loaded = true;
	}

	/**
	 * Posts a new question. The title field is always the fixed string title, and only the content
	 * comes from the user.
	 */
	private Listener<Result> lstn_pubquestion = new Listener<Result>() {
		private String _content_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params != null && params.length == 1) {
				_content_ = (String) params[0];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public Result loading() throws ZuvException {
			try {
				String _url = mapp.getApisURL("/forum/" + m_forumId + "/question");
				Map<String, Object> _params = new TreeMap<String, Object>();
				_params.put("title", "title");
				_params.put("content", _content_);

				ProviderCaller<Result> caller = mapp.getCaller();
				return caller.post_json(_url, _params, Result.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(Result result) {
			// Whenever render runs, it unlocks the send button and clears the placeholder text.
			tv_fcomment_send.setEnabled(true);
			et_fcomment_logined.setText("");
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			if (result != null) {
				// An invalid token logs the user out only when UserLogonShow returns true.
				// Otherwise the result falls through to the failure or success branch.
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					logger.info("发表问题成功");
					// On success the editor is cleared and closed, the reply target reset, and the
					// list reloads from page 0 with back-to-top.
					et_fcomment.setText("");
					editMskVisable(false);
					questionid = 0;
					parentcomid = 0;
					comType = 0;
					execute_postpager(0, true, true);
				}
			}
		}
	};
	/**
	 * Empty content is rejected here as well as in sendComment.
	 */
	protected void execute_postpubquestion(String content) {
		if (StringUtils.NotEmpty(content)) {
			task_pubquestion = new ProviderConnector<Result>(_context_, lstn_pubquestion).execute(content);
		} else {
			toast("请填写要发表的问题");
		}
	}
	protected void destroy_postpubquestion() {
		if (task_pubquestion != null) {
			logger.debug("runing : " + (task_pubquestion.getStatus() == AsyncTask.Status.RUNNING));
			task_pubquestion.cancel(true);
		}
	}

	/**
	 * Sends a reply. The payload holds questionid only for comtype 1 and parentcomid only for
	 * comtype 2. For example, comtype 2 with parentcomid 57 sends comtype, parentcomid and
	 * content.
	 */
	private Listener<Result> sendlistener = new Listener<Result>() {
		private int _comtype;
		private long _questionid;
		private long _parentcomid;
		private String _content;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params != null && params.length == 4) {
				_comtype = (Integer) params[0];
				_questionid = (Long) params[1];
				_parentcomid = (Long) params[2];
				_content = (String) params[3];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public Result loading() throws ZuvException {
			String _url = mapp.getApisURL("/forum/question/comment");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("comtype", _comtype);
			if (_comtype == 1) {
				_params.put("questionid", _questionid);
			}
			if (_comtype == 2) {
				_params.put("parentcomid", _parentcomid);
			}
			_params.put("content", _content);

			logger.info("[_comtype]" + _comtype + "[_questionid]" + _questionid + "[_parentcomid]" + _parentcomid + "[_content]" + _content);

			try {
				ProviderCaller<Result> caller = mapp.getCaller();
				return caller.post_json(_url, _params, Result.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		// A failure shows the server description, or 回复 失败 when that is empty. Success resets the
		// reply target and reloads without moving to the top.
		@Override
		public void render(Result result) {
			tv_fcomment_send.setEnabled(true);
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					if (StringUtils.NotEmpty(result.getDescription())) {
						toast(result.getDescription());
					} else {
						toast("回复 失败");
					}
				} else {
					toast("已回复");
					et_fcomment.setText("");
					editMskVisable(false);
					questionid = 0;
					parentcomid = 0;
					comType = 0;

					execute_postpager(0, true, false);
				}
			}
		}
	};
	protected void execute_sendComment(int comtype, long questionid, long parentcomid, String cotent) {
		task_sendComment = new ProviderConnector<Result>(_context_, sendlistener).execute(comtype, questionid, parentcomid, cotent);
	}
	AsyncTask<Object, Void, Result> task_sendComment;
	protected void destory_sendComment() {
		if (task_sendComment != null) {
			logger.debug("runing : " + (task_sendComment.getStatus() == AsyncTask.Status.RUNNING));
			task_sendComment.cancel(true);
		}
	}

	/**
	 * Deletes a question by classroom and question id, both taken from the task arguments rather
	 * than the fields.
	 */
	private Listener<Result> lstn_delquestion = new Listener<Result>() {
		private long _forumid_;
		private long _questionid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params != null && params.length == 2) {
				_forumid_ = (Long) params[0];
				_questionid_ = (Long) params[1];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public Result loading() throws ZuvException {
			try {
				String _url = mapp.getApisURL("/forum/" + _forumid_ + "/question/" + _questionid_);

				ProviderCaller<Result> caller = mapp.getCaller();
				return caller.delete(_url, null, Result.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					execute_postpager(0, true, false);
				}
			}
		}
	};
	/**
	 * Both ids must be nonzero; otherwise only a toast appears.
	 */
	protected void execute_postdelquestion(long forumid, long questionid) {
		if (forumid != 0 && questionid != 0) {
			task_delquestion = new ProviderConnector<Result>(_context_, lstn_delquestion).execute(forumid, questionid);
		} else {
			toast("课堂或问题不存在");
		}
	}
	protected void destroy_postdelquestion() {
		if (task_delquestion != null) {
			logger.debug("runing : " + (task_delquestion.getStatus() == AsyncTask.Status.RUNNING));
			task_delquestion.cancel(true);
		}
	}

	/**
	 * Deletes one reply by its comment id. preload requires two arguments, the comment id and the
	 * current questionid field, and keeps only the first.
	 */
	private Listener<Result> lstn_delcomment = new Listener<Result>() {
		private long _commetid;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params != null && params.length == 2) {
				_commetid = (Long) params[0];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public Result loading() throws ZuvException {
			try {
				String _url = mapp.getApisURL("/forum/question/comment/" + _commetid);

				ProviderCaller<Result> caller = mapp.getCaller();
				return caller.delete(_url, null, Result.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					execute_postpager(0, true, false);
				}
			}
		}
	};
	/**
	 * A comment id of 0 sends nothing and shows a toast.
	 */
	protected void execute_delcomment(long commentid) {
		if (commentid != 0) {
			task_delcomment = new ProviderConnector<Result>(_context_, lstn_delcomment).execute(commentid, questionid);
		} else {
			toast("该评论不存在");
		}
	}
	protected void destroy_delcomment() {
		if (task_delcomment != null) {
			logger.debug("runing : " + (task_delcomment.getStatus() == AsyncTask.Status.RUNNING));
			task_delcomment.cancel(true);
		}
	}

	/**
	 * Adds a like to a question by question id. On success the list reloads, so the icon and count
	 * come from the server.
	 */
	private Listener<Result> lstn_sendpraise = new Listener<Result>() {
		private long _questionid;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params != null && params.length == 1) {
				_questionid = (Long) params[0];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public Result loading() throws ZuvException {
			String _url = mapp.getApisURL("/forum/question/flower");
			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("questionid", _questionid);
			try {
				ProviderCaller<Result> caller = mapp.getCaller();
				return caller.post_json(_url, _params, Result.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					logger.info("点赞成功");
					execute_postpager(0, true, false);
				}
			}
		}
	};
	protected void execute_praise(long questionid) {
		task_praise = new ProviderConnector<Result>(_context_, lstn_sendpraise).execute(questionid);
	}
	AsyncTask<Object, Void, Result> task_praise;
	protected void destory_sendpraise() {
		if (task_praise != null) {
			logger.debug("runing : " + (task_praise.getStatus() == AsyncTask.Status.RUNNING));
			task_praise.cancel(true);
		}
	}

	/**
	 * Removes a like by its flower id, which is the row's myflowerid.
	 */
	private Listener<Result> lstn_delpraise = new Listener<Result>() {
		private long _flowerid;// 点赞ID

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params != null && params.length == 1) {
				_flowerid = (Long) params[0];
			} else {
				throw new ZuvException("参数错误.", 101);
			}
		}

		@Override
		public Result loading() throws ZuvException {
			try {
				String _url = mapp.getApisURL("/forum/question/flower/" + _flowerid);

				ProviderCaller<Result> caller = mapp.getCaller();
				return caller.delete(_url, null, Result.class);
			} catch (ZuvException e) {
				throw e;
			}
		}

		@Override
		public void render(Result result) {
			if (result != null) {
				if (isTokenInvalid(result) && UserLogonShow()) {
					_execute_logout();
				} else if (!result.isSuccess()) {
					toast(result.getDescription());
				} else {
					logger.info("删除点赞成功");
					execute_postpager(0, true, false);
				}
			}
		}
	};
	protected void execute_delpraise(long flowerid) {
		task_delpraise = new ProviderConnector<Result>(_context_, lstn_delpraise).execute(flowerid);
	}
	protected void destroy_delpraise() {
		if (task_delpraise != null) {
			logger.debug("runing : " + (task_delpraise.getStatus() == AsyncTask.Status.RUNNING));
			task_delpraise.cancel(true);
		}
	}

	/**
	 * Formats a millisecond timestamp relative to the device clock: HH:mm for today, 昨天 for the
	 * day before, MM/dd within the current year, and yyyy/MM/dd otherwise. Any exception gives
	 * null.
	 */
	public static String getQuestionTime(long datatime) {
		String time;
		try {
			long create = datatime;
			Calendar now = Calendar.getInstance();
			int now_year = now.get(Calendar.YEAR);
			// 今天已过去的毫秒数
			long ms = (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now
					.get(Calendar.SECOND)) * 1000;
			long ms_now = now.getTimeInMillis(); // 获取现在日期的毫秒数
			// The calendar is reused to read the timestamp's year; now_year was taken before this
			// overwrite.
			now.setTimeInMillis(datatime);
			// ms is how much of today has passed. At 10:30:00 it is 37,800,000, so a time 10 hours
			// earlier (36,000,000 ms) counts as today, and one 11 hours earlier falls into the
			// following 86,400,000 ms window as yesterday. Future timestamps give a negative
			// difference and show as a time of day.
			if (ms_now - create < ms) {
				// 今天，显示时间
				SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
				time = format.format(new Date(datatime));
			} else if (ms_now - create < ms + 24 * 3600 * 1000) {
				// 昨天，显示昨天
				time = "昨天";
			} else if (now.get(Calendar.YEAR) == now_year) {
				// 同一年，显示月份和天数
				SimpleDateFormat format = new SimpleDateFormat("MM/dd", Locale.CHINA);
				time = format.format(new Date(datatime));
			} else {
				// 不同年份，显示年月日
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
				time = format.format(new Date(datatime));
			}
		} catch (Exception e) {
			e.printStackTrace();
			time = null;
		}
		return time;
	}

	/**
	 * After logon the input areas are shown and the list reloads from scratch. listCount is reset
	 * so only one page is requested, and per-user state such as likes and delete links then
	 * matches the new account.
	 */
	@Override
	public void onEventMainThread(UserLogonedEvent event) {
		logger.info("user logon");
		ll_fcomment_editin.setVisibility(View.VISIBLE);
		ll_fcomment_logoned.setVisibility(View.VISIBLE);
		ll_fcomment_nologon.setVisibility(View.GONE);

		pagenum = 0;
		listCount = 0;
		execute_postpager(pagenum, true, true);
	}

	/**
	 * Logoff hides the input areas and closes the editor, which also clears the reply target, but
	 * it does not reload the list.
	 */
	@Override
	public void onEventMainThread(UserLogoffedEvent event) {
		logger.info("user logout");
		ll_fcomment_nologon.setVisibility(View.VISIBLE);
		ll_fcomment_logoned.setVisibility(View.GONE);
		editMskVisable(false);
		ll_fcomment_editin.setVisibility(View.GONE);
	}

}
