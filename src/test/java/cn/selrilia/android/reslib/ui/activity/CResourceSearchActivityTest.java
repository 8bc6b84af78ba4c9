/*
 * Drives the resource search screens under Robolectric against the Host.Server test server. The
 * first test opens search from the home title box, checks the hot words and the suggestions while
 * typing, then checks that a suggestion's results equal the docs the store itself matches. On the
 * results screen it sends feedback, then clears the box to return to search, where the history and
 * the reordered hot words must show the word just searched. The second test checks that a word
 * with no suggestions empties the list that was showing the history.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Resource;
import cn.selrilia.android.reslib.persist.SearchKeyWord;

import apiserver.Store;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Search from the home search box: hot words, suggestions while typing, the results, the history and search feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class CResourceSearchActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/**
	 * Takes any AdapterView so the same helper reads the hot-word grid and the suggestion list.
	 */
	static List<String> words(android.widget.AdapterView<?> list) {
		return Screens.items(list, SearchKeyWord.class).stream().map(SearchKeyWord::getKwname).toList();
	}

	static List<String> titles(ListView list) {
		return Screens.items(list, Resource.class).stream().map(Resource::getTitle).toList();
	}

	@Test
	public void searchWithHotWordsSuggestionsHistoryAndFeedback() throws Exception {
		CContainerActivity home = Screens.home();
		home.findViewById(R.id.title_search).performClick();
		CResourceSearchActivity search = Screens.opened(CResourceSearchActivity.class);
		GridView hots = search.findViewById(R.id.gv_hots);
		Host.await(() -> hots.getCount() == 9);
		assertEquals(List.of("春天", "绘本"), words(hots).subList(0, 2));

		((EditText) search.findViewById(R.id.title_search)).setText("绘");
		ListView suggestions = search.findViewById(R.id.lv_search_words);
		// Typing one character is enough to bring the suggestion 绘本.
		Host.await(() -> words(suggestions).equals(List.of("绘本")));
		Screens.tap(suggestions, suggestions.getItemAtPosition(0));
		CResourceSearchResultActivity results = Screens.opened(CResourceSearchResultActivity.class);
		ListView list = results.findViewById(R.id.lv_resource);
		// The expected results are computed from the store: docs whose title, brief or content
		// contain the word, newest updatetime first.
		List<String> found = server.store().docs.stream().filter(d -> (d.title + d.brief + d.content).contains("绘本"))
				.sorted(java.util.Comparator.comparingLong(d -> -d.updatetime)).map(d -> d.title).toList();
		Host.await(() -> titles(list).equals(found));
		// The result count label equals the number of matching docs.
		assertEquals(String.valueOf(found.size()), Screens.text(results, R.id.tv_result_num));
		Store.Search made = server.store().searches.get(server.store().searches.size() - 1);
		// The server logs each search with the word and a wordsrc value, here 3 for a search
		// started from a suggestion.
		assertEquals(List.of("绘本", 3), List.of(made.keyword, made.wordsrc));

		results.findViewById(R.id.tv_feedback).performClick();
		results.findViewById(R.id.tv_send).performClick();
		// Sending with no text is refused locally.
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		results.findViewById(R.id.tv_feedback).performClick();
		((EditText) results.findViewById(R.id.et_content)).setText("想要更多绘本");
		results.findViewById(R.id.tv_send).performClick();
		Host.await(() -> !server.store().feedbacks.isEmpty());
		assertEquals("想要更多绘本", server.store().feedbacks.get(0).content);
		// The confirmation toast comes only after the server has stored the feedback, hence the
		// wait.
		Host.await(() -> "已反馈,请到 发现->搜索反馈 查看回复结果".equals(ShadowToast.getTextOfLatestToast()));

		// emptying the box goes back to the search screen, whose history holds the word
		((EditText) results.findViewById(R.id.title_search)).setText("");
		// Emptying the results screen's box reopens the search screen.
		CResourceSearchActivity again = Screens.opened(CResourceSearchActivity.class);
		assertEquals(List.of("绘本"), words(again.findViewById(R.id.lv_search_words)));
		GridView hotsAgain = again.findViewById(R.id.gv_hots);
		// After the search, 绘本 moves ahead of 春天 among the nine hot words.
		Host.await(() -> words(hotsAgain).size() == 9 && words(hotsAgain).subList(0, 2).equals(List.of("绘本", "春天")));
		// The history is kept in shared preferences as words each followed by a comma.
		assertEquals("绘本,", ((MainerApplication) RuntimeEnvironment.getApplication()).SharePrefLoad("res_search_his_word", ""));
	}

	/** A word nobody searched for has no suggestions: the history shown before is not left as them. */
	@Test
	public void aWordWithNoSuggestionsShowsNone() throws Exception {
		CResourceSearchActivity search = Screens.open(CResourceSearchActivity.class, null);
		GridView hots = search.findViewById(R.id.gv_hots);
		Host.await(() -> hots.getCount() == 9);
		Screens.tap(hots, 0);
		CResourceSearchActivity again = Screens.open(CResourceSearchActivity.class, null);
		ListView suggestions = again.findViewById(R.id.lv_search_words);
		// Tapping a hot word records it, so a fresh search screen shows it as history in the
		// suggestion list.
		assertEquals(List.of("春天"), words(suggestions));
		((EditText) again.findViewById(R.id.title_search)).setText("没有这个词");
		// An unknown word must clear that list rather than leave the history showing.
		Host.await(() -> words(suggestions).isEmpty());
	}
}
