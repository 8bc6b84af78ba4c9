/*
 * Builds the Intents that open the library's screens, so callers need not know each screen's
 * action string or extra keys. Three methods give implicit Intents, marked by an action string
 * plus the default category, so any activity declaring that action can handle them. The rest name
 * an activity class directly from a Context. Most of them also carry a "notiid" int, so the opened
 * screen receives the id alongside its item.
 */
package cn.selrilia.android.reslib.ui;

import android.content.Context;
import android.content.Intent;

import cn.selrilia.android.reslib.MainerConfig;
import cn.selrilia.android.reslib.ui.activity.CContainerActivity;
import cn.selrilia.android.reslib.ui.activity.CResourceSpecialActivity;
import cn.selrilia.android.reslib.ui.activity.CUserMessage10Activity;
import cn.selrilia.android.reslib.ui.activity.CUserMessage12Activity;
import cn.selrilia.android.reslib.ui.activity.CUserMessage7Activity;
import cn.selrilia.android.reslib.ui.activity.CUserMessage8Activity;
import cn.selrilia.android.reslib.ui.activity.CUserMessage9Activity;
import cn.selrilia.android.reslib.ui.activity.CreditActivity;
import cn.selrilia.android.reslib.ui.activity.ForumDetailActivity;

public class MainerIntentCaller implements MainerConfig {

    //CViewer Activity
    public static Intent getViewerIntent(String domain, String action, String verc, String sign, String url, String pre, String title, String shownavbar, String showheader, long itemid, int notiid) {
        // The extra keys are positional and do not follow the parameter order: title goes to
        // "para5", shownavbar to "para3" and showheader to "para4". The receiving screen must read
        // them by these keys, not by argument position.
        Intent mIntent = new Intent("cn.selrilia.android.reslib.action.ui.viewer");
        // An implicit Intent passed to startActivity only matches activities whose intent filter
        // lists CATEGORY_DEFAULT, so this category is added to each action-based Intent here.
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("domain", domain);
        mIntent.putExtra("action", action);
        mIntent.putExtra("verc", verc);
        mIntent.putExtra("sign", sign);
        mIntent.putExtra("para1", url);
        mIntent.putExtra("para2", pre);
        mIntent.putExtra("para3", shownavbar);
        mIntent.putExtra("para4", showheader);
        mIntent.putExtra("para5", title);
        // itemid is a long and notiid an int, so the receiver must read them with getLongExtra and
        // getIntExtra; reading with the other type returns the default value.
        mIntent.putExtra("para6", itemid);
        mIntent.putExtra("para7", notiid);
	    return mIntent;
    }

    //Container Activity
    public static Intent getContainerIntent(Context context) {
        // This is an explicit Intent with no extras.
        Intent mIntent = new Intent(context, CContainerActivity.class);
        return mIntent;
    }

    //CLogon Activity
    public static Intent getLogonIntent() {
        // Carries only the action string and no extras.
        Intent mIntent = new Intent("cn.selrilia.android.reslib.action.ui.logon");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    return mIntent;
    }

    //CShare Activity
    public static Intent getShareIntent() {
        Intent mIntent = new Intent("cn.selrilia.android.reslib.action.ui.share");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return mIntent;
    }

    public static Intent getScoreIntent(Context context, String url, int notiid) {

        Intent intent = new Intent(context, CreditActivity.class);
        intent.putExtra("url", url);
        // The navigation and title colours are fixed hex strings; callers cannot override them
        // through this method.
        intent.putExtra("navColor", "#0acbc1");
        intent.putExtra("titleColor", "#ffffff");
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getSeriesIntent(Context context,String title, long itemid, int notiid) {

        Intent intent = new Intent(context, CResourceSpecialActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("itemid", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getChatroomIntent(Context context,long itemid, int notiid) {

        Intent intent = new Intent(context, ForumDetailActivity.class);
        // The item id goes under "forum_id", not "itemid" as in the sibling methods, so the forum
        // screen must read that key.
        intent.putExtra("forum_id", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getMessageCommentIntent(Context context,long itemid, int notiid) {

        // This method and the next three differ only in their target activity. Each puts "itemid"
        // and "notiid" under the same keys.
        Intent intent = new Intent(context, CUserMessage7Activity.class);
        intent.putExtra("itemid", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getMessageApproveIntent(Context context,long itemid, int notiid) {

        Intent intent = new Intent(context, CUserMessage8Activity.class);
        intent.putExtra("itemid", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getMessageFavoriteIntent(Context context,long itemid, int notiid) {

        Intent intent = new Intent(context, CUserMessage9Activity.class);
        intent.putExtra("itemid", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getMessageSubscribeIntent(Context context,long itemid, int notiid) {

        Intent intent = new Intent(context, CUserMessage10Activity.class);
        intent.putExtra("itemid", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

    public static Intent getMessageJobsIntent(Context context, String url, long itemid, int notiid) {

        Intent intent = new Intent(context, CUserMessage12Activity.class);
        // This is the only message Intent that also carries a "url" extra.
        intent.putExtra("url", url);
        intent.putExtra("itemid", itemid);
        intent.putExtra("notiid", notiid);
        return intent;

    }

}
