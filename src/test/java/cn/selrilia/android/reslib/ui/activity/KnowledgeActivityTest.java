/*
 * Reaches the knowledge base as a user would: it opens the home screen, switches to the third tab
 * and clicks the grid item titled "知识库". The test expects the list to show documents with a
 * non-zero knowledge category, most-read first, ten on the first page and the rest after one
 * "more". Tapping a document must load its web URL in the viewer's WebView.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.persist.DiscoverItem;
import cn.selrilia.android.reslib.persist.Resource;


import java.util.Comparator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The knowledge base from the discover tab: its documents page by page, one opened in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	@Test
	public void knowledgeListsItsDocumentsPageByPage() throws Exception {
		CContainerActivity home = Screens.home();
		home.findViewById(R.id.rb_tab_button_third).performClick();
		// Runs the main looper so the tab switch completes before the grid is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = home.findViewById(R.id.gridview);
		Host.await(() -> grid.getCount() > 0);
		for (int i = 0; i < grid.getCount(); i++) {
			// getChildAt(i) stands for position i, which holds only while every grid item is laid
			// out as a child.
			if (((DiscoverItem) grid.getItemAtPosition(i)).title.equals("知识库")) grid.performItemClick(grid.getChildAt(i), i, i);
		}
		KnowledgeActivity knowledge = Screens.opened(KnowledgeActivity.class);
		assertEquals("知识库", Screens.text(knowledge, R.id.title_center_txt));
		ListView list = knowledge.findViewById(R.id.lv_knowledgelist);
		Host.await(() -> CResourceSearchActivityTest.titles(list).size() == 10);
		// Builds the expected order from the store. Stream sorting is stable, so documents with
		// equal read counts keep their store order.
		List<String> all = server.store().docs.stream().filter(d -> d.knowcatid != 0).sorted(Comparator.comparingInt(d -> -d.readcnt))
				.map(d -> d.title).toList();
		assertEquals(all.subList(0, 10), CResourceSearchActivityTest.titles(list));
		Screens.more(list);
		Host.await(() -> CResourceSearchActivityTest.titles(list).size() == all.size());
		assertEquals(all, CResourceSearchActivityTest.titles(list));
		assertFalse(Screens.offersMore(list));

		Resource first = (Resource) list.getItemAtPosition(1);
		Screens.tap(list, first);
		CViewerActivity viewer = Screens.opened(CViewerActivity.class);
		assertEquals(first.getWeburl(), shadowOf((WebView) viewer.findViewById(R.id.viewer)).getLastLoadedUrl());
	}
}
