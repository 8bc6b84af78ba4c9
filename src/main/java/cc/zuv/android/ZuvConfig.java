/*
 * Shared constants for the app, all plain strings and ints: metadata key names, mode and channel
 * values, storage path suffixes, a preferences file name with its keys, push message action,
 * extras and type codes, and event and broadcast names. Nothing here runs code; it only fixes
 * names.
 */
package cc.zuv.android;

/**
 * Every field in an interface is implicitly public, static and final, so implementing classes can
 * use these names unqualified.
 */
public interface ZuvConfig {

	String VENDOR_ZUV						= "zuv";
	
	/**
	 * Mode values are strings, so comparisons need equals rather than ==.
	 */
	String APP_MODE_DEBUG				= "debug";
	String APP_MODE_RELEASE				= "release";
	
	String APP_CHANNEL_MAINER			= "mainer";
	String APP_CHANNEL_BAIDU			= "baidu";
	String APP_CHANNEL_TECENT			= "tecent";
	
	String META_ZUV_APP_VENDOR			= "ZUV_APP_VENDOR";
	String META_ZUV_APP_CHANNEL			= "ZUV_APP_CHANNEL";
	String META_ZUV_APP_MODE			= "ZUV_APP_MODE";
	String META_ZUV_APP_PROPS			= "ZUV_APP_PROPS";
	String META_ZUV_APP_DBVER			= "ZUV_APP_DBVER";
	String META_ZUV_APP_LOG				= "ZUV_APP_LOG";
	
	String META_ZUV_APP_PUSHERTYPE		= "ZUV_APP_PUSHER_TYPE";
	String META_ZUV_APP_PUSHERKEY		= "ZUV_APP_PUSHER_KEY";

	/**
	 * Each path begins with a slash, so it is appended straight to a base directory; a base ending
	 * in a slash would give a double slash.
	 */
	String CRASH_PATH					= "/crash";
	String DB_PATH						= "/db";
	String USER_PATH					= "/usr";
	String CACHE_COMMON_PATH			= "/cache/common";	//一般缓存
	String CACHE_IMAGES_PATH			= "/cache/images";	//大量图像缓存
	String UPDATE_PATH					= "/update";
	
	String SHAREPERF_FILENAME			= "share";
	
	/**
	 * The current and previous key sets mirror each other field by field (channel, insdate,
	 * vercode), so each curr key has a prev partner.
	 */
	String SHAREPERF_NAME_CURR_CHANNEL	= "curr_channel";
	String SHAREPERF_NAME_CURR_INSDATE	= "curr_insdate";
	String SHAREPERF_NAME_CURR_VERCODE	= "curr_vercode";

	String SHAREPERF_NAME_PREV_CHANNEL	= "prev_channel";
	String SHAREPERF_NAME_PREV_INSDATE	= "prev_insdate";
	String SHAREPERF_NAME_PREV_VERCODE	= "prev_vercode";
	
	String SHAREPERF_NAME_CRASH_FILE	= "crash_file";
	String SHAREPERF_NAME_CRASH_DEAL	= "crash_deal";
	
	/*************************************************************************************************************/
	String PUSHER_MESSAGE 					= "cc.zuv.android.pusher.message";
	/**
	 * Extra names reuse the namespace of PUSHER_MESSAGE with an added extra segment.
	 */
	String PUSHER_EXTRA_NAME_DATA 			= "cc.zuv.android.pusher.extra.data";
	String PUSHER_EXTRA_NAME_TYPE 			= "cc.zuv.android.pusher.extra.type"; 
	String PUSHER_EXTRA_NAME_SOURCE 		= "cc.zuv.android.pusher.extra.source";
	String PUSHER_EXTRA_NAME_DISTIN 		= "cc.zuv.android.pusher.extra.distin";
	String PUSHER_EXTRA_NAME_APPKEY 		= "cc.zuv.android.pusher.extra.appkey";
	
    /**
     * Two int groups: pusher types 0 to 2 and message types 10 to 12 (0x0A to 0x0C); the ranges do
     * not overlap, so a code read in the wrong group cannot match a valid value.
     */
    int PUSHER_TYPE_COMMON 					= 0x00000000;
    int PUSHER_TYPE_JPUSH 					= 0x00000001;
    int PUSHER_TYPE_GETUI 					= 0x00000002;
    int PUSHER_MESSAGE_TYPE_COMMON			= 0x0000000A;
    int PUSHER_MESSAGE_TYPE_KICKOFF			= 0x0000000B;
    int PUSHER_MESSAGE_TYPE_SYSOPER			= 0x0000000C;
    /*************************************************************************************************************/
	

	/*************************************************************************************************************/
	final static String EVENT_APP_LAUNCH 			= "EVENT_APP_LAUNCH";
	/**
	 * Each event value equals its own field name, e.g. EVENT_APP_QUIT holds "EVENT_APP_QUIT".
	 */
	final static String EVENT_APP_QUIT 				= "EVENT_APP_QUIT";
	final static String EVENT_NET_CONNECT 			= "EVENT_NET_CONNECT";
	final static String EVENT_NET_DISCONN 			= "EVENT_NET_DISCONN";
	final static String EVENT_DATA_CONNECT 			= "EVENT_DATA_CONNECT";
	final static String EVENT_DATA_DISCONN 			= "EVENT_DATA_DISCONN";
	
	final static String EVENT_PHONE_IDLE 			= "EVENT_PHONE_IDLE";
	/**
	 * The explicit public here changes nothing, as the fields without it are public too.
	 */
	public final static String EVENT_PHONE_RINGING 		= "EVENT_PHONE_RINGING";
    public final static String EVENT_PHONE_OFFHOOK 		= "EVENT_PHONE_OFFHOOK";
	
	final static String EVENT_SYS_HEARTBEAT 			= "EVENT_SYS_HEARTBEAT";
	final static String EVENT_SYS_LOWBAT 			= "EVENT_SYS_LOWBAT";
	
	final static String EVENT_EXTRA_NAME_BATVAL 	= "BATVAL";
	final static String EVENT_EXTRA_NAME_WIFI 		= "WIFI";
	final static String EVENT_EXTRA_NAME_MOBILE 	= "MOBILE";
	/*************************************************************************************************************/
	final static String ACTION_PUSHER_SERVICE_MESSAGE 	= "cc.zuv.android.action.pusherservice.message";
	/**
	 * Both actions share the cc.zuv.android.action prefix and differ only in the service segment.
	 */
	final static String ACTION_DEMON_SERVICE_MESSAGE 	= "cc.zuv.android.action.demonservice.message";
	/*************************************************************************************************************/
	final static String PERMISSION_PUSHER_SERVICE_MESSAGE 	= "cc.zuv.android.permission.PUSHER_BROADCAST_PERMISSION";
	/*************************************************************************************************************/

}
