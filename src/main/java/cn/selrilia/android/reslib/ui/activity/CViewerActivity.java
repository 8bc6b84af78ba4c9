package cn.selrilia.android.reslib.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.zuv.ZuvException;
import cc.zuv.android.IntentCaller;
import cc.zuv.android.httpprovider.ProviderCaller;
import cc.zuv.android.httpprovider.ProviderConnector;
import cc.zuv.android.httpprovider.ProviderListener;
import cc.zuv.android.httpprovider.impl.FileResult;
import cc.zuv.android.manager.ConnMan;
import cc.zuv.android.manager.PkgMan;
import cc.zuv.android.ui.ViewRenderCommonActivity;
import cc.zuv.android.ui.ViewRenderHandlerListener;
import cc.zuv.ios.support.HttpFileListener;
import cc.zuv.ios.support.httpconn.HttpConn;
import cc.zuv.ios.support.httpconn.IHttpConn;
import cc.zuv.lang.StringUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.event.RefreshCommentcountEvent;
import cn.selrilia.android.reslib.event.RefreshFavsEvent;
import cn.selrilia.android.reslib.event.StatEvent;
import cn.selrilia.android.reslib.event.UIHotDotEvent;
import cn.selrilia.android.reslib.event.UserLogoffedEvent;
import cn.selrilia.android.reslib.event.UserLogonedEvent;
import cn.selrilia.android.reslib.persist.PushMsg;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.User;
import cn.selrilia.android.reslib.provider.Listener;
import cn.selrilia.android.reslib.result.Result;
import cn.selrilia.android.reslib.ui.result.FavorFolderResult;
import cn.selrilia.android.reslib.ui.result.ResDelFavoriteResult;
import cn.selrilia.android.reslib.ui.result.ResDelPraiseResult;
import cn.selrilia.android.reslib.ui.result.ResPraiseIDResult;
import cn.selrilia.android.reslib.ui.result.ResourceItem;
import cn.selrilia.android.reslib.ui.result.RspFavoriteIDResult;
import cn.selrilia.android.reslib.ui.result.SubscribeResult;
import cn.selrilia.android.reslib.ui.result.UploadResult;
import cn.selrilia.android.reslib.ui.view.CViewer;
import cn.selrilia.android.reslib.ui.view.CViewerFooter;
import cn.selrilia.android.reslib.ui.view.CViewerHeader;
import cn.selrilia.android.reslib.ui.view.FileChooserPopWindow;
import cn.selrilia.android.reslib.ui.view.FontPopWindow;
import cn.selrilia.android.reslib.ui.view.TitleBar;
import cn.selrilia.android.reslib.utility.ContentMediaUtils;
import cn.selrilia.android.reslib.utility.MediaScannerNotifier;
import cn.selrilia.android.reslib.utility.ShareSDKUtils;

import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CViewerActivity extends CBaseCommonActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(CViewerActivity.class);

	/**
	 * Message codes posted by the background probe in validHeader and handled in handlerlistener;
	 * they must not clash with the other codes that the same handler dispatches.
	 */
	private static final int PREHTTP_CALLBACK_MSG_ERROR = 0x1001;
	private static final int PREHTTP_CALLBACK_MSG_MOVE = 0x1002;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each value
	 * has to stay distinct from the others so that a result reaches the right branch.
	 */
	public static final int REQUEST_OPEN_CUSTOMER_FILE_CHOOSER = 7;
	public static final int REQUEST_FILE_CHOOSER_PIC = 8;
	public static final int REQUEST_FILE_CHOOSER_TAKE_PIC = 9;
	public static final int REQUEST_FILE_CHOOSER_VOICE = 10;
	public static final int REQUEST_FILE_CHOOSER_VIDEO = 11;

	public static final int REQUEST_OPEN_PAYMENT = 21;

	/**
	 * Request codes for the system choosers that answer the web view's file-input callbacks,
	 * mUploadMessage and mFilePathCallback.
	 */
	public static final int REQUEST_OPEN_SYS_FILE_CHOOSER = 0x005a;
	public static final int REQUEST_OPEN_SYS_FILES_CHOOSER = 0x005b;

	/**
	 * Codes for the share-image probe. The shown code posts only SUCCESS, carrying either the
	 * resolved image URL or the default image URL as obj.
	 */
	private static final int SHARE_IMAGE_CALLBACK_MSG_SUCCESS = 0x1011;
	private static final int SHARE_IMAGE_CALLBACK_MSG_FAILURE = 0x1012;
	private static final String SHARE_TITLE = "我的分享";
	private static final String SHARE_URL = "http://www.app.example";
	private static final String SHARE_IAMGE_URL = "http://www.app.example/img/logo.png";

	/**
	 * Outcome codes for share callbacks. They are handled in PlatListener.handleMessage through
	 * UIHandler, not by handlerlistener.
	 */
	private static final int SHARE_CALLBACK_MSG_CANCEL = 17;
	private static final int SHARE_CALLBACK_MSG_COMPLETE = 18;
	private static final int SHARE_CALLBACK_MSG_ERROR = 19;

	/**
	 * Result codes posted by lstn_download and handled in handlerlistener, which shows the outcome
	 * to the user.
	 */
	private static final int IMG_DOWNLOAD_SUCCESS = 0x1031;
	private static final int IMG_DOWNLOAD_FAIL = 0x1032;

	/**
	 * Titles longer than this are cut to MAX_TITLE_LEN - 3 characters plus "...", so a shown title
	 * never exceeds 10 characters.
	 */
	private static final int MAX_TITLE_LEN = 10;
	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes. uploadVideo rejects larger files with
	 * UPLOAD_FILE_OVER_SIZE before any upload task starts.
	 */
	private static final int MAX_VIDEO_UPLOAD_SIZE = 30 * 1024 * 1024;

	/**
	 * URL used when no para1 extra is given. action_exec_reload never loads it, and
	 * lstn_resource_item treats it like an empty URL that the server's weburl may replace.
	 */
	private String blank_page = "about:blank";

	/**
	 * Created in rend around handlerlistener. validHeader, the share probe, the upload and
	 * download listeners and execute_webview_js all post to it, so it is null until rend runs.
	 */
	protected Handler _handler_;

	private TitleBar _titlebar_;
	private ProgressBar _loading_bar_;
	private CViewer viewer;
	private CViewerHeader viewerheader;
	private CViewerFooter viewerfooter;

	/**
	 * Resource id from the para6 extra, -1 when absent. Comments, favorites, praise, counts and
	 * the font-size button act only when it is positive.
	 */
	private long itemid;
	/**
	 * Notification id from the para7 extra, -1 when absent. A positive value makes rend cancel
	 * that notification and mark its stored message as read.
	 */
	private int notiid;

	/**
	 * Pending web view file-input callbacks. Each is held until onActivityResult delivers a value
	 * to it and is then cleared, so it is answered once.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;

	/**
	 * Id the page passed to exec_show_upload. Every upload result is reported back to the page
	 * with this id so the page can match it to its request.
	 */
	private String m_upload_id;
	/**
	 * Path the camera is told to write to in proc_take_pic. It is read back when
	 * REQUEST_FILE_CHOOSER_TAKE_PIC returns.
	 */
	private String m_camera_pic_path;

	/**
	 * Created on UPLOAD_FILE_START and dismissed by handleUploadResult once the upload reports any
	 * outcome.
	 */
	ProgressDialog m_upload_progressdialog;

	/**
	 * Runs on the UI thread for every message sent to _handler_. The UPLOAD_FILE_* codes are not
	 * declared here and come from the superclass; the other codes are the constants above, plus
	 * the raw network code.
	 */
	private ViewRenderHandlerListener handlerlistener = new ViewRenderHandlerListener() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE_IMAGE_CALLBACK_MSG_SUCCESS:
				String imageurl = (String) msg.obj;
				// The image URL in obj is the one resolved by the HEAD probe in action_exec_share.
				ShareSDKUtils.showShare(new PlatListener(), _context_, _share_title, _share_content, imageurl, _share_url);
				break;
			case SHARE_IMAGE_CALLBACK_MSG_FAILURE:
				ShareSDKUtils.showShare(new PlatListener(), _context_, _share_title, _share_content, _share_url, _share_url);
				break;
			// Success, failure, over-size and not-found uploads all go through handleUploadResult.
			// Over-size and not-found are sent to the page as "fail", so the page sees the same
			// result for them as for a server failure.
			case UPLOAD_FILE_SUCCESS:
				UploadItem uploaditem_success = (UploadItem) msg.obj;
				handleUploadResult("success", uploaditem_success);
				break;
			case UPLOAD_FILE_FAIL:
				UploadItem uploaditem_fail = (UploadItem) msg.obj;
				handleUploadResult("fail", uploaditem_fail);
				break;
			case UPLOAD_FILE_CANCEL:
				UploadItem uploaditem_cancle = (UploadItem) msg.obj;
				handleUploadResult("cancle", uploaditem_cancle);
				break;
			case UPLOAD_FILE_OVER_SIZE:
				UploadItem uploaditem_fail_oversize = (UploadItem) msg.obj;
				handleUploadResult("fail", uploaditem_fail_oversize);
				break;
			case UPLOAD_FILE_NOT_FOUND:
				UploadItem uploaditem_fail_notfound = (UploadItem) msg.obj;
				handleUploadResult("fail", uploaditem_fail_notfound);
				break;
			case UPLOAD_FILE_START:
				// A new dialog is built for each upload start. It cannot be cancelled by back or
				// outside touch, so it stays up until handleUploadResult dismisses it.
				m_upload_progressdialog = new ProgressDialog(_container_);
				m_upload_progressdialog.setMessage("正在上传，请稍等......");
				m_upload_progressdialog.setCancelable(false);
				m_upload_progressdialog.setCanceledOnTouchOutside(false);
				m_upload_progressdialog.show();
				break;
			case PREHTTP_CALLBACK_MSG_ERROR:
				// The viewer's error message is shown only while customerr is set; otherwise the
				// probe error is ignored.
				if (customerr)
					viewer.ShowErrorMessage("请求失败");
				break;
			case PREHTTP_CALLBACK_MSG_MOVE:
				// A redirect Location reported by validHeader is loaded only when redirect is set
				// and the header value is non-empty.
				if (redirect) {
					String location = (String) msg.obj;
					logger.debug("location " + location);
					if (StringUtils.NotEmpty(location)) {
						viewer.loadUrl(location);
					}
				}
				break;
			case IMG_DOWNLOAD_SUCCESS:
				String path = (String) msg.obj;
				logger.debug("path " + path);
				// Success is shown only if the file really exists at the reported path.
				// MediaScannerNotifier is then created with that path so the new image can be
				// found among media files.
				File file = new File(path);
				if (file.exists()) {
					Toast toast = Toast.makeText(_context_, "图片已保存到相册", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					new MediaScannerNotifier(_context_, path);
				} else {
					toast("保存失败");
				}
				break;
			case IMG_DOWNLOAD_FAIL:
				toast("图片保存失败");
				break;
			// validHeader posts this code when ConnMan reports no active network. It is shown only
			// when customerr is set.
			case 20481:
				if (customerr)
					viewer.ShowErrorMessage("无可用网络,请检查网络设置后再试.");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives page events from CViewer: title, load progress, start and finish, scrolling, and
	 * link actions such as calls, mail and file choosers.
	 */
	private CViewer.Listener viewlistener = new CViewer.Listener() {
		private IntentCaller ic = new IntentCaller();

		@Override
		public void on_title(String title) {
			// Page titles go through the same truncation as the launch title.
			action_exec_title(title);
		}

		@Override
		public void on_icon(Bitmap icon) {
		}

		@Override
		public void on_progress(int progress) {
			// 100 hides the bar. Any other value shows it if it was hidden and sets its progress,
			// so the bar comes back as soon as a new load starts.
			if (progress == 100) {
				_loading_bar_.setVisibility(View.INVISIBLE);
			} else {
				if (View.INVISIBLE == _loading_bar_.getVisibility()) {
					_loading_bar_.setVisibility(View.VISIBLE);
				}
				_loading_bar_.setProgress(progress);
			}
		}

		@Override
		public void on_start(String url, Bitmap favicon) {
			// Host of each page as it starts loading. is_own_page compares it against the app's
			// server hosts before the token is handed to the page. It is volatile because the JS
			// bridge reads it off the UI thread.
			page_host = Uri.parse(url).getHost();
		}

		@Override
		public void on_finish(String url) {
			// The close button is shown only while the viewer has back history, because without
			// history the back button already leaves the screen.
			int visibility = viewer.canGoBack() ? View.VISIBLE : View.GONE;
			_titlebar_.setCloseVisibility(visibility);
		}

		@Override
		public void on_error() {
		}

		@Override
		public void on_scroll(int l, int t, int oldl, int oldt) {
			// The header hides once the top offset reaches the header and footer heights together,
			// and shows again only at offset 0. For example, with heights 60 and 48 it hides at t
			// >= 108 and stays hidden until the page is scrolled fully back up.
			if (showheader && t >= viewerheader_height + viewerfooter_height
					&& viewerheader.getVisibility() == View.VISIBLE) {
				viewerheader.setVisibility(View.GONE);
			} else if (showheader && t == 0 && viewerheader.getVisibility() == View.GONE) {
				viewerheader.setVisibility(View.VISIBLE);
			}

			// The footer fades out when oldt exceeds 10 and fades back in when oldt is below -10.
			// The band between -10 and 10 keeps small movements from toggling it, and the
			// visibility checks stop the animation from restarting while it is already in that
			// state.
			if (shownavbar && oldt > 10 && viewerfooter.getVisibility() == View.VISIBLE) {
				Animation gone = AnimationUtils.loadAnimation(_container_, R.anim.animations_alpha_gone);
				viewerfooter.startAnimation(gone);
				viewerfooter.setVisibility(View.GONE);
			} else if (shownavbar && oldt < -10 && viewerfooter.getVisibility() == View.GONE) {
				Animation visable = AnimationUtils.loadAnimation(_container_, R.anim.animations_alpha_visable);
				viewerfooter.startAnimation(visable);
				viewerfooter.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void make_call(String phone) {
			Intent intent = ic.make_call(phone);
			startActivity(intent);
		}

		@Override
		public void send_email(String addr) {
			Intent intent = ic.send_mail(addr, "", "");
			startActivity(intent);
		}

		@Override
		public void open_page(String url) {
			ViewerShow(url);
		}

		@Override
		public void open_taobao(String url) {
			// If the package is installed, the URL is handed to it through ACTION_VIEW. Otherwise
			// a fallback web page opens in a new viewer.
			PkgMan pkgman = new PkgMan(_context_);
			boolean installed = pkgman.isInstalled("com.taobao.taobao");
			if (installed) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else {
				ViewerShow("http://m.taobao.com");
			}
		}

		@Override
		public void open_file_chooser(ValueCallback<Uri> uploadMsg) {
			// Single-URI callback used by older web views. The chosen image returns under
			// REQUEST_OPEN_SYS_FILE_CHOOSER.
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(Intent.createChooser(i, "选择图片"), REQUEST_OPEN_SYS_FILE_CHOOSER);
		}

		@Override
		public boolean open_files_chooser(ValueCallback<Uri[]> filePathCallback) {
			// Any earlier pending callback is answered with null before it is replaced, so an
			// older request is never left without a value.
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
			}
			mFilePathCallback = filePathCallback;
			Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
			contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
			contentSelectionIntent.setType("image/*");

			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
			startActivityForResult(chooserIntent, REQUEST_OPEN_SYS_FILES_CHOOSER);
			// Returning true tells the web view that the chooser was started and the callback will
			// be answered later in onActivityResult.
			return true;
		}
	};

	/**
	 * Handles the title bar. The right button is either share or font size, depending on the text
	 * that set_share or action_exec_fontsize last put on it.
	 */
	private View.OnClickListener navbarlistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.title_left_btn:
				action_exec_back();
				break;
			case R.id.title_left_txt:
				finish();
				break;
			case R.id.title_right_btn:
				TextView rightbtn = (TextView) getView(_titlebar_, R.id.title_right_btn);
				// set_share puts the share string on the button. action_exec_fontsize clears the
				// text and sets the font icon, so any other text opens the font popup.
				if (getString(R.string.resource_share).equals(rightbtn.getText())) {
					action_exec_share();
				} else {
					// The popup is created on first use and then reused. Its listener applies the
					// chosen size to the viewer and saves the index under "font_size", which
					// action_exec_fontsize reads on the next start.
					if (fontpop == null) {
						fontpop = new FontPopWindow(_container_);
						fontpop.setListener(new FontPopWindow.Listener() {
							@Override
							public void set_web_font_size(WebSettings.TextSize textsize) {
								if (textsize != null)
									viewer.getSettings().setTextSize(textsize);
							}

							@Override
							public void save_text_size(int index) {
								mapp.SharePrefSave("font_size", index);
							}
						});
					}
					// The default of 1 matches the NORMAL mapping in action_exec_fontsize.
					fontpop.setIndicator(mapp.SharePrefLoad("font_size", 1));
					_titlebar_.setPopWindow(fontpop, _titlebar_);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Header callbacks all return false. A click opens the author's page only after
	 * lstn_resource_item has set a positive authoruserid.
	 */
	private CViewerHeader.Listener headerlistener = new CViewerHeader.Listener() {
		@Override
		public boolean on_click() {
			if (authoruserid > 0) {
				Intent intent = new Intent(_context_, CUserHomePageActivity.class);
				intent.putExtra("userid", authoruserid);
				startActivity(intent);
			}
			return false;
		}

		@Override
		public boolean on_subscribe() {
			action_exec_subscribe();
			return false;
		}
	};

	/**
	 * Footer actions delegate to the action_exec_* methods. Download does nothing and only returns
	 * false.
	 */
	private CViewerFooter.Listener footerlistener = new CViewerFooter.Listener() {
		@Override
		public boolean on_comment() {
			action_exec_comment();
			return false;
		}

		@Override
		public boolean on_praise() {
			action_exec_praise();
			return false;
		}

		@Override
		public boolean on_favorite() {
			action_exec_favorite();
			return false;
		}

		@Override
		public boolean on_download() {
			return false;
		}

		@Override
		public boolean on_share() {
			action_exec_share();
			return false;
		}
	};

	@Override
	public void prev(Bundle savedInstanceState) {
		// Reads the launch extras. The other lifecycle hooks depend on the fields set here: url,
		// pre, shownavbar, showheader, wtitle, itemid and notiid.
		super.prev(savedInstanceState);
		setContentView(R.layout.activity_viewer);

		ShareSDK.initSDK(this);

		// Kept for post, which checks for an active network before starting requests.
		connman = new ConnMan(_context_);

		setRefreshUiOnResume(false);
		setStopLoadDataOnPause(true);

		String domain = getIntent().getStringExtra("domain");
		String action = getIntent().getStringExtra("action");
		String sign = getIntent().getStringExtra("sign");
		String verc = getIntent().getStringExtra("verc");

		String para = getIntent().getStringExtra("para1");
		// A missing para1 falls back to blank_page, which action_exec_reload will not load. The
		// page then appears only if lstn_resource_item supplies a weburl.
		url = (para == null ? blank_page : para);
		String para1 = getIntent().getStringExtra("para2");
		// para2 to para4 are strings parsed with Boolean.parseBoolean: only "true", in any case,
		// gives true. A missing or other value gives false.
		pre = (para1 == null ? false : Boolean.parseBoolean(para1));
		para1 = getIntent().getStringExtra("para3");
		shownavbar = (para1 == null ? false : Boolean.parseBoolean(para1));
		para1 = getIntent().getStringExtra("para4");
		showheader = (para1 == null ? false : Boolean.parseBoolean(para1));
		wtitle = getIntent().getStringExtra("para5");
		itemid = getIntent().getLongExtra("para6", -1L);
		notiid = getIntent().getIntExtra("para7", -1);
		// Built only for the info log below. It records the intent action, the routing extras and
		// the resolved url and pre values.
		displaystr = new StringBuffer();
		if ("cn.selrilia.android.reslib.action.ui.viewer".equalsIgnoreCase(_action_)) {
			displaystr.append("应用请求").append("\r\n");
		} else if ("cn.selrilia.android.reslib.action.ui.notifier".equalsIgnoreCase(_action_)) {
			displaystr.append("通知栏请求").append("\r\n");
		} else {
			displaystr.append("未知请求").append("\r\n");
		}
		displaystr.append("domain:").append(domain).append("\r\n");
		displaystr.append("action:").append(action).append("\r\n");
		displaystr.append("sign:").append(sign).append("\r\n");
		displaystr.append("verc:").append(verc).append("\r\n");
		displaystr.append("url:").append(url).append("\r\n");
		displaystr.append("pre:").append(pre).append("\r\n");
		logger.info(displaystr.toString());

		postPageInterEvent(this);
	}

	@Override
	public void find() {
		_titlebar_ = (TitleBar) getView(R.id.title_bar);
		_loading_bar_ = (ProgressBar) getView(R.id.loading_bar);
		viewer = (CViewer) getView(R.id.viewer);
		viewerheader = (CViewerHeader) getView(R.id.viewer_header);
		viewerfooter = (CViewerFooter) getView(R.id.viewer_footer);

		// getDimension returns pixels as a float and the cast truncates, for example 48.7 to 48.
		// on_scroll uses these heights as its hide threshold.
		viewerfooter_height = (int) getResources().getDimension(R.dimen.cview_tab_nav_bar_height);
		viewerheader_height = (int) getResources().getDimension(R.dimen.webview_author_height1);
	}

	@Override
	public void bind() {
		// The left button, left text and right button share navbarlistener, which tells them apart
		// by view id.
		_titlebar_.setBtnLeftOnclickListener(navbarlistener);
		_titlebar_.setBtnRightOnclickListener(navbarlistener);
		_titlebar_.setTextLeftOnclickListener(navbarlistener);
		viewerheader.setListener(headerlistener);
		viewerfooter.setListener(footerlistener);
	}

	@SuppressLint("AddJavascriptInterface")
	@Override
	public void rend() {
		_titlebar_.setVisibility(View.VISIBLE, View.VISIBLE);
		_titlebar_.setBtnLeftImage(R.mipmap.icon_titlebar_back);
		_titlebar_.setTitleText(R.string.label_title_viewer);

		// The handler is created before the JS interface and listeners are attached, so page
		// callbacks that post results find it ready.
		_handler_ = new ViewRenderCommonActivity.SafeHandler(_container_, handlerlistener);

		// Appends the app's version name and version code to the viewer's user agent, so pages can
		// identify the app build that loaded them.
		String extraua = " XbdPskb/" + mapp.getAppVerName();
		extraua += " XbdBuild/" + mapp.getAppVerCode();
		viewer.appendUserAgent(extraua);
		// Exposes _InterfaceJS to page scripts under the name in jsExtendsInterfaceName.
		viewer.addJavascriptInterface(new _InterfaceJS(), jsExtendsInterfaceName);
		viewer.setListener(viewlistener);
		viewer.setCacheEnable(true, mapp.getStoragePath("/cache/webview"));

		// When opened from a notification, it removes the notification, marks the matching PushMsg
		// row as read, and posts UIHotDotEvent(true) so other screens can refresh their indicator.
		if (notiid > 0) {
			mapp.notifierCancel(notiid);
			mapp.DbSave(PushMsg.class, "readed = 1", "notiid = " + notiid);
			postEvent(new UIHotDotEvent(true));
		}

		// Sets the launch title and font size before loading, so the first page render already
		// uses the stored text size.
		action_exec_title(wtitle);
		action_exec_fontsize();
		action_exec_reload();
	}

	@Override
	public void post() {
		// Favorite folders are fetched only for common or third-party logins with a network.
		// Resource details are fetched only for a positive itemid when the header or footer is
		// wanted or the URL still has to come from the server.
		boolean available = connman.isActiveAvailable();
		if (available && (mapp.isCommonLogin() || mapp.isThirdLogin()))
			execute_postfavdirs();
		if (available && itemid > 0 && (shownavbar || showheader || StringUtils.IsEmpty(url))) {
			execute_resource_item(itemid);
		}
	}

	@Override
	public void _destroy() {
		super._destroy();

		_destroy_logout();

		destroy_resource_item();
		destroy_imgdownload();
		destroy_favorite();
		destroy_unfavorite();
		destroy_postfavdirs();
		destroy_praise();
		destroy_unpraise();
		destroy_subscribe();
		destroy_unsubscrise();
		destroy_uploadfile();
		destory_getArticleCount();

		if (viewer != null) {
			viewer.destroy();
		}
	}

	@Override
	public void cancel_loaddata() {
		super.cancel_loaddata();

		_destroy_logout();

		destroy_resource_item();
		destroy_imgdownload();
		destroy_favorite();
		destroy_unfavorite();
		destroy_postfavdirs();
		destroy_praise();
		destroy_unpraise();
		destroy_subscribe();
		destroy_unsubscrise();
		destroy_uploadfile();
		destory_getArticleCount();
	}

	@Override
	protected void on_page_remain(long remain) {
		StatEvent stat = new StatEvent();
		stat.setStatid(3);
		stat.setPageid(5);
		stat.setResid(itemid);
		stat.setStaytime(remain);
		postEvent(stat);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action_exec_back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onEventMainThread(UserLogonedEvent event) {
		logger.trace("user logon");

		User user = event.getData();
		// Login type 3 is skipped. For other logins the token is pushed into the page only if it
		// is one of the app's own hosts, the counts are refreshed for a known resource, and the
		// folders are fetched again.
		if (user != null && user.getLoginType() != 3) {
			String token = mapp.getTokenKey();
			long userid = mapp.getUserId_2();
			// The token and user id are put into the script text inside single quotes.
			if (is_own_page())
				execute_webview_js("JsNoticeLoginInfo('" + token + "','" + userid + "')");

			if (itemid > 0) {
				execute_getArticleCount(itemid);
			}

			execute_postfavdirs();
		}
	}

	@Override
	public void onEventMainThread(UserLogoffedEvent event) {
		logger.trace("user logout");

		User user = event.getData();
		// Mirrors the logon handler without the token push, so per-user marks such as praise and
		// favorite are re-read from the server.
		if (user != null && user.getLoginType() != 3) {
			if (itemid > 0) {
				execute_getArticleCount(itemid);
			}

			execute_postfavdirs();
		}
	}

	/**
	 * Probes the URL on a new thread with redirects turned off, so a 301 or 302 is seen with its
	 * Location header. Only 404 and 500 count as errors, an IOException also does, and every other
	 * status posts nothing.
	 */
	private void validHeader(final String url) {
		new Thread() {
			@Override
			public void run() {
				ConnMan _connman = new ConnMan(_context_);
				if (!_connman.isActiveAvailable()) {
					// Without a network the probe posts the no-network code and stops before
					// making a request.
					_handler_.obtainMessage(20481).sendToTarget();
					return;
				}
				try {
					IHttpConn.Response response = HttpConn.connect(url).followRedirects(false).get();
					int status = response.statusCode();

					if (status == 404 || status == 500) {
						_handler_.obtainMessage(PREHTTP_CALLBACK_MSG_ERROR).sendToTarget();
					} else if (status == 301 || status == 302) {
						// This local url shadows the parameter and holds the redirect target,
						// which may be null if the header is missing.
						String url = response.header("Location");
						_handler_.obtainMessage(PREHTTP_CALLBACK_MSG_MOVE, url).sendToTarget();
					}
				} catch (IOException e) {
					_handler_.obtainMessage(PREHTTP_CALLBACK_MSG_ERROR).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Dismisses the upload dialog if it is showing, then calls the page's
	 * exec_set_upload_file_path. For example, a success for id "a1" with file "x.jpg" runs
	 * exec_set_upload_file_path('success','a1','x.jpg'), and a failure with no file name passes
	 * ''.
	 */
	private void handleUploadResult(String resultstr, UploadItem uploadItem) {
		if (m_upload_progressdialog != null && m_upload_progressdialog.isShowing()) {
			m_upload_progressdialog.dismiss();
		}
		String s = StringUtils.NotEmpty(uploadItem.uploadfile) ? uploadItem.uploadfile
				: "";
		execute_webview_js("exec_set_upload_file_path('" + resultstr + "','" + uploadItem.uploadid + "','" + s + "')");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes each returning screen by request code. Only the branches below act; other codes
		// fall through with nothing done.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_OPEN_SYS_FILE_CHOOSER) {
			if (mUploadMessage != null) {
				// A cancel or missing data gives null, so the web view callback still receives an
				// answer.
				Uri data1 = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
				if (data1 != null) {
					// A content URI is turned into a file URI when a file path can be resolved.
					// Otherwise the original URI is passed on.
					String imagePath = ContentMediaUtils.getPath(this, data1);
					if (StringUtils.NotEmpty(imagePath)) {
						data1 = Uri.parse("file:///" + imagePath);
					}
				}
				mUploadMessage.onReceiveValue(data1);
				mUploadMessage = null;
			}
		} else if (requestCode == REQUEST_OPEN_SYS_FILES_CHOOSER) {
			Uri[] results = null;
			// Check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				String dataString = data.getDataString();
				logger.info("camera_dataString : " + dataString);
				if (dataString != null) {
					results = new Uri[] { Uri.parse(dataString) };
				}
			}
			mFilePathCallback.onReceiveValue(results);
			mFilePathCallback = null;
		} else if (requestCode == REQUEST_OPEN_CUSTOMER_FILE_CHOOSER) {
			// The custom chooser returns the UPLOAD_FILE_* codes as its result code. The page is
			// told 2 with the image paths on success, 3 on failure and 1 on cancel, and any other
			// result code notifies nothing.
			if (resultCode == UPLOAD_FILE_SUCCESS) {
				toast("上传成功");
				String paths = data.getStringExtra("image_paths");
				execute_webview_js("notifyUploadResult(2,'" + paths + "')");
			} else if (resultCode == UPLOAD_FILE_FAIL) {
				toast("上传失败");
				execute_webview_js("notifyUploadResult(3,'')");
			} else if (resultCode == UPLOAD_FILE_CANCEL) {
				toast("上传取消");
				execute_webview_js("notifyUploadResult(1,'')");
			}
		} else if (requestCode == REQUEST_FILE_CHOOSER_PIC) {
			if (data != null) {
				// The id goes onto the result intent because uploadPic reads it back from there.
				data.putExtra("id", m_upload_id);
				uploadPic(data);
			}
		} else if (requestCode == REQUEST_FILE_CHOOSER_TAKE_PIC) {
			// The camera's result code is not checked. Whether the photo file exists at
			// m_camera_pic_path decides between an upload of type 5 and a "file missing" toast.
			if (StringUtils.NotEmpty(m_camera_pic_path)) {
				File takephoto = new File(m_camera_pic_path);
				if (takephoto.exists()) {
					execute_uploadfile(
							mapp.getFileURL("/file"),
							5, takephoto, m_upload_id);
				} else {
					toast("文件不存在");
				}
			}
		} else if (requestCode == REQUEST_FILE_CHOOSER_VOICE) {
			if (data != null) {
				// The recorder returns its file path in the "audiopath" extra. An existing file is
				// uploaded with type 6.
				String voicepath = data.getStringExtra("audiopath");
				logger.debug("voicepath=" + voicepath);
				if (StringUtils.NotEmpty(voicepath)) {
					File voicefile = new File(voicepath);
					if (voicefile.exists()) {
						execute_uploadfile(
								mapp.getFileURL("/file"),
								6, voicefile, m_upload_id);
					} else {
						toast("文件不存在");
					}
				}
			}
		} else if (requestCode == REQUEST_FILE_CHOOSER_VIDEO) {
			if (data != null) {
				// The id goes onto the result intent because uploadVideo reads it back from there.
				data.putExtra("id", m_upload_id);
				uploadVideo(data);
			}
		} else if (requestCode == REQUEST_OPEN_PAYMENT) {
			// Any payment result other than 1 closes this screen.
			if (resultCode != 1) {
				finish();
			}
		}
	}

	/**
	 * Resolves the picked image to a file path and uploads it with type 5. If the path cannot be
	 * resolved or the file is missing, nothing is sent to the page.
	 */
	private void uploadPic(Intent data) {
		if (data == null) {
			return;
		}

		Uri uri = data.getData();
		logger.debug("choose img:" + uri);

		String imgPath = ContentMediaUtils.getPath(this, uri);
		logger.debug("imgPath=" + imgPath);

		if (StringUtils.NotEmpty(imgPath)) {
			File file = new File(imgPath);
			if (file.exists()) {
				execute_uploadfile(mapp.getFileURL("/file"),
						5, file, data.getStringExtra("id"));
			}
		}
	}

	public void uploadVideo(Intent data) {
		if (data != null) {
			Uri uri = data.getData();
			String id = data.getStringExtra("id");
			String videoPath = "";
			String uriStr = uri.toString();
			logger.info("uri=" + uriStr);
			if (uriStr.startsWith("file://")) {
				videoPath = uri.getPath();
			} else if (uriStr.startsWith("content://")) {
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA },
							null, null, null);
					// A null cursor returns without posting any result, so the page hears nothing
					// for this request.
					if (null == cursor) {
						return;
					}
					cursor.moveToFirst();
					videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				} finally {
					// The finally block closes the cursor on every path, including the early
					// return and exceptions.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}

			logger.debug("choose video:" + videoPath);

			if (StringUtils.NotEmpty(videoPath)) {
				File file = new File(videoPath);
				if (file.exists()) {
					if (file.length() > MAX_VIDEO_UPLOAD_SIZE) {
						_handler_.obtainMessage(UPLOAD_FILE_OVER_SIZE,
								new UploadItem(id, "")).sendToTarget();
					} else {
						execute_uploadfile(mapp.getFileURL("/file"),
								7, file, data.getStringExtra("id"));
					}
				} else {
					_handler_.obtainMessage(UPLOAD_FILE_NOT_FOUND,
							new UploadItem(id, "")).sendToTarget();
				}
			} else {
				_handler_.obtainMessage(UPLOAD_FILE_NOT_FOUND,
						new UploadItem(id, "")).sendToTarget();
			}
		}
	}

	private void action_exec_title(String title) {
		if (StringUtils.NotEmpty(title)) {
			// An 11-character title such as "abcdefghijk" becomes "abcdefg...", which is 10
			// characters. A title of exactly 10 characters is kept as it is.
			String s = (title.length() > MAX_TITLE_LEN ? (title.substring(0,
					MAX_TITLE_LEN - 3) + "...") : title);
			_titlebar_.setTitleText(s);
		}
	}

	private void action_exec_fontsize() {
		// Font control is offered only for resources. The right button becomes the font icon, and
		// the stored index 0 to 3 maps to SMALLER through LARGEST; any other index leaves the
		// viewer's size unchanged.
		if (itemid > 0) {
			_titlebar_.setBtnRight("");
			_titlebar_.setBtnRightImage(R.mipmap.icon_font_size, true);
			int textsize_index = mapp.SharePrefLoad("font_size", 1);
			WebSettings.TextSize textsize = null;
			switch (textsize_index) {
			case 0:
				textsize = WebSettings.TextSize.SMALLER;
				break;
			case 1:
				textsize = WebSettings.TextSize.NORMAL;
				break;
			case 2:
				textsize = WebSettings.TextSize.LARGER;
				break;
			case 3:
				textsize = WebSettings.TextSize.LARGEST;
				break;
			default:
				break;
			}
			if (textsize != null)
				viewer.getSettings().setTextSize(textsize);
		}
	}

	private void action_exec_reload() {
		// Empty URLs and the blank placeholder are never loaded. With pre set, the header probe
		// runs on its own thread while loadUrl starts at once, so a probe error or redirect
		// arrives after loading has begun.
		if (viewer != null && StringUtils.NotEmpty(url) && !blank_page.equalsIgnoreCase(url)) {
			if (pre) {
				validHeader(url);
			}
			viewer.loadUrl(url);
		}
	}

	public void action_exec_back() {
		// Steps back in page history while there is any. Otherwise ContainerShow runs before
		// finish, so leaving the last page also calls ContainerShow.
		if (viewer != null && viewer.canGoBack()) {
			viewer.goBack();
		} else {
			ContainerShow();
			finish();
		}
	}

	/**
	 * Offers save or cancel for a page image. Saving requires a URL containing the file separator;
	 * the extension comes from the last path segment and defaults to jpg, so ".../logo.png" is
	 * saved as "<current millis>.png" under mapp.getImageSavePath.
	 */
	public void action_exec_save_img(final String imgurl) {
		String[] opts;
		opts = new String[] { "保存", "取消" };
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(_container_);
		dialog.setTitle("保存图片").setItems(opts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (opts[which].equals("保存")) {
					if (StringUtils.NotNull(imgurl) && imgurl.lastIndexOf(File.separator) != -1) {
						String file_name = Uri.parse(imgurl).getLastPathSegment();
						String file_suffix = (file_name != null && file_name.lastIndexOf(".") != -1)
								? file_name.substring(file_name.lastIndexOf(".") + 1) : "jpg";
						execute_imgdownload(imgurl, mapp.getImageSavePath(System.currentTimeMillis() + "." + file_suffix));
					}
				} else if (opts[which].equals("取消")) {
					dialog.dismiss();
				}
			}
		}).create().show();
	}

	/**
	 * Share fields are filled by set_share from the page or by lstn_resource_item from the server.
	 * action_exec_share fills any that are still empty with defaults.
	 */
	private String _share_imageurl;
	private String _share_url;
	private String _share_title;
	private String _share_content;

	private void action_exec_share() {
		// Fallback chain: the title comes from the viewer's title, then SHARE_TITLE; the content
		// copies the title; the URL and image fall back to their constants. Each field keeps its
		// value once set.
		if (StringUtils.IsEmpty(_share_title) && viewer != null)
			_share_title = viewer.getTitle();
		if (StringUtils.IsEmpty(_share_title))
			_share_title = SHARE_TITLE;
		if (StringUtils.IsEmpty(_share_content))
			_share_content = _share_title;
		if (StringUtils.IsEmpty(_share_url))
			_share_url = SHARE_URL;
		if (StringUtils.IsEmpty(_share_imageurl))
			_share_imageurl = SHARE_IAMGE_URL;

		// A HEAD request with redirects off resolves the image on a background thread. A 301 or
		// 302 uses the Location header, a 200 keeps the URL, and any other status or an
		// IOException uses the default image; every branch posts SUCCESS, which opens the share
		// sheet on the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					IHttpConn.Response response = HttpConn.connect(_share_imageurl)
							.followRedirects(false).head();
					int status = response.statusCode();
					if (status == 301 || status == 302) {
						String url = response.header("Location");
						_handler_.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS, url)
							.sendToTarget();
					} else if (status == 200) {
						_handler_.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS,
							_share_imageurl).sendToTarget();
					} else {
						_handler_.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS,
							SHARE_IAMGE_URL).sendToTarget();
					}
				} catch(IOException e) {
					_handler_.obtainMessage(SHARE_IMAGE_CALLBACK_MSG_SUCCESS,
						SHARE_IAMGE_URL).sendToTarget();
				}
			}
		}.start();
	}

	private void action_exec_share(String title, String content, String url, String imgurl) {
		// Used by the page's exec_share. It shares the given values directly, with no image probe
		// and without changing the stored share fields.
		ShareSDKUtils.showShare(new PlatListener(), _context_, title, content, imgurl, url);
	}

	private void action_exec_comment() {
		// The comment list opens only for a known resource, but the stat event is posted every
		// time, keyed as itemid + "-" + url, for example "42-" followed by the page URL.
		if (itemid > 0) {
			Intent intent_comment = new Intent(this, CResourceCommentActivity.class);
			intent_comment.putExtra("res_id", itemid);
			startActivity(intent_comment);
		}
		postStatCommentEvent(itemid + "-" + url);
	}

	private void action_exec_praise() {
		// Toggles praise: a non-zero flowerid removes the existing praise, otherwise a new one is
		// posted. The stat records flowerid as it was before the request completes; users not
		// logged in, or logged in anonymously, get the logon screen instead.
		if (mapp.isLogin() && !mapp.isAnonyLogin()) {
			if (flowerid != 0) {
				execute_unpraise(flowerid);
			} else {
				execute_praise(itemid);
			}
			postStatPraiseEvent(flowerid + "-" + url);
		} else {
			UserLogonShow();
		}
	}

	private void action_exec_favorite() {
		// A non-zero favoriteid removes the favorite. Otherwise, with no cached folders the
		// resource is favorited directly, and with folders the folder chooser opens and returns
		// early without posting the stat event.
		if (mapp.isLogin() && !mapp.isAnonyLogin()) {
			if (favoriteid != 0) {
				execute_unfavorite(favoriteid);
			} else {
				@SuppressWarnings("unchecked")
				List<FavorFolderResult.FavorFolderItem> dirs_cache = (List<FavorFolderResult.FavorFolderItem>) mapp.VarLoad("fav_dirs", "fav_dirs_identity");
				if (dirs_cache == null || dirs_cache.isEmpty()) {
					execute_favorite(itemid);
				} else {
					Intent intent = new Intent(this, FavDirsChooserActivity.class);
					intent.putExtra("res_id", itemid);
					intent.putExtra("fav_from", 0);
					startActivity(intent);
					return;
				}
			}
			postStatFavoriteEvent(itemid + "-" + url);
		} else {
			UserLogonShow();
		}
	}

	private void action_exec_subscribe() {
		if (mapp.isLogin() && !mapp.isAnonyLogin()) {
			// Toggles subscription only when the author is known, but the stat event is still
			// posted, with is_subscribe as it was before the request.
			if (authoruserid > 0) {
				if (is_subscribe) {
					execute_unsubscrise(authoruserid);
				} else {
					execute_subscribe(authoruserid);
				}
			}
			postStatSubscribeEvent(is_subscribe + "-" + authoruserid + "-" + url);
		} else {
			UserLogonShow();
		}
	}

	/**
	 * Posts the script to _handler_, so callers on JS bridge or worker threads still run it on the
	 * handler's thread. The viewer check skips the call once the viewer field is null.
	 */
	public void execute_webview_js(final String method) {
		_handler_.post(new Runnable() {
			@Override
			public void run() {
				if (viewer != null)
					viewer.LoadJavaScript(method);
			}
		});
	}

	/**
	 * Carries the page's upload id and the server file name from the upload listener to
	 * handleUploadResult through _handler_.
	 */
	private class UploadItem {
		public String uploadid;
		public String uploadfile;

		public UploadItem(String uploadid, String uploadfile) {
			this.uploadid = uploadid;
			this.uploadfile = uploadfile;
		}
	}

	/**
	 * Receives share outcomes and forwards each as a message through UIHandler back to this
	 * object's handleMessage. The toasts and script calls therefore go through UIHandler rather
	 * than running directly in the SDK callback.
	 */
	private class PlatListener implements PlatformActionListener, Handler.Callback {

		@Override
		public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
			Message msg = new Message();
			msg.what = SHARE_CALLBACK_MSG_COMPLETE;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}

		@Override
		public void onError(Platform platform, int i, Throwable throwable) {
			logger.error(throwable.getMessage());
			Message msg = new Message();
			msg.what = SHARE_CALLBACK_MSG_ERROR;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}

		@Override
		public void onCancel(Platform platform, int i) {
			Message msg = new Message();
			msg.what = SHARE_CALLBACK_MSG_CANCEL;
			msg.obj = platform;
			UIHandler.sendMessage(msg, this);
		}

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHARE_CALLBACK_MSG_COMPLETE:
				toast("分享成功");
				if (itemid > 0) {
					postStatShareEvent(String.valueOf(itemid));
				}
				// The page's JsNoticeShareStatus receives true only on completion; cancel and
				// error both send false.
				execute_webview_js("JsNoticeShareStatus(" + true + ")");
				break;
			case SHARE_CALLBACK_MSG_CANCEL:
				toast("用户取消");
				execute_webview_js("JsNoticeShareStatus(" + false + ")");
				break;
			case SHARE_CALLBACK_MSG_ERROR:
				toast("分享失败");
				execute_webview_js("JsNoticeShareStatus(" + false + ")");
				break;
			}
			// After any share outcome, the counts are re-fetched for a known resource, so the
			// footer's share count can update.
			if (itemid > 0) 
				execute_getArticleCount(itemid);
			return true;
		}
	}

	/**
	 * Methods exposed to page scripts. They run on the web view's bridge thread, not the UI
	 * thread, so UI work inside them is wrapped in runOnUiThread.
	 */
	public class _InterfaceJS {
		@JavascriptInterface
		public void trace(String message) {
			logger.trace(message);
		}

		@JavascriptInterface
		public long get_userid() {
			return mapp.getUserId_2();
		}

		@JavascriptInterface
		public String get_accesstoken() {
			// Pages outside the app's hosts receive an empty string instead of the token.
			return is_own_page() ? mapp.getTokenKey() : "";
		}

		@JavascriptInterface
		public String get_version() {
			return mapp.getAppVerName();
		}

		@JavascriptInterface
		public void exec_show_upload(String id, int type, String ext, String param) {
			logger.info("exec_show_upload: " + id + "," + type + "," + ext + "," + param);

			// Stored before the popup opens, because the result comes back later through
			// onActivityResult, which reads this id to tag the upload.
			m_upload_id = id;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FileChooserPopWindow popWindow = new FileChooserPopWindow(_context_,
							new FileChooserPopWindow.FileChoosePopListener() {
						@Override
						public void proc_pic() {
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(intent,
									REQUEST_FILE_CHOOSER_PIC);
						}

						@Override
						public void proc_take_pic() {
							// The photo goes into the cache image folder, which is created when
							// missing. The file is named from the current time in the
							// yyyy_MM_dd_HH_mm_ss format plus ".jpg". If no storage path is
							// available, the camera is not started.
							String img_dir_path = mapp.getStoragePath("/cache/imgs");

							if (StringUtils.NotEmpty(img_dir_path)) {
								File dir = new File(img_dir_path);
								if (!dir.exists()) {
									dir.mkdirs();
								}

								m_camera_pic_path = img_dir_path
										+ File.separator
										+ new SimpleDateFormat(
												"yyyy_MM_dd_HH_mm_ss",
												Locale.CHINA)
												.format(new Date(
														System.currentTimeMillis()))
												+ ".jpg";

								logger.debug("takephoto path="
										+ m_camera_pic_path);

								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								File out = new File(m_camera_pic_path);
								Uri uri = Uri.fromFile(out);
								// EXTRA_OUTPUT makes the camera write to m_camera_pic_path, which
								// the TAKE_PIC branch then checks for.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

								startActivityForResult(intent,
										REQUEST_FILE_CHOOSER_TAKE_PIC);
							}
						}

						@Override
						public void proc_voice() {
							Intent intent = new Intent(_context_,
									CResourceSoundRecordActivity.class);
							startActivityForResult(intent,
									REQUEST_FILE_CHOOSER_VOICE);
						}

						@Override
						public void proc_video() {
							Intent intent = new Intent();
							intent.setType("video/*");
							intent.setAction(Intent.ACTION_PICK);
							startActivityForResult(intent,
									REQUEST_FILE_CHOOSER_VIDEO);
						}

					}, id, type);

					popWindow.showAtLocation(viewer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			});

		}

		@JavascriptInterface
		public void exec_open_url(String resid, String url, String doctype, String showstyle) {
			logger.info("exec_open_url: " + resid + "," + url + "," + doctype + "," + showstyle);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String page = "viewer";
					boolean pre = false;
					String title = "";
					boolean shownavbar = true, showheader = false;
					// Empty strings give defaults: item 0, style -1 and type -1. Non-numeric text
					// makes Integer.parseInt throw.
					int itemid = (StringUtils.IsEmpty(resid) ? 0 : Integer.parseInt(resid));
					int notiid = -1;
					int show_style = (StringUtils.IsEmpty(showstyle) ? -1 : Integer.parseInt(showstyle));
					int doc_type = (StringUtils.IsEmpty(doctype) ? -1 : Integer.parseInt(doctype));

					// Style 0 picks by type: 0 shows navbar and header, 1 keeps the navbar only, 2
					// opens the series page, and others show neither. Style 1 shows neither, style
					// 2 opens the score page, and any other style keeps the navbar only. For
					// example, showstyle "0" with doctype "2" calls SeriesShow.
					if (show_style == 0) {
						if (doc_type == 0) {
							shownavbar = true;
							showheader = true;
						} else if (doc_type == 2) {
							page = "series";
						} else if (doc_type != 1) {
							shownavbar = false;
							showheader = false;
						}
					} else if (show_style == 1) {
						shownavbar = false;
						showheader = false;
					} else if (show_style == 2) {
						page = "score";
					}

					if (page.equals("viewer")) {
						ViewerShow(url, pre, title, shownavbar, showheader, itemid, notiid);
					} else if (page.equals("series")) {
						SeriesShow(title, itemid, notiid);
					} else if (page.equals("score")) {
						ScoreShow("", notiid);
					}
				}
			});
		}

		@JavascriptInterface
		public void uploadFile(String actionurl, String method) {
			logger.info("uploadFile: " + actionurl + "," + method);
			// Both the action URL and the method are required; if either is empty the call is
			// ignored.
			if (StringUtils.IsEmpty(actionurl) || StringUtils.IsEmpty(method)) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(_context_, CWebImgsChooserActivity.class);
					intent.putExtra("action_url", actionurl);
					intent.putExtra("method", method);
					startActivityForResult(intent, REQUEST_OPEN_CUSTOMER_FILE_CHOOSER);
				}
			});
		}

		@JavascriptInterface
		public void exec_save_img(final String _imagurl) {
			logger.info("exec_save_img: " + _imagurl);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					action_exec_save_img(_imagurl);
				}
			});
		}

		@JavascriptInterface
		public void exec_browser_imgs(final String[] imgs, final int index) {
			logger.info("exec_browser_imgs: " + index);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Invalid arrays or out-of-range indexes are dropped silently, so the image
					// viewer only ever receives a valid starting index.
					if (imgs == null || imgs.length == 0 || index < 0 || index >= imgs.length) {
						return;
					}
					Intent imgviewer = new Intent(_context_, CImgsViewerActivity.class);
					imgviewer.putExtra("imgs", imgs);
					imgviewer.putExtra("index", index);
					startActivity(imgviewer);
				}
			});
		}

		@JavascriptInterface
		public void exec_login() {
			UserLogonShow();
		}

		@JavascriptInterface
		public void exec_share(String title, String content, String url, String imgurl) {
			action_exec_share(title, content, url, imgurl);
		}

		@JavascriptInterface
		public void set_share(final boolean show, final String title, final String content, final String url, final String imgurl) {
			logger.info("set_share:" + show + "," + title + "," + content
					+ "," + url + "," + imgurl);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (show) {
						_share_title = title;
						_share_content = content;
						_share_url = url;
						_share_imageurl = imgurl;
						_titlebar_.setBtnRight(getString(R.string.resource_share));
						_titlebar_.setBtnRightImage(-1);
					} else {
						_titlebar_.setBtnRight("");
						_titlebar_.setBtnRightImage(-1);
					}
				}
			});
		}

		@JavascriptInterface
		public void exec_show_comments() {
			action_exec_comment();
		}

		@JavascriptInterface
		public void exec_search_reels_by_tag(final String tag, String extend) {
			logger.info("exec_search_reels_by_tag:tag=" + tag + ",extend="
					+ extend);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Empty tags open nothing. A non-empty tag opens the tag search sorted by
					// "new".
					if (StringUtils.NotEmpty(tag)) {
						Intent intent = new Intent(_context_,
								CReelTagSearchResultActivity.class);
						intent.putExtra("tags", tag);
						intent.putExtra("sort", "new");
						startActivity(intent);
					}
				}
			});
		}

		@JavascriptInterface
		public void exec_show_userpage(final long userid) {
			logger.info("exec_show_userage userid:" + userid);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only positive user ids open a profile page.
					if (userid > 0) {
						Intent intent = new Intent(_context_, CUserHomePageActivity.class);
						intent.putExtra("userid", userid);
						startActivity(intent);
					}
				}
			});
		}
	}

	/**
	 * Name under which rend exposes _InterfaceJS to page scripts.
	 */
	private String jsExtendsInterfaceName = "webkit_ext";
	private volatile String page_host;

	/**
	 * Only pages from the app's own servers are handed the user's token.
	 */
	private boolean is_own_page() {
		// Matches page_host against the hosts of the API, file and auth base URLs. It is false
		// until the first on_start has recorded a host.
		return page_host != null && (page_host.equals(Uri.parse(mapp.getApisURL("")).getHost())
				|| page_host.equals(Uri.parse(mapp.getFileURL("")).getHost()) || page_host.equals(Uri.parse(mapp.getAuthURL("")).getHost()));
	}

	/**
	 * showheader and shownavbar start from the launch extras and are read by on_scroll;
	 * lstn_resource_item clears showheader when there is no author to show.
	 */
	private boolean showheader = false;
	private boolean shownavbar = false;
	private boolean customerr = true;
	private boolean redirect = false;

	private FontPopWindow fontpop;
	/**
	 * Subscription state of the shown author, set from the resource details and flipped by the
	 * subscribe and unsubscribe listeners.
	 */
	private boolean is_subscribe = false;
	private boolean pre = false;
	/**
	 * Author details filled in by lstn_resource_item. authoruserid 0 means unknown, which disables
	 * the header click and subscribing.
	 */
	private long authoruserid = 0;
	private String authorusername = null;
	private String authoruserlogo = null;
	private int viewerfooter_height;
	private int viewerheader_height;

	/**
	 * Server ids of the user's favorite and praise on this resource. 0 means none, which makes the
	 * footer toggles create one instead of deleting.
	 */
	private long favoriteid, flowerid;

	private String url;
	private String wtitle;

	private ConnMan connman;
	private StringBuffer displaystr;

	/**
	 * Each task field keeps only the last task started, so its destroy method can cancel it. A
	 * second start replaces the reference, and the earlier task can no longer be cancelled through
	 * it.
	 */
	AsyncTask<Object, Void, FileResult> task_download;

	private AsyncTask<Object, Void, ResourceItem> task_resource_item;
	private AsyncTask<Object, Void, RspFavoriteIDResult> task_favorite;
	private AsyncTask<Object, Void, ResDelFavoriteResult> task_unfavorite;
	private AsyncTask<Object, Void, FavorFolderResult> task_favdirpager;
	private AsyncTask<Object, Void, SubscribeResult> task_subscribe;
	private AsyncTask<Object, Void, Result> task_unsubscrise;
	private AsyncTask<Object, Void, ResPraiseIDResult> task_praise;
	private AsyncTask<Object, Void, ResDelPraiseResult> task_unpraise;
	private AsyncTask<Object, Void, UploadResult> task_uploadfile;
	private AsyncTask<Object, Void, ResourceItem> task_getArticleCount;

	/**
	 * Downloads an image. preload needs exactly two params, the URL and the target path. render
	 * reports success only for status 200 and posts nothing for other statuses, while errors
	 * during transfer or the task post IMG_DOWNLOAD_FAIL.
	 */
	private ProviderListener<FileResult> lstn_download = new ProviderListener<FileResult>() {
		private String fileurl;
		private String filepath;

		@Override
		public void prepare() {
		}

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 2) {
				throw new ZuvException("参数错误.", 101);
			}
			this.fileurl = (String) params[0];
			this.filepath = (String) params[1];
		}

		@Override
		public FileResult loading() throws ZuvException {
			ProviderCaller<FileResult> caller = mapp.getCaller(false);
			return caller.download_get(fileurl, null, filepath, null, new HttpFileListener() {
				@Override
				public void onError(String title, Throwable e) {
					logger.error("download error", e);
					_handler_.obtainMessage(IMG_DOWNLOAD_FAIL, e.getMessage())
							.sendToTarget();
				}

				@Override
				public void onProgess(String title, long progress) {
				}

				@Override
				public void onLength(String title, long length) {
				}
			});
		}

		@Override
		public void render(FileResult result) {
			if (result != null && result.status() == 200) {
				_handler_.obtainMessage(IMG_DOWNLOAD_SUCCESS, filepath)
						.sendToTarget();
			}
		}

		@Override
		public void cancel(FileResult t) {
		}

		@Override
		public void error(int status, String message) {
			_handler_.obtainMessage(IMG_DOWNLOAD_FAIL, message).sendToTarget();
		}
	};

	/**
	 * Uploads a file. preload needs exactly four params, in this order: URL, Integer file type,
	 * File and page id. The type is sent as the "filetype" form field, and every outcome reaches
	 * the page through _handler_ with the stored id.
	 */
	private Listener<UploadResult> lstn_upload = new Listener<UploadResult>() {
		private String _url_;
		private int _filetype_;
		private File _file_;
		private String _id_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 4) {
				throw new ZuvException("参数错误.", 101);
			}
			this._url_ = (String) params[0];
			this._filetype_ = (Integer) params[1];
			this._file_ = (File) params[2];
			this._id_ = (String) params[3];
		}

		@Override
		public UploadResult loading() throws ZuvException {
			Map<String, Object> _para_ = new TreeMap<String, Object>();
			_para_.put("filetype", _filetype_);

			ProviderCaller<UploadResult> caller = mapp.getCaller();
			return caller.upload_post(_url_, _para_, _file_, UploadResult.class);
		}

		@Override
		public void render(UploadResult result) {
			// A null result or missing data counts as failure with an empty file name. Otherwise
			// the success flag picks the code, and the file name is passed in both cases.
			if (result == null || result.getData() == null) {
				_handler_.obtainMessage(UPLOAD_FILE_FAIL,
					new UploadItem(_id_, "")).sendToTarget();
				return;
			}
			UploadResult.Data data = result.getData();
			if (result.isSuccess()) {
				_handler_.obtainMessage(UPLOAD_FILE_SUCCESS,
					new UploadItem(_id_, data.getFilename())).sendToTarget();
			} else {
				_handler_.obtainMessage(UPLOAD_FILE_FAIL,
					new UploadItem(_id_, data.getFilename())).sendToTarget();
			}
		}

		@Override
		public void error(int status, String msg) {
			logger.error(status + "," + msg);
			_handler_.obtainMessage(UPLOAD_FILE_FAIL,
				new UploadItem(_id_, "")).sendToTarget();
		}
	};

	/**
	 * Fetches resource details by id. render fills the URL, share fields, author header and footer
	 * counts; errors show the message inside the viewer when customerr is set.
	 */
	private Listener<ResourceItem> lstn_resource_item = new Listener<ResourceItem>() {
		private long resid;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this.resid = (Long) params[0];
		}

		@Override
		public ResourceItem loading() throws ZuvException {
			String _url = mapp.getAuthURL("/pskb/docs/details");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("resid", resid);

			ProviderCaller<ResourceItem> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourceItem.class);
		}

		@Override
		public void render(ResourceItem result) {
			loading_hide();

			if (result == null)
				return;

			if (!result.isSuccess()) {
				message(result.getDescription());
				return;
			}

			if (result.getData() == null) {
				message("暂无数据");
			} else {
				Resource res = result.getData();
				String weburl = res.getWeburl();
				// The server's weburl is used only when no usable URL came from the launch extras,
				// so an explicit para1 URL always wins.
				if ((StringUtils.IsEmpty(url) || blank_page.equals(url))
					&& StringUtils.NotEmpty(weburl)) {
					url = weburl;
					action_exec_reload();
				}
				_share_title = res.getTitle();
				_share_content = res.getTitle();
				_share_url = res.getShareurl();
				// The share image becomes a 96 by 96 version of the resource icon. Without an
				// icon, any earlier value or the default is kept.
				if (StringUtils.NotEmpty(res.getIconfile())) {
					_share_imageurl = mapp.getImageURL(res.getIconfile(), 1, 96, 96);
				}
				is_subscribe = res.issubscribed();

				authoruserid = res.getAuthoruserid();
				authorusername = res.getAuthorname();
				authoruserlogo = res.getAuthoriconfile();

				// The header appears only when requested and the author is known. Otherwise
				// showheader is cleared, so on_scroll stops showing the header again.
				if (showheader && authoruserid > 0) {
					viewerheader.setVisibility(View.VISIBLE);
					viewerheader.setAuthorName(authorusername);
					viewerheader.setAuthorDesc(res.getSchoolname());
					// The second argument is true only when the author is not the current user.
					viewerheader.setAuthorSubscribe(is_subscribe,
						(authoruserid != mapp.getUserId_2()));

					if (StringUtils.NotEmpty(authoruserlogo)) {
						String url = mapp.getImageURL(authoruserlogo);
						viewerheader.setAuthorLogo(url);
					}
				} else {
					showheader = false;
					viewerheader.setVisibility(View.GONE);
				}

				favoriteid = res.getMyfavorid();
				flowerid = res.getMyflowerid();
				int count = res.getCommentcnt();
				int p = res.getFlowercnt();
				int f = res.getFavorcnt();
				int s = res.getSharecnt();
				if (shownavbar) {
					viewerfooter.setVisibility(View.VISIBLE);
					viewerfooter.toggle_praise(res.getMyflowerid() > 0);
					viewerfooter.toggle_favorite(res.getMyfavorid() > 0);
					viewerfooter.setCCount(count);
					viewerfooter.setPCount(p);
					viewerfooter.setFCount(f);
					viewerfooter.setSCount(s);
				} else {
					viewerfooter.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void error(int status, String message) {
			// The listed statuses show their own message in the viewer and as a message; any other
			// status shows a generic failure text in the viewer.
			switch (status) {
			case 101:
			case 20481:
			case 20482:
			case 20483:
			case 20737:
				loading_hide();

				if (viewer != null && customerr)
					viewer.ShowErrorMessage(message);
				message(message);
				break;
			default:
				loading_hide();

				if (viewer != null && customerr)
					viewer.ShowErrorMessage("请求失败");
				break;
			}
		}
	};

	/**
	 * Favorites the resource by posting its id. On success it stores the returned favorite id,
	 * marks the footer, updates the count and posts RefreshFavsEvent.
	 */
	private Listener<RspFavoriteIDResult> lstn_favorite = new Listener<RspFavoriteIDResult>() {
		private long _resid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._resid_ = (Long) params[0];
		}

		@Override
		public RspFavoriteIDResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favors");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("resid", _resid_);

			ProviderCaller<RspFavoriteIDResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, RspFavoriteIDResult.class);
		}

		@Override
		public void render(RspFavoriteIDResult result) {
			if (result == null)
				return;
			// An invalid token, when the logon screen is shown, logs out and drops the result. The
			// same check is repeated in every authenticated listener below.
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (result.getData() == null) {
				return;
			}

			if (!result.isSuccess()) {
				toast(result.getDescription());
				return;
			}

			favoriteid = result.getData().getFavorid();
			logger.debug("favoriteid=" + favoriteid);
			viewerfooter.toggle_favorite(true);
			viewerfooter.setFCount(result.getData().getNewcount());

			// The RefreshFavsEvent handler near the end of the class re-fetches the counts when
			// this event reaches this activity.
			postEvent(new RefreshFavsEvent(0, true, favoriteid, result.getData().getNewcount()));
		}

	};

	/**
	 * Removes a favorite by its id with a DELETE request. On success favoriteid returns to 0 so
	 * the next tap favorites again.
	 */
	private Listener<ResDelFavoriteResult> lstn_unfavorite = new Listener<ResDelFavoriteResult>() {
		private long _favoriteid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._favoriteid_ = (Long) params[0];
		}

		@Override
		public ResDelFavoriteResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favors/" + _favoriteid_);
			ProviderCaller<ResDelFavoriteResult> caller = mapp.getCaller();
			return caller.delete(_url, null, ResDelFavoriteResult.class);
		}

		@Override
		public void render(ResDelFavoriteResult result) {
			if (result == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (!result.isSuccess()) {
				message(result.getDescription());
				return;
			}

			favoriteid = 0;
			viewerfooter.toggle_favorite(false);
			viewerfooter.setFCount(result.getData().getNewcount());

			postEvent(new RefreshFavsEvent(0, true, favoriteid, result.getData().getNewcount()));
		}
	};

	/**
	 * Loads up to 200 favorite folders from page 0 and caches them. action_exec_favorite decides
	 * from this cache between a direct favorite and the folder chooser.
	 */
	private Listener<FavorFolderResult> lstn_favdirpager = new Listener<FavorFolderResult>() {
		@Override
		public void preload(Object... params) throws ZuvException {
		}

		@Override
		public FavorFolderResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/users/favorfolders");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("pagenum", 0);
			_params.put("pagesize", 200);

			ProviderCaller<FavorFolderResult> caller = mapp.getCaller();
			return caller.get(_url, _params, FavorFolderResult.class);
		}

		@Override
		public void render(FavorFolderResult result) {
			if (result == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (result == null || !result.isSuccess() || result.getData() == null) {
				return;
			}

			mapp.VarSave("fav_dirs", "fav_dirs_identity", result.getData().getItems());
		}
	};

	/**
	 * Subscribes by posting a list that holds the single author id. On success only the header
	 * button is updated.
	 */
	private Listener<SubscribeResult> lstn_subscribse = new Listener<SubscribeResult>() {
		private long _authorid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._authorid_ = (Long) params[0];
		}

		@Override
		public SubscribeResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/subscribe/authors");

			Map<String, Object> _params = new TreeMap<String, Object>();
			List<Long> authors = new ArrayList<Long>();
			authors.add(_authorid_);
			_params.put("authoruseridlist", authors);

			ProviderCaller<SubscribeResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, SubscribeResult.class);
		}

		@Override
		public void render(SubscribeResult result) {
			if (result == null || result.getData() == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (!result.isSuccess()) {
				toast(result.getDescription());
				return;
			}

			is_subscribe = true;
			viewerheader.setAuthorSubscribe(is_subscribe,
					(authoruserid != mapp.getUserId_2()));

		}
	};

	/**
	 * Unsubscribes with a DELETE on the author's id and resets the header button.
	 */
	private Listener<Result> lstn_unsubscrise = new Listener<Result>() {
		private long _authorid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._authorid_ = (Long) params[0];
		}

		@Override
		public Result loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/subscribe/authors/" + _authorid_);
			ProviderCaller<Result> caller = mapp.getCaller();
			return caller.delete(_url, null, Result.class);
		}

		@Override
		public void render(Result result) {
			if (result == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (!result.isSuccess()) {
				message(result.getDescription());
				return;
			}

			is_subscribe = false;
			viewerheader.setAuthorSubscribe(is_subscribe,
				(authoruserid != mapp.getUserId_2()));
		}
	};

	/**
	 * A praise is posted as a comment with empty content and isflower true. The returned comment
	 * id becomes flowerid, which a later unpraise deletes.
	 */
	private Listener<ResPraiseIDResult> lstn_praise = new Listener<ResPraiseIDResult>() {
		private long _resid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._resid_ = (Long) params[0];
		}

		@Override
		public ResPraiseIDResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/docs/comments");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("resid", _resid_);
			_params.put("content", "");
			_params.put("isflower", true);

			ProviderCaller<ResPraiseIDResult> caller = mapp.getCaller();
			return caller.post_json(_url, _params, ResPraiseIDResult.class);
		}

		@Override
		public void render(ResPraiseIDResult result) {
			if (result == null || result.getData() == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (!result.isSuccess()) {
				toast(result.getDescription());
				return;
			}

			flowerid = result.getData().getComid();
			logger.debug("flowerId=" + flowerid);
			viewerfooter.toggle_praise(true);
			viewerfooter.setPCount(result.getData().getNewcount());
		}

	};

	/**
	 * Deletes the praise comment by its id, resets flowerid to 0 and updates the footer count.
	 */
	private Listener<ResDelPraiseResult> lstn_unpraise = new Listener<ResDelPraiseResult>() {
		private long _flowerid_;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._flowerid_ = (Long) params[0];
		}

		@Override
		public ResDelPraiseResult loading() throws ZuvException {
			String _url = mapp.getApisURL("/pskb/docs/comments/" + _flowerid_);

			ProviderCaller<ResDelPraiseResult> caller = mapp.getCaller();
			return caller.delete(_url, null, ResDelPraiseResult.class);
		}

		@Override
		public void render(ResDelPraiseResult result) {
			logger.info("render");
			if (result == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (!result.isSuccess()) {
				message(result.getDescription());
				return;
			}
			flowerid = 0;
			viewerfooter.toggle_praise(false);
			viewerfooter.setPCount(result.getData().getNewcount());
		}
	};

	/**
	 * Calls the same details endpoint as lstn_resource_item, but only refreshes the footer counts
	 * and the user's praise and favorite ids. The URL, header and share fields are left alone.
	 */
	private Listener<ResourceItem> getCountListener = new Listener<ResourceItem>() {
		private long _resid;

		@Override
		public void preload(Object... params) throws ZuvException {
			if (params == null || params.length != 1) {
				throw new ZuvException("参数错误.", 101);
			}
			this._resid = (Long) params[0];
		}

		@Override
		public ResourceItem loading() throws ZuvException {
			String _url = mapp.getAuthURL("/pskb/docs/details");

			Map<String, Object> _params = new TreeMap<String, Object>();
			_params.put("resid", _resid);

			ProviderCaller<ResourceItem> caller = mapp.getCaller();
			return caller.get(_url, _params, ResourceItem.class);
		}

		@Override
		public void render(ResourceItem result) {
			if (result == null)
				return;
			if (isTokenInvalid(result) && UserLogonShow()) {
				_execute_logout();
				return;
			}

			if (!result.isSuccess()) {
				toast(result.getDescription());
				return;
			}

			if (result.getData() == null)
				return;

			viewerfooter.setCCount(result.getData().getCommentcnt());
			viewerfooter.setSCount(result.getData().getSharecnt());

			flowerid = result.getData().getMyflowerid();
			viewerfooter.toggle_praise(flowerid > 0);
			viewerfooter.setPCount(result.getData().getFlowercnt());

			favoriteid = result.getData().getMyfavorid();
			viewerfooter.toggle_favorite(favoriteid > 0);
			viewerfooter.setFCount(result.getData().getFavorcnt());
		}
	};

	/**
	 * Each execute method passes its arguments to the listener's preload, whose count and types
	 * must match, for example two Strings here.
	 */
	public void execute_imgdownload(String fileurl, String filepath) {
		task_download = new ProviderConnector<FileResult>(_context_,
				lstn_download).execute(fileurl, filepath);
	}

	public void destroy_imgdownload() {
		if (task_download != null)
			task_download.cancel(true);
	}

	/**
	 * UPLOAD_FILE_START is queued before the task starts, so the progress dialog is shown before
	 * the task's result message, which arrives later through the same handler.
	 */
	protected void execute_uploadfile(String url, int filetype, File file, String id) {
		_handler_.obtainMessage(UPLOAD_FILE_START)
				.sendToTarget();
		task_uploadfile = new ProviderConnector<UploadResult>(
				_context_, lstn_upload).execute(url, filetype, file, id);
	}
	protected void destroy_uploadfile() {
		if (task_uploadfile != null)
			task_uploadfile.cancel(true);
	}

	protected void execute_resource_item(long resid) {
		task_resource_item = new ProviderConnector<ResourceItem>(_context_,
				lstn_resource_item).execute(resid);
	}

	protected void destroy_resource_item() {
		if (task_resource_item != null)
			task_resource_item.cancel(true);
	}

	protected void execute_favorite(long resid) {
		task_favorite = new ProviderConnector<RspFavoriteIDResult>(_context_,
				lstn_favorite).execute(resid);
	}

	protected void destroy_favorite() {
		if (task_favorite != null) {
			logger.debug("runing : "
					+ (task_favorite.getStatus() == AsyncTask.Status.RUNNING));
			task_favorite.cancel(true);
		}
	}

	protected void execute_unfavorite(long favoriteid) {
		task_unfavorite = new ProviderConnector<ResDelFavoriteResult>(
				_context_, lstn_unfavorite).execute(favoriteid);
	}

	protected void destroy_unfavorite() {
		if (task_unfavorite != null) {
			logger.debug("runing : "
					+ (task_unfavorite.getStatus() == AsyncTask.Status.RUNNING));
			task_unfavorite.cancel(true);
		}
	}

	protected void execute_postfavdirs() {
		task_favdirpager = new ProviderConnector<FavorFolderResult>(
				_context_, lstn_favdirpager).execute();
	}

	protected void destroy_postfavdirs() {
		if (task_favdirpager != null) {
			logger.debug("runing : "
					+ (task_favdirpager.getStatus() == AsyncTask.Status.RUNNING));
			task_favdirpager.cancel(true);
		}
	}

	protected void execute_subscribe(long authorid) {
		task_subscribe = new ProviderConnector<SubscribeResult>(
				_context_, lstn_subscribse).execute(authorid);
	}

	protected void destroy_subscribe() {
		if (task_subscribe != null) {
			logger.debug("runing : "
					+ (task_subscribe.getStatus() == AsyncTask.Status.RUNNING));
			task_subscribe.cancel(true);
		}
	}

	protected void execute_unsubscrise(long authorid) {
		task_unsubscrise = new ProviderConnector<Result>(
				_context_, lstn_unsubscrise).execute(authorid);
	}

	protected void destroy_unsubscrise() {
		if (task_unsubscrise != null) {
			logger.debug("runing : "
					+ (task_unsubscrise.getStatus() == AsyncTask.Status.RUNNING));
			task_unsubscrise.cancel(true);
		}
	}

	protected void execute_praise(long resid) {
		task_praise = new ProviderConnector<ResPraiseIDResult>(
				_context_, lstn_praise).execute(resid);
	}

	protected void destroy_praise() {
		if (task_praise != null) {
			logger.debug("runing : " + (task_praise.getStatus() == AsyncTask.Status.RUNNING));
			task_praise.cancel(true);
		}
	}

	protected void execute_unpraise(long flowerid) {
		task_unpraise = new ProviderConnector<ResDelPraiseResult>(_context_,
				lstn_unpraise).execute(flowerid);
	}

	protected void destroy_unpraise() {
		if (task_unpraise != null) {
			logger.debug("runing : "	+ (task_unpraise.getStatus() == AsyncTask.Status.RUNNING));
			task_unpraise.cancel(true);
		}
	}

	protected void execute_getArticleCount(long resid) {
		task_getArticleCount = new ProviderConnector<ResourceItem>(_context_,
				getCountListener).execute(resid);
	}

	protected void destory_getArticleCount() {
		if (task_getArticleCount != null) {
			logger.debug("runing : " + (task_getArticleCount.getStatus() == AsyncTask.Status.RUNNING));
			task_getArticleCount.cancel(true);
		}
	}

	/**
	 * A favorite change, including one posted by this screen's own favorite listeners, re-reads
	 * the counts for a known resource.
	 */
	public void onEventMainThread(RefreshFavsEvent event) {
		if (itemid > 0) {
			execute_getArticleCount(itemid);
		}
	}

	/**
	 * A comment count change re-reads the counts in the same way, so the footer's comment number
	 * stays current.
	 */
	public void onEventMainThread(RefreshCommentcountEvent event) {
		if (itemid > 0) {
			execute_getArticleCount(itemid);
		}
	}
}
