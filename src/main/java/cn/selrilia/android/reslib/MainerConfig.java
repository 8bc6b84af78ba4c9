/*
 * Gathers the library's fixed values in one place: preference keys, API result codes and messages,
 * image and camera limits, action, parameter and page words for scheme links, request, result and
 * handler codes, int codes for states and types, cache names and paths, and broadcast action
 * names. Because MainerConfig is an interface extending ZuvERRCode, a class that implements it can
 * use these names, and the inherited ones, without qualification. It holds no methods and no
 * state. Each field is a compile-time constant, so javac copies its value into the classes that
 * use it, and a changed value reaches them only when they are recompiled.
 */
package cn.selrilia.android.reslib;

import cc.zuv.android.ZuvERRCode;

/**
 * 管理器配配置
 * 
 * 
 */
public interface MainerConfig extends ZuvERRCode {

	/***************************************************************/
	/** full sessionid **/
	String SHAREPREF_PARAM_AUTH_URL = "auth_url";
	/**
	 * These keys are lower-case and distinct from one another. Changing a string value, rather
	 * than just the constant's name, means a value stored earlier under the old string is no
	 * longer read through this key.
	 */
	String SHAREPREF_PARAM_TOKEN_KEY = "token_key";
	String SHAREPREF_PARAM_APIS_URL = "apis_url";
	String SHAREPREF_PARAM_FILE_URL = "file_url";
	String SHAREPREF_PARAM_EMPIRE_IN = "empire_in";
	String SHAREPREF_PARAM_FIRST_RUN = "first_run";

	// 接口返回码
	int API_ERRCODE_SUCCESS = 0;
	/**
	 * The codes pair with the messages by name: 0 goes with the success text and 1006 with the
	 * session-invalid text. Add a new code together with its message so the pairs stay matched.
	 */
	int API_ERRCODE_TOKEN_INVALID = 1006;
	String API_ERRMSG_SUCCESS = "执行成功";
	String API_ERRMSG_TOKEN_INVALID = "会话失效";

	/***************************************************************/
	String C_IMAGE_PATH = "/XbdImages";
	/**
	 * Each path starts with a slash and has none at the end, so paths join by plain concatenation:
	 * DCIM_PATH + CAMERA_PATH gives "/DCIM/Camera".
	 */
	String DCIM_PATH = "/DCIM";
	String CAMERA_PATH = "/Camera";
	// 图片压缩最大边长
	float IMAGE_COMPRESS_MAX_CANVAS = 1280;
	// 图片压缩的最大size
	int IMAGE_COMPRESS_MAX_FSIZE = 1024 * 400;
	// 图片压缩的最大质量
	int IMAGE_COMPRESS_MAX_QUALITY = 90;

	/**
	 * 1280 × 720 is a 16:9 frame whose long side equals IMAGE_COMPRESS_MAX_CANVAS (the int literal
	 * 1280 widened to 1280.0f). IMAGE_COMPRESS_MAX_FSIZE evaluates to 1024 * 400 = 409600.
	 */
	int CAMERA_IMAGE_WIDTH = 1280;
	int CAMERA_IMAGE_HEIGHT = 720;
	int CAMERA_IMAGE_QUALITY = 100;
	/**
	 * 801, 802 and 803 are consecutive and differ from REQUEST_CODE_CHOOSE_IMGS (1) and
	 * RESULT_CODE_CHOOSE_IMGS (2), so an int check alone tells all five codes apart.
	 */
	int CAMERA_TAKPICTURE = 801;
	int CAMERA_PHOTOALBUM = 802;
	int CAMERA_EMOTIONAL = 803;

	/* 动作跳转 */
	String WS_ACTION_LAUNCH = "launch";
	/**
	 * "share" and "viewer" also appear as WS_NATIVE_PAGE_SHARE and WS_NATIVE_PAGE_VIEWER, so the
	 * string alone does not show which group a value came from.
	 */
	String WS_ACTION_NATIVE = "native";
	String WS_ACTION_VIEWER = "viewer";
	String WS_ACTION_SHARE = "share";
	String WS_ACTION_SMS = "sms";
	String WS_ACTION_NONE = "none";
	String WS_ACTION_TEL = "tel";
	String WS_ACTION_MAIL = "mail";
	String WS_ACTION_GEO = "geo";

	/**
	 * Besides action, sign, verc and domain, there are eight positional slots named para1 to
	 * para8, counted from one rather than zero.
	 */
	String WS_PARAM_ACTION = "action";
	String WS_PARAM_SIGN = "sign";
	String WS_PARAM_VERC = "verc";
	String WS_PARAM_DOMAIN = "domain";
	String WS_PARAM_PARA1 = "para1";
	String WS_PARAM_PARA2 = "para2";
	String WS_PARAM_PARA3 = "para3";
	String WS_PARAM_PARA4 = "para4";
	String WS_PARAM_PARA5 = "para5";
	String WS_PARAM_PARA6 = "para6";
	String WS_PARAM_PARA7 = "para7";
	String WS_PARAM_PARA8 = "para8";

	/**
	 * The scheme names hold only the word, with no trailing colon or slashes.
	 */
	String WS_SCHEME_PROT = "selrilia";
	String WS_SCHEME_FILE = "file";
	String WS_SIGN_BASE = "xbd__edu";
	String WS_VERC_BASE = "10";
	String WS_DOMAIN_YSBD = "ysbd";
	/**
	 * The MESSAGE_* pages are the base "message" plus an underscore and one letter. "series" here
	 * equals RESTYPE_SPE, and WS_NATIVE_PAGE_COMMENT equals DATAID_COMMENT.
	 */
	String WS_NATIVE_PAGE_SHARE = "share";
	String WS_NATIVE_PAGE_COMMENT = "comment";
	String WS_NATIVE_PAGE_CONFIG = "config";
	String WS_NATIVE_PAGE_VIEWER = "viewer";
	String WS_NATIVE_PAGE_SERIES = "series";
	String WS_NATIVE_PAGE_MESSAGE = "message";
	String WS_NATIVE_PAGE_MESSAGE_P = "message_p";
	String WS_NATIVE_PAGE_MESSAGE_C = "message_c";
	String WS_NATIVE_PAGE_MESSAGE_F = "message_f";
	String WS_NATIVE_PAGE_MESSAGE_S = "message_s";
	String WS_NATIVE_PAGE_MESSAGE_J = "message_j";
	String WS_NATIVE_PAGE_SCORE = "score";
	String WS_NATIVE_PAGE_CHATROOM = "chatroom";
	String WS_NATIVE_PAGE_ABOUT = "about";

	/**
	 * These texts, like the API_ERRMSG_* pair, are plain Chinese literals rather than resource
	 * lookups, so they stay the same whatever the device locale is.
	 */
	String PROVIDER_MESSAGE_ERROR = "请求失败";
	String PROVIDER_MESSAGE_NODATA = "暂无数据";
	String PROVIDER_MESSAGE_CANCEL = "请求取消";

	/* 上传操作 */
	int UPLOAD_FILE_SUCCESS = 4161;
	/**
	 * The codes run consecutively from 4161 to 4166. START has the highest value, so sorting by
	 * value does not follow the order in which an upload happens.
	 */
	int UPLOAD_FILE_FAIL = 4162;
	int UPLOAD_FILE_CANCEL = 4163;
	int UPLOAD_FILE_OVER_SIZE = 4164;
	int UPLOAD_FILE_NOT_FOUND = 4165;
	int UPLOAD_FILE_START = 4166;

	/* 上传状态描述 */
	String UPLOAD_FILE_SUCCESS_STR = "success";
	/**
	 * Only success, fail and cancel have status strings; OVER_SIZE, NOT_FOUND and START have no
	 * text counterpart here.
	 */
	String UPLOAD_FILE_FAIL_STR = "fail";
	String UPLOAD_FILE_CANCEL_STR = "cancle";

	/* 目标类型 */
	int TYPE_TEXT = 1;
	/**
	 * Target types take the values 1 to 5 with no gaps; 0 matches none of them.
	 */
	int TYPE_PIC = 2;
	int TYPE_SPECIAL = 3;
	int TYPE_VIDEO = 4;
	int TYPE_DIR = 5;

	/* 数据标识 */
	String DATAID_COMMENT = "comment";
	/**
	 * Data identifiers are lower-case words; "comment" and "share" are also used by constants in
	 * the WS_* groups.
	 */
	String DATAID_DOWNLOAD = "download";
	String DATAID_FAVORITE = "favorite";
	String DATAID_PRAISE = "praise";
	String DATAID_SHARE = "share";
	String DATAID_SUBSCRIBE = "subscribe";

	/* 事件类型 */
	int EVENT_TYPE_ENTER = 0;
	/**
	 * Unlike most other groups, this one starts at 0: ENTER 0, REMAIN 1, CLICK 2.
	 */
	int EVENT_TYPE_REMAIN = 1;
	int EVENT_TYPE_CLICK = 2;

	/**
	 * 消息通知TAG,推送类型为1-12
	 */
	// 个人中心点赞消息提示
	int MESSAGE_UNREAD_PRAISE = 2;
	// 个人中心评论消息提示
	int MESSAGE_UNREAD_COMMENT = 1;
	// 个人中心收藏消息提示
	int MESSAGE_UNREAD_FAVORITE = 3;
	// 个人中心订阅消息提示
	int MESSAGE_UNREAD_SUBSCRIBE = 4;
	// 个人中心讲座提醒
	int MESSAGE_UNREAD_JOBS = 5;

	/***************************************************************/
	// 推送
	String PUSHER_CLIENDID_COMMON = "000000";// 推送唯一标识CID
	/**
	 * Each value equals its suffix, covering 1 to 12 as the range above states.
	 */
	int PUSH_MESSAGE_TYPE_1 = 1;/* 点赞消息 */
	int PUSH_MESSAGE_TYPE_2 = 2;/* 评论消息 */
	int PUSH_MESSAGE_TYPE_3 = 3;/* 收藏消息 */
	int PUSH_MESSAGE_TYPE_4 = 4;/* 订阅消息 */
	int PUSH_MESSAGE_TYPE_5 = 5;/* 举办活动消息提醒/报名提示/修改信息 */
	int PUSH_MESSAGE_TYPE_6 = 6;/* 系统消息，配置配置后更新信息 */
	int PUSH_MESSAGE_TYPE_7 = 7;/* 提问指派或回答提问消息提醒 */
	int PUSH_MESSAGE_TYPE_8 = 8;/* 玩成绩视频消息 */
	int PUSH_MESSAGE_TYPE_9 = 9;/* 气泡消息 */
	int PUSH_MESSAGE_TYPE_10 = 10;/* 非wifi网络提醒窗口 */
	int PUSH_MESSAGE_TYPE_11 = 11;/* 开课提醒 */
	int PUSH_MESSAGE_TYPE_12 = 12;/* 上课提醒 */
	/**
	 * The extra names are wrapped in underscores, and each action string repeats its own constant
	 * name exactly.
	 */
	String GETUI_EXTRA_NAME_DATA = "_data_";
	String GETUI_EXTRA_NAME_APPID = "_appid_";
	String GETUI_EXTRA_NAME_CID = "_cid_";
	String GETUI_ACTION_GETCID = "GETUI_ACTION_GETCID";
	String GETUI_ACTION_GETMSG = "GETUI_ACTION_GETMSG";
	/***************************************************************/

	/***************************************************************/
	// 环信群聊退出后，自动重连的最大次数
	int MAX_HUANXIN_LOGIN_COUNT = 3;
	/**
	 * These evaluate to 5000 and 10000, both long, so the retry period is twice the initial delay.
	 * MAX_HUANXIN_LOGIN_COUNT sets the attempt limit at 3.
	 */
	long LOGIN_HUANXIN_DELAY = 5 * 1000;// 环信重连retry的延迟
	long LOGIN_HUANXIN_RETRY_PERIOD = 10 * 1000;// 环信重连retry的延迟周期
	/***************************************************************/
	// 页面埋点：基础页面状态
	int EM_STATID_APP_PAGE_OPEN = 1;// 页面开启
	/**
	 * Statistic IDs run from 1 to 6 across both subgroups, with no value shared between page and
	 * document states.
	 */
	int EM_STATID_APP_PAGE_CLOSE = 2;// 页面关闭
	int EM_STATID_APP_SATY_TIME = 3;// 页面停留时间
	int EM_STATID_APP_WEB_VIEW = 4;// WEB渲染时间
	// 页面埋点：文档页面状态
	int EM_STATID_APP_DOC_READ = 5;// 文档阅读
	int EM_STATID_APP_DOC_SEARCH = 6;// 文档搜索
	/***************************************************************/
	// 页面埋点：基础页面ID
	int EM_PAGEID_APP_HOME_BANNER = 1;// 首页轮播推荐
	/**
	 * Page IDs continue across both subgroups from 1 to 12 without repeats, so a new page takes
	 * 13.
	 */
	int EM_PAGEID_APP_HOME_RECOM = 2;// 首页今日推荐
	int EM_PAGEID_APP_HOME_HOT = 3;// 首页热门本地资源
	int EM_PAGEID_APP_MY_MESSAGE = 4;// 基础页面
	// 页面埋点：文档页面ID
	int EM_PAGEID_APP_DOC_DETAIL = 5;// 文档详情
	int EM_PAGEID_APP_DOC_FAVOR = 6;// 文档收藏
	int EM_PAGEID_APP_DOC_CAT = 7;// 文档类目
	int EM_PAGEID_APP_KNOW_DOC = 8;// 据文档类目
	int EM_PAGEID_APP_DOC_SEARCH = 9;// 文档类目搜索
	int EM_PAGEID_APP_DOC_AUTHOR = 10;// 文档类目作者
	int EM_PAGEID_APP_DOC_MYSUBS = 11;// 文档类目我的订阅
	int EM_PAGEID_APP_KNOW_CAT = 12;// 知识类目
	/***************************************************************/
	// 文档资源类型
	String RESTYPE_SPE = "series";// 专辑
	/**
	 * "series" matches WS_NATIVE_PAGE_SERIES; the three strings are lower-case.
	 */
	String RESTYPE_DOC = "doc";
	String RESTYPE_ASK = "ask";// 提问求助

	// 文档资源-专辑类型
	int RESTYPE_OTHER_NATIVE = 0;// 本地
	/**
	 * Values in this group overlap: ASK is 1 like WEB, and ARTICLE is 0 like NATIVE. Java rejects
	 * two case labels with the same value in one switch, so these constants cannot all be separate
	 * cases in a single switch.
	 */
	int RESTYPE_OTHER_WEB = 1;// 网络
	int RESTYPE_OTHER_SPECIAL = 2;// 专辑
	int RESTYPE_OTHER_ASK = 1;// 提问
	int RESTYPE_OTHER_HUODONG = 3;// 活动
	int RESTYPE_OTHER_ARTICLE = 0;// 文章
	int RESTYPE_OTHER_REEL = 5;

	// 专辑-banner跳转类型
	int RESTYPE_BANNER_ARTICLE = 1;// 文章
	/**
	 * The banner jump types are 1 for article and 2 for special, the same numbers as COMTYPE pairs
	 * use for other meanings.
	 */
	int RESTYPE_BANNER_SPECIAL = 2;// 专辑

	// 文档-banner资源类型ID
	int RESTYPE_BANNER_ARTICLE_NATIVE = 2;// 本地
	/**
	 * Here NATIVE is 2 and WEB is 1, unlike RESTYPE_OTHER_NATIVE 0 and RESTYPE_OTHER_WEB 1.
	 */
	int RESTYPE_BANNER_ARTICLE_WEB = 1;// 网络
	// 评论
	int FILETYPE_USERLOGO = 1;
	/**
	 * FILETYPE takes 1 to 3. The three COMTYPE pairs each reuse 1 and 2, so a COMTYPE value means
	 * something only alongside the pair it belongs to.
	 */
	int FILETYPE_COCIMAGE = 2;
	int FILETYPE_IMFILE = 3;
	int COMTYPE_ARTICLE = 1;
	int COMTYPE_ACOMMENT = 2;
	int COMTYPE_FORUM = 1;
	int COMTYPE_FCOMMENT = 2;
	int COMTYPE_ECPOST = 1;
	int COMTYPE_ECCOMT = 2;
	// 广播动作
	String ACTION_UI_VIEWER_MESSAGE = "cn.selrilia.android.reslib.action.ui.viewer";
	String ACTION_UI_SHARE_MESSAGE = "cn.selrilia.android.reslib.action.ui.share";
	String ACTION_UI_LOGON_MESSAGE = "cn.selrilia.android.reslib.action.ui.logon";
	String ACTION_UI_NOTIFIER_MESSAGE = "cn.selrilia.android.reslib.action.ui.notifier";
	String ACTION_THIRD_SERVICE_MESSAGE = "cn.selrilia.android.reslib.action.thirdservice.message";

	/** 口令输入,通知类型参数 **/
	public static final String ACTION_ENFORUMTALK = "enForumTalk";
	/**
	 * In an interface, fields are public, static and final even without those modifiers, so the
	 * explicit modifiers from here on change nothing compared with the earlier groups.
	 */
	public static final String ACTION_DISFORUMTALK = "disForumTalk";
	public static final String ACTION_CLOSEFORUM = "closeForum";
	public static final String ACTION_KICKOUT = "kickForumMember";

	/* 论坛口令 是否有视频分享单独制定url */
	public static final String TAG_FORUM_HAS_VIDEO = "class_has_video";
	public static final String TAG_FORUM_MP4_VIDEO_URL = "class_mp4_video_type";
	public static final String TAG_FORUM_M3U8_VIDEO_URL = "class_m3u8_video_url";

	/* title bar 分享标题 KEY 标识 */
	public static final String TAG_RES_SHOW_STYLE = "showstyle";
	/**
	 * TAG_RES_ID holds "resid", the same string as TAG_PAYMENT_RESID.
	 */
	public static final String TAG_RES_TITLE = "restitle";
	public static final String TAG_RES_DOC_TYPE = "doctype";
	public static final String TAG_RES_ID = "resid";
	public static final String TAG_RES_ICON_FILE = "resiconfile";

	/* 日常活动 传输参数key标识 */
	public static final String TAG_PAYMENT_BRIEF = "brief";
	/**
	 * This shares "resid" with TAG_RES_ID, so putting both into one key-value map keeps only one
	 * entry.
	 */
	public static final String TAG_PAYMENT_RESID = "resid";
	public static final String TAG_PAYMENT_RMBPRICE = "rmbprice";
	public static final String TAG_PAYMENT_CREDITPRICE = "creditprice";
	public static final String TAG_PAYMENT_CHARGEFLAG = "chargeflag";
	public static final String TAG_PAYMENT_BUYID = "buyid";

	public static final String TAG_PAYMENT_TITLE = "title";
	public static final String TAG_PAYMENT_AUTHOR = "author";
	public static final String TAG_PAYMENT_IMAGE = "image";

	/**
	 * The forum keys mix the "forum_" and "class_" prefixes, and TAG_FORUM_GUESTS has none, so a
	 * match by prefix misses some of them.
	 */
	public static final String TAG_FORUM_ID = "forum_id";
	public static final String TAG_FORUM_TITLE = "forum_title";
	public static final String TAG_FORUM_MANAGERS = "class_managers";
	public static final String TAG_FORUM_MEMBERS = "class_members";
	public static final String TAG_FORUM_GUESTS = "guests";
	public static final String TAG_FORUM_SPEAKER_ID = "forum_speaker_id";
	public static final String TAG_FORUM_MEMBER_CURRENT_COUNT = "class_member_current_count";
	public static final String TAG_FORUM_MEMBER_MAX_COUNT = "class_member_max_count";
	public static final String TAG_FORUM_MEMBER_DISABLE_TALK = "class_member_disable_talk";
	public static final String TAG_FORUM_MEMBER_DISABLE_ALLTALK = "class_member_disable_alltalk";
	public static final String TAG_FORUM_MEMBER_DISABLE_KICKOUT = "class_member_disable_kickout";
	public static final String TAG_FORUM_MEMBER_SPEAKER_LOGO = "class_member_speaker_logo";
	public static final String TAG_FORUM_MEMBER_SPEAKER_NICK = "class_member_speaker_nick";
	public static final String TAG_FORUM_CHATROOM_ID = "forum_chatroom_id";

	public static final String TAG_TO_CHAT_USER_NAME = "to_chat_user_name";

	// 环信群聊
	public static final int LOGIN_HUANXIN_CHATROOM = 0;
	/**
	 * A two-value selector: 0 and 1; any other int matches neither constant.
	 */
	public static final int LOGIN_HUANXIN_FEEDBACK = 1;
	/***************************************************************/
	// 图片选择框结果码
	public final static int REQUEST_CODE_CHOOSE_IMGS = 1;// 启动
	public final static int RESULT_CODE_CHOOSE_IMGS = 2;// 返回
	/**
	 * Keys for the image viewer's list ("imgs") and starting position ("index").
	 */
	public final static String TAG_IMGS_VIEWER = "imgs";
	public final static String TAG_IMGS_VIEWER_INDEX = "index";
	public final static String TAG_USER_LOGO = "user_logo_url";
	public final static String TAG_USER_NICK = "user_nick";

	public final static String TAG_FONT_SIZE = "font_size";

	public final static String TAG_FAVORITE_DIRS = "fav_dirs";
	public final static String TAG_FAVORITE_DIRS_IDENTITY = "fav_dirs_identity";
	public final static String TAG_FAVORITE_DIR_ID = "fav_dir_id";
	public final static String TAG_FAVORITE_DIR_NAME = "fav_dir_name";
	public final static String TAG_FAVORITE_FROM = "fav_from";
	/**
	 * The three TAG_FROM_* ints, 0 to 2, name their origins in the comments beside them.
	 */
	public final static int TAG_FROM_RES = 0;
	public final static int TAG_FROM_FAV_INDEX = 1;// 来自收藏Index界面
	public final static int TAG_FROM_FAV_DIR = 2;// 来自收藏Dir界面

	/**
	 * Each suffix includes the leading dot, so "rec" + WAV_SUFFIX gives "rec.wav".
	 */
	public final static String WAV_SUFFIX = ".wav";
	public final static String PCM_SUFFIX = ".pcm";
	public final static String M4A_SUFFIX = ".m4a";

	public final static String TAG_IS_FIRST_OPEN_FAVORITE = "is_first_open_favorite";// 判断是否第一次打开收藏列表

	/**
	 * CACHE_NAME_USER alone ends in an underscore, unlike the other three names.
	 */
	public final static String CACHE_NAME_INDEX_RESOURCE = "_CACHE_CATALOG_RESOURCE";
	public final static String CACHE_NAME_INDEX_BANNER = "_CACHE_CATALOG_BANNER";
	public final static String CACHE_NAME_USER = "_CACHE_CATALOG_USER_";
	public final static String CACHE_NAME_DISCOVER = "_CACHE_CATALOG_DISCOVER";

	/**
	 * These paths have no trailing slash, so "/cache/imgs" + "a.png" gives "/cache/imgsa.png"; put
	 * a separator in between when joining.
	 */
	public final static String CACHE_CFGPAGE_PATH = "/cache/cfgpage";
	public final static String CACHE_RESOUCES_PATH = "/cache/resource";
	public final static String CACHE_AUDIOS_PATH = "/cache/audio";
	public final static String CACHE_IMGS_PATH = "/cache/imgs";
	public final static String CACHE_WEBVIEW_PATH = "/cache/webview";

	/**
	 * Each name is wrapped in underscores, and the HOTDOT names differ only in their middle word.
	 */
	public final static String SPREF_NAME_HOTDOT_COMMON = "_SPREF_HOTDOT_COMMON_";// 普通热点
	public final static String SPREF_NAME_HOTDOT_CHATROOM_OPENING = "_SPREF_HOTDOT_CHATROOM_OPENING_";// 聊天室开课
	public final static String SPREF_NAME_HOTDOT_CHATROOM_ADDED = "_SPREF_HOTDOT_CHATROOM_ADDED_";// 聊天室收到更多加入很带星
	public final static String SPREF_NAME_HOTDOT_SUBSCRIBE = "_SPREF_HOTDOT_SUBSCRIBE_";// 订阅热点

	public final static String SPREF_NAME_CONFIG_PAGEVER = "_SPREF_CONFIG_PAGEVER_";// 服务器配置版本号
	public final static String VAR_CATA_NAME_UI_CONTAINER = "_VAR_CATALOG_UI_CONTAINER_";
	/**
	 * Both catalogs use the item name "visiable", so the catalog name is what tells the two values
	 * apart.
	 */
	public final static String VAR_ITEM_NAME_UI_CONTAINER_VISIABLE = "visiable";
	public final static String VAR_ITEM_NAME_UI_CONTAINER_ITEMSEC = "itemsec";

	public final static String VAR_CATA_NAME_UI_USERLOGON = "_VAR_CATALOG_UI_USERLOGON_";
	public final static String VAR_ITEM_NAME_UI_USERLOGON_VISIABLE = "visiable";

	/**
	 * The values are upper-case; NONE stands for no third-party type.
	 */
	public final static String THIRD_TYPE_TECENT_QQ = "QQ";
	public final static String THIRD_TYPE_TECENT_WEIXIN = "WEIXIN";
	public final static String THIRD_TYPE_SINA_WEIBO = "WEIBO";
	public final static String THIRD_TYPE_NONE = "NONE";

	/**
	 * The login types are 1 to 3.
	 */
	public final static int USER_LOGIN_TYPE_COMMON = 1;
	public final static int USER_LOGIN_TYPE_THIRD = 2;
	public final static int USER_LOGIN_TYPE_ANONY = 3;

	/**
	 * The view types are lower-case words.
	 */
	public final static String RESOURCE_TYPE_VIEW_LAYER = "layer";
	public final static String RESOURCE_TYPE_VIEW_NORMAL = "normal";
	public final static String RESOURCE_TYPE_VIEW_RAW = "raw";

	// 聊天室状态编码类型
	public final static int STATE_SOONSTATR = 100;
	/**
	 * SOONSTATR is 100, outside the 1 to 5 run of the other states, so a range check over 1 to 5
	 * leaves it out.
	 */
	public final static int STATE_UNSTART = 1;
	public final static int STATE_GOING = 2;
	public final static int STATE_FINISH = 3;
	public final static int STATE_DELAY = 4;
	public final static int STATE_EDIT = 5;

	// 付费资源 & 成长记录本地资源状态
	public final static int FILE_TYPE_PIC = 5;
	/**
	 * These are 5 to 7, not TYPE_PIC 2 and TYPE_VIDEO 4, so picture and video codes from the two
	 * groups never compare equal.
	 */
	public final static int FILE_TYPE_VOICE = 6;
	public final static int FILE_TYPE_VIDEO = 7;

	public final static int HANDLER_TO_SHARE = 1109;
	/**
	 * The handler codes run consecutively from 1109 to 1112.
	 */
	public final static int HANDLER_SHARE_SUCCESS = 1110;
	public final static int HANDLER_SHARE_FAIL = 1111;
	public final static int HANDLER_SHARE_CANCLE = 1112;

	// 分享站点
	public final static String SHARE_SITE_URL = "http://www.share-site.example";
	public final static String SHARE_SITE = "幼师宝典";
	// 资源来源类型
	public final static int RESOURCE_SRC_TRANSLATE = 0;
	/**
	 * The source types are 0 to 2.
	 */
	public final static int RESOURCE_SRC_COPYRIGHT = 1;
	public final static int RESOURCE_SRC_NET = 2;
	// 成长共享筛选字段对应value
	public final static String TAG_RESOURCE_ID = "res_id";
	/**
	 * The filter keys share the "res_" prefix.
	 */
	public final static String TAG_RESOURCE_CAT_ID = "res_type_cat_id";
	public final static String TAG_RESOURCE_CAT_NAME = "res_type_cat_name";
	public final static String TAG_RESOURCE_CAT_SUB_CAT_ID = "res_cat_sub_cat_id";
	public final static String TAG_RESOURCE_CAT_SUB_CAT_NAME = "res_cat_sub_cat_name";
	public final static String TAG_RESOURCE_CAT_FORM = "res_type_from";
	public final static String TAG_RESOURCE_CAT_IS_HAS_GRADE = "res_type_cat_is_has_grade";
	public final static String TAG_RESOURCE_FILTER = "res_resource_filter";
	public final static String TAG_RESOURCE_GRADE = "res_resource_grade";
	// 来源筛选
	public final static String TAG_RESOURCE_SEARCH_HISTORY_WORDS = "res_search_his_word";
	public final static String TAG_RESOURCE_SEARCH_KEY = "res_search_key";
	public final static String TAG_RESOURCE_SEARCH_WORDSRC = "res_search_wordsrc";
	public final static String TAG_RESOURCE_SEARCH_FIRSTSID = "res_search_firstsid";
	// 关键字来源类型
	public final static int KEYWORD_SRC_HOT = 1;// 热门
	/**
	 * The keyword sources are 1 to 4.
	 */
	public final static int KEYWORD_SRC_HIS = 2;// 历史
	public final static int KEYWORD_SRC_AT = 3;// 文字语气词 ？
	public final static int KEYWORD_SRC_MT = 4;// 表情 ？

	public final static int REEL_PUB_STATE_DRAFT = 1;// 草稿
	/**
	 * The publish states rise from 1 (draft) through 2 (awaiting review) to 3 and 4.
	 */
	public final static int REEL_PUB_STATE_WAITE_VERIFY = 2;// 待审核
	public final static int REEL_PUB_STATE_NOPASS_VERIFY = 3;
	public final static int REEL_PUB_STATE_PASS_VERIFY = 4;
}
