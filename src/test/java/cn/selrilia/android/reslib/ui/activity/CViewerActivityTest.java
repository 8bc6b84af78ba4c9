/*
 * Drives the article viewer under Robolectric against the in-process API server, checking what it
 * shows and sends against the server's Store. Tests reach the viewer from the home feed, a banner,
 * or CResourceCommentActivityTest.viewer, then wait for the footer or header to show, which marks
 * the detail request as answered. The static helpers act as the page's script: page calls the
 * webkit_ext JavaScript interface by reflection, script reads the javascript: URL the viewer last
 * loaded, and choose and uploaded chain them so an upload runs from the page's request to the
 * result the page is told. The store's uploads map records the type each stored file was sent
 * with.
 */
package cn.selrilia.android.reslib.ui.activity;

import static cn.selrilia.android.reslib.ui.activity.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.CameraRoll;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.utility.ContentMediaUtils;
import cn.selrilia.android.widget.imageindicator.ImageIndicatorView;

import apiserver.ApiServer;
import apiserver.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading an article: from the home feed and its banner into the viewer, with the details the server keeps; the
 * viewer's footer (praise, favourite, share), font size, and the uploads its page asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class CViewerActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void feedRowAndBannerOpenTheArticle() throws Exception {
		CContainerActivity home = Screens.home();
		ListView list = home.findViewById(R.id.listview);
		// The first feed page holds ten rows; one more page brings the feed to every doc the store
		// marks recom.
		assertEquals(10, CMainerActivityTest.feed(home).size());
		Screens.more(list);
		long recoms = server.store().docs.stream().filter(d -> d.recom).count();
		Host.await(() -> CMainerActivityTest.feed(home).size() == recoms);

		// The first row with doctype 0, the kind that opens CViewerActivity.
		Resource row = CMainerActivityTest.feed(home).stream().filter(r -> r.getDoctype() == 0).findFirst().get();
		Screens.tap(list, row);
		CViewerActivity viewer = Screens.opened(CViewerActivity.class);
		Store.Doc doc = server.store().doc(row.getResid());
		// The footer turns visible once the detail answer is in; header name and desc come from
		// the doc's author, footer counts from the doc.
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);
		assertEquals(server.store().user(doc.authoruserid).nickname, text(viewer, R.id.viewerheader_name));
		assertEquals(server.store().user(doc.authoruserid).schoolname, text(viewer, R.id.viewerheader_desc));
		assertEquals(String.valueOf(doc.commentcnt), text(viewer, R.id.viewerfooter_comment));
		assertEquals(String.valueOf(doc.flowercnt), text(viewer, R.id.viewerfooter_praise));
		assertEquals(String.valueOf(doc.favorcnt), text(viewer, R.id.viewerfooter_favorite));
		assertEquals(row.getWeburl(), shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl());

		ImageIndicatorView banners = home.findViewById(R.id.indicate_view);
		banners.getViewList().get(0).performClick();
		CViewerActivity banner = Screens.opened(CViewerActivity.class);
		Store.Banner first = server.store().banners.get(0);
		Host.await(() -> banner.findViewById(R.id.viewer_header).getVisibility() == View.VISIBLE);
		// Banner articles load a page by resid: a banner with resid 7 would load a URL ending in
		// "/pskb/pages/7".
		assertTrue(shadowOf((WebView) banner.findViewById(R.id.viewer)).getLastLoadedUrl().endsWith("/pskb/pages/" + first.resid));
		assertEquals(String.valueOf(server.store().doc(first.resid).favorcnt), text(banner, R.id.viewerfooter_favorite));
	}

	@Test
	public void footerPraisesFavoursSharesAndSetsTheFontSize() throws Exception {
		CContainerActivity home = Screens.home();
		// The signed-in account gives the user id the server stores favours and logs under.
		long me = Accounts.signIn("13800000002", "654321").getUserId();
		Resource row = CMainerActivityTest.feed(home).stream().filter(r -> r.getDoctype() == 0).findFirst().get();
		Screens.tap(home.findViewById(R.id.listview), row);
		CViewerActivity viewer = Screens.opened(CViewerActivity.class);
		Store.Doc doc = server.store().doc(row.getResid());
		// Counts are taken before clicking so each toggle can be checked against them: with 4
		// flowers, praise shows 5 while selected and 4 again after the second click.
		int flowers = doc.flowercnt, favours = doc.favorcnt;
		TextView praise = viewer.findViewById(R.id.viewerfooter_praise), favour = viewer.findViewById(R.id.viewerfooter_favorite);
		Host.await(() -> viewer.findViewById(R.id.viewer_footer).getVisibility() == View.VISIBLE);

		praise.performClick();
		Host.await(() -> praise.isSelected() && String.valueOf(flowers + 1).equals(praise.getText().toString()));
		praise.performClick();
		Host.await(() -> !praise.isSelected() && String.valueOf(flowers).equals(praise.getText().toString()));
		favour.performClick();
		Host.await(() -> favour.isSelected() && String.valueOf(favours + 1).equals(favour.getText().toString()));
		// The favour is stored with this user, this doc and folder 0.
		assertEquals(List.of(me, (long) doc.resid, 0L), List.of(server.store().favors.get(0).userid, server.store().favors.get(0).resid,
				server.store().favors.get(0).folderid));
		favour.performClick();
		// The second click deletes it, leaving the store's favors empty.
		Host.await(() -> !favour.isSelected() && server.store().favors.isEmpty());

		viewer.findViewById(R.id.viewerfooter_share).performClick();
		// Sharing raises the doc's sharecnt to 1 and shows the success toast before the chooser is
		// checked.
		Host.await(() -> doc.sharecnt == 1 && "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The share sheet is a chooser wrapping an ACTION_SEND intent.
		Intent sheet = Screens.started(Intent.ACTION_CHOOSER);
		assertEquals(Intent.ACTION_SEND, sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
		// The user log for this doc and user carries type 2.
		assertEquals(2, server.store().userlogs.stream().filter(l -> l.resid == doc.resid && l.userid == me).findFirst().get().type);

		viewer.findViewById(R.id.title_right_btn).performClick();
		// The font menu is a popup window; its third size stores 3 under "font_size" (1 is the
		// default read when nothing is stored) and sets the WebView text to LARGEST.
		PopupWindow sizes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		sizes.getContentView().findViewById(R.id.fontpop_size3).performClick();
		assertEquals(3, ((MainerApplication) RuntimeEnvironment.getApplication()).SharePrefLoad("font_size", 1));
		assertEquals(WebSettings.TextSize.LARGEST, ((WebView) viewer.findViewById(R.id.viewer)).getSettings().getTextSize());
	}

	/** The page's call to the app's bridge, webkit_ext, as the page's script makes it. */
	static void page(CViewerActivity viewer, String method, Object... args) throws Exception {
		// The viewer registers an object under the name webkit_ext, which the shadow hands back.
		Object bridge = shadowOf((WebView) viewer.findViewById(R.id.viewer)).getJavascriptInterface("webkit_ext");
		// Every public method with that name is invoked with the same arguments, so they must fit
		// each such method.
		for (java.lang.reflect.Method m : bridge.getClass().getMethods()) if (m.getName().equals(method)) m.invoke(bridge, args);
	}

	/** The script the viewer last ran in its page. */
	static String script(CViewerActivity viewer) {
		// The viewer answers its page by loading javascript: URLs, so the last loaded URL is the
		// last script it ran.
		return shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl();
	}

	/** Chooses a source in the page's upload chooser, and the screen the viewer asked for it. */
	static ShadowActivity.IntentForResult choose(CViewerActivity viewer, String id, int type, int source) throws Exception {
		// The page asks for the upload chooser with an id and a type; the id is what the viewer
		// later reports back.
		page(viewer, "exec_show_upload", id, type, "", "");
		// Running the main looper lets the call take effect before the popup is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(source).performClick();
		// The source's screen was started for a result, which the caller answers with
		// receiveResult to begin the upload.
		return shadowOf(viewer).getNextStartedActivityForResult();
	}

	/** Waits until the page is told the upload of id, and returns the name the server stored it under. */
	static String uploaded(CViewerActivity viewer, String id) throws Exception {
		// The page is told success, the id, and then the stored name as a quoted argument.
		String told = "javascript:exec_set_upload_file_path('success','" + id + "','";
		Host.await(() -> script(viewer).startsWith(told));
		// Cuts the prefix and the closing "')": a script ending "'up1','abc.png')" gives
		// "abc.png".
		return script(viewer).substring(told.length(), script(viewer).length() - 2);
	}

	@Test
	public void onlyTheAppsOwnPagesAreHandedTheToken() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(server.store().doc(101));
		WebView web = viewer.findViewById(R.id.viewer);
		Object bridge = shadowOf(web).getJavascriptInterface("webkit_ext");
		java.lang.reflect.Method token = bridge.getClass().getMethod("get_accesstoken");
		String own = shadowOf(web).getLastLoadedUrl();
		// Starting the viewer's own URL marks the page as the app's.
		shadowOf(web).getWebViewClient().onPageStarted(web, own, null);
		String key = ((MainerApplication) RuntimeEnvironment.getApplication()).getTokenKey();
		// The key must be non-empty for the match below to show that the token was handed over.
		assertTrue(key.length() > 0);
		assertEquals(key, token.invoke(bridge));
		// Once a page from another host starts, the same bridge call returns an empty string.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://pages.example/a.html", null);
		assertEquals("", token.invoke(bridge));
	}

	@Test
	public void pageUploadsAPictureAPhotoAndAVoice() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(server.store().doc(101));
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		Map<String, Integer> uploads = server.store().uploads;

		// A picture source, type 5, asks with ACTION_GET_CONTENT; the uploads map then records 5
		// under the name the server gave the file.
		ShadowActivity.IntentForResult pick = choose(viewer, "up1", 5, R.id.filechooser_pic);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The picked file goes into the app's cache image folder with bytes from the server's
		// files, and its file URI is the result's data.
		File picture = new File(mapp.getStoragePath("/cache/imgs"), "picked.png");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), server.store().files.get("pic102a.png"));
		shadowOf(viewer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(Integer.valueOf(5), uploads.get(uploaded(viewer, "up1")));

		// the camera writes where it is told, a file the media store gives it a uri for
		Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
		// With CameraRoll serving the MediaStore authority, the viewer gets a content URI for the
		// camera to write to, and ContentMediaUtils.getPath maps it back to a file.
		ShadowActivity.IntentForResult camera = choose(viewer, "up2", 0, R.id.filechooser_take_pic);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
		Files.write(new File(ContentMediaUtils.getPath(viewer, output)).toPath(), server.store().files.get("pic102b.png"));
		// The camera's result carries no data; the upload holds the bytes written at the URI, as
		// the array check below shows.
		shadowOf(viewer).receiveResult(camera.intent, Activity.RESULT_OK, null);
		String photo = uploaded(viewer, "up2");
		assertEquals(Integer.valueOf(5), uploads.get(photo));
		assertArrayEquals(server.store().files.get("pic102b.png"), server.store().files.get(photo));

		// Voice, type 6, opens the recording screen for a result.
		ShadowActivity.IntentForResult voice = choose(viewer, "up3", 6, R.id.filechooser_voice);
		CResourceSoundRecordActivity record = Screens.opened(CResourceSoundRecordActivity.class);
		record.findViewById(R.id.iv_record).performClick();
		// the microphone: what the recorder is told to write, the device writes
		java.lang.reflect.Field recorder = CResourceSoundRecordActivity.class.getDeclaredField("voiceRecorder");
		// The recorder field is not public, so reflection opens it to reach the file being
		// recorded to.
		recorder.setAccessible(true);
		File recorded = ((cn.selrilia.android.reslib.utility.VoiceRecorder) recorder.get(record)).getRecorderFile();
		Files.write(recorded.toPath(), "#!AMR\n voice".getBytes());
		// a second and more of speaking; the recorder times it by the wall clock, and its level loop, whose sleep
		// is the host's paused clock, would post levels without pause: the main queue is held meanwhile
		synchronized (Looper.getMainLooper().getQueue()) {
			Thread.sleep(1200);
		}
		// The second tap stops recording and finishes the screen; its result goes back to the
		// viewer, which uploads the clip as type 6.
		record.findViewById(R.id.iv_record).performClick();
		assertTrue(record.isFinishing());
		shadowOf(viewer).receiveResult(voice.intent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
		assertEquals(Integer.valueOf(6), uploads.get(uploaded(viewer, "up3")));
	}

	@Test
	public void pageUploadsPicturesChosenFromTheCameraRoll() throws Exception {
		Accounts.signIn("13800000001", "123456");
		CViewerActivity viewer = CResourceCommentActivityTest.viewer(server.store().doc(101));
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		// the device's camera roll: two photos in its Camera folder, indexed by the media store
		Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
		// The photos live in the Camera folder under the app's storage path.
		File folder = new File(mapp.getStoragePath("/DCIM/Camera"));
		folder.mkdirs();
		for (String name : new String[] { "pic102a.png", "pic102b.png" }) {
			File photo = new File(folder, name);
			Files.write(photo.toPath(), server.store().files.get(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, photo.getPath());
			// DATE_ADDED is in seconds, hence the division of the millisecond clock.
			values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
			mapp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		// The page asks for an upload to the local server's /upload URL with method "post".
		page(viewer, "uploadFile", "http://127.0.0.1:" + ApiServer.PORT + "/upload", "post");
		shadowOf(Looper.getMainLooper()).idle();
		// The viewer starts the image chooser for a result; the request is kept to answer it
		// later.
		ShadowActivity.IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
		CWebImgsChooserActivity chooser = Screens.opened(CWebImgsChooserActivity.class);
		Host.await(() -> "共2张".equals(text(chooser, R.id.id_total_count)));
		chooser.findViewById(R.id.title_right_btn).performClick();
		// Confirming with nothing selected shows a toast instead of returning.
		assertEquals("请至少选择一张图片", ShadowToast.getTextOfLatestToast());

		GridView grid = chooser.findViewById(R.id.gv_imgs);
		// Tapping each grid image selects it, so the selected count reads two.
		for (int i = 0; i < 2; i++) Screens.row(grid, grid.getItemAtPosition(i)).findViewById(R.id.id_item_image).performClick();
		assertEquals("已选中2张", text(chooser, R.id.id_selected_count));
		chooser.findViewById(R.id.title_right_btn).performClick();
		Host.await(chooser::isFinishing);
		// The chooser ends with result code 4161, handed to the viewer unchanged.
		assertEquals(4161, shadowOf(chooser).getResultCode());
		shadowOf(viewer).receiveResult(asked.intent, 4161, shadowOf(chooser).getResultIntent());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The result's "image_paths" extra holds the stored names joined by commas.
		String[] names = shadowOf(chooser).getResultIntent().getStringExtra("image_paths").split(",");
		assertEquals(2, names.length);
		for (String name : names) assertEquals(Integer.valueOf(5), server.store().uploads.get(name));
		// The page is told the count and the names: two names a and b give
		// "javascript:notifyUploadResult(2,'a,b')".
		Host.await(() -> script(viewer).equals("javascript:notifyUploadResult(2,'" + String.join(",", names) + "')"));
	}
}
