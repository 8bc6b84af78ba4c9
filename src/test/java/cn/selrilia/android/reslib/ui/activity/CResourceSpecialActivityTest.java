/*
 * Opens the first home feed row of doctype 2, read through CMainerActivityTest.feed, and checks
 * the series screen against the matching Store.Doc. Praise and favourite are each clicked twice,
 * and after each click the test checks both the stored records and the count labels. The labels
 * read empty rather than 0 when nothing is left. One signed-in user runs all the steps, and that
 * user's id is compared with the stored flower and favourite records.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import cn.selrilia.android.reslib.Accounts;
import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.Resource;

import apiserver.Store;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A series from the home feed: its sub-documents and counts, praise, favourite, share and the comments entry.
 */
@RunWith(RobolectricTestRunner.class)
public class CResourceSpecialActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void seriesShowsItsArticlesAndTogglesPraiseAndFavourite() throws Exception {
		CContainerActivity home = Screens.home();
		long me = Accounts.signIn("13800000001", "123456").getUserId();
		// get() throws if the feed has no row of doctype 2.
		Resource row = CMainerActivityTest.feed(home).stream().filter(r -> r.getDoctype() == 2).findFirst().get();
		Screens.tap(home.findViewById(R.id.listview), row);
		CResourceSpecialActivity series = Screens.opened(CResourceSpecialActivity.class);
		Store store = server.store();
		Store.Doc doc = store.doc(row.getResid());

		ListView list = series.findViewById(R.id.lv_special);
		// More than one row means the sub-documents have loaded, and they must then match
		// subresids in order.
		Host.await(() -> list.getAdapter().getCount() > 1);
		assertEquals("本专题共有" + doc.subresids.size() + "篇文章", Screens.text(series, R.id.tv_special_count));
		assertEquals(doc.subresids, Screens.items(list, Resource.class).stream().map(Resource::getResid).toList());

		Screens.click(series.findViewById(R.id.tv_special_praise));
		Host.await(() -> "1".equals(Screens.text(series, R.id.tv_special_pcount)));
		// A praise is stored as a comment with isflower set, for this resource and user.
		assertTrue(store.comments.stream().anyMatch(k -> k.isflower && k.resid == doc.resid && k.userid == me));
		Screens.click(series.findViewById(R.id.tv_special_praise));
		// Once the praise is taken back, the label is empty and the stored flowercnt is 0.
		Host.await(() -> Screens.text(series, R.id.tv_special_pcount).isEmpty());
		assertEquals(0, doc.flowercnt);

		Screens.click(series.findViewById(R.id.tv_special_favorite));
		Host.await(() -> "1".equals(Screens.text(series, R.id.tv_special_fcount)));
		Store.Favor favor = store.favors.get(0);
		// The favourite is saved with folderid 0.
		assertEquals(List.of(me, (long) doc.resid, 0L), List.of(favor.userid, favor.resid, favor.folderid));
		Screens.click(series.findViewById(R.id.tv_special_favorite));
		Host.await(() -> store.favors.isEmpty() && Screens.text(series, R.id.tv_special_fcount).isEmpty());

		Screens.click(series.findViewById(R.id.tv_special_share));
		// Sharing raises the stored sharecnt from 0 to 1 and shows a success toast.
		Host.await(() -> doc.sharecnt == 1);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		Screens.click(series.findViewById(R.id.tv_special_comment));
		CResourceCommentActivity comments = Screens.opened(CResourceCommentActivity.class);
		// The comment screen receives the series' resid as its res_id extra.
		assertEquals(doc.resid, comments.getIntent().getLongExtra("res_id", 0));
	}
}
