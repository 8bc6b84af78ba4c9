/*
 * Drives category browsing under Robolectric against the Host.Server test server, deriving each
 * expected list from the server's Store. One test opens the first home category and narrows it by
 * sort, second and third level category, and grade, each filter adding to the ones before. Another
 * opens the all-categories entry, checks the top-level groups, and opens a sub-category's list
 * from a group's grid. The last test starts the catalog screen against an unreachable API address
 * and checks that reload uncovers the catalog once the address is restored.
 */
package cn.selrilia.android.reslib.ui.activity;

import static org.junit.Assert.assertEquals;
import android.view.View;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import cn.selrilia.android.reslib.Host;
import cn.selrilia.android.reslib.R;
import cn.selrilia.android.reslib.application.MainerApplication;
import cn.selrilia.android.reslib.persist.Catalog;
import cn.selrilia.android.reslib.ui.result.NsmTags;

import apiserver.Store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing by category from the home grid: a category's resources narrowed by sub-category, grade and sort, and the
 * list of all categories whose entries open the same list.
 */
@RunWith(RobolectricTestRunner.class)
public class CResourceSpecialTypedActivityTest {

	@Rule
	public final Host.Server server = new Host.Server();

	/** Titles of the stored resources that the filter keeps, in the order the sort gives. */
	List<String> expected(Predicate<Store.Doc> keep, Comparator<Store.Doc> order) {
		// The expected titles come from the store's own docs, filtered and sorted the way the
		// screen should, so the tests follow whatever data the server holds.
		return server.store().docs.stream().filter(keep).sorted(order).map(d -> d.title).toList();
	}

	/** Taps the row of a category or grade list that shows the name. */
	static void pick(ListView list, String name) {
		// Rows hold either Catalog or NsmTags.Tag items; any other item type fails the cast, and a
		// missing name ends in an AssertionError.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (name.equals(item instanceof Catalog c ? c.getCatalogName() : ((NsmTags.Tag) item).getName())) {
				Screens.tap(list, item);
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	static List<String> names(AdapterView<?> list) {
		return Screens.items(list, Catalog.class).stream().map(Catalog::getCatalogName).toList();
	}

	@Test
	public void aCategoryNarrowedBySubCategoryGradeAndSort() throws Exception {
		CContainerActivity home = Screens.home();
		GridView types = home.findViewById(R.id.gv_types);
		Screens.tap(types, types.getItemAtPosition(0));
		CResourceSpecialTypedActivity typed = Screens.opened(CResourceSpecialTypedActivity.class);
		Store store = server.store();
		ListView list = typed.findViewById(R.id.lv_resource);
		// store.within decides which docs fall under category 1; the list starts newest first with
		// the type label "全部".
		List<String> newest = expected(d -> store.within(d.catid, 1), Comparator.comparingLong(d -> -d.updatetime));
		Host.await(() -> CResourceSearchActivityTest.titles(list).equals(newest));
		assertEquals("全部", Screens.text(typed, R.id.res_type));

		typed.findViewById(R.id.ll_filter).performClick();
		ListView sorts = typed.findViewById(R.id.lv_filter);
		// Sort item 1 is the hot sort, read count descending, and its label replaces the filter
		// text.
		Screens.tap(sorts, sorts.getItemAtPosition(1));
		List<String> hot = expected(d -> store.within(d.catid, 1), Comparator.comparingInt(d -> -d.readcnt));
		Host.await(() -> CResourceSearchActivityTest.titles(list).equals(hot));
		assertEquals(typed.getString(R.string.resource_sort_hot), Screens.text(typed, R.id.res_filter));

		typed.findViewById(R.id.ll_type).performClick();
		ListView second = typed.findViewById(R.id.lv_second_type);
		// The second level lists "全部" first, then the sub-categories.
		assertEquals(List.of("全部", "语言", "科学"), names(second));
		pick(second, "语言");
		ListView third = typed.findViewById(R.id.lv_third_type);
		assertEquals(List.of("全部", "绘本"), names(third));
		pick(third, "绘本");
		// Choosing the third-level 绘本 keeps only catid 111 and keeps the hot sort already chosen.
		Host.await(() -> CResourceSearchActivityTest.titles(list).equals(expected(d -> d.catid == 111, Comparator.comparingInt(d -> -d.readcnt))));
		assertEquals("绘本", Screens.text(typed, R.id.res_type));
		// Picking a type closes the type panel.
		assertEquals(View.GONE, typed.findViewById(R.id.type_layout).getVisibility());

		typed.findViewById(R.id.ll_grade).performClick();
		pick(typed.findViewById(R.id.lv_grade), "中班");
		// The grade filter adds a tag condition on top of the category and sort already chosen.
		Host.await(() -> CResourceSearchActivityTest.titles(list).equals(expected(d -> d.catid == 111 && d.tagids.contains(2),
				Comparator.comparingInt(d -> -d.readcnt))));
		assertEquals("中班", Screens.text(typed, R.id.res_grade));
	}

	@Test
	public void allCategoriesOpenTheListOfASubCategory() throws Exception {
		CContainerActivity home = Screens.home();
		GridView types = home.findViewById(R.id.gv_types);
		// The last home grid entry has catalog id -1 and opens the all-categories list instead of
		// a category.
		assertEquals(-1L, (long) ((Catalog) types.getItemAtPosition(types.getCount() - 1)).getCatalogId());
		Screens.tap(types, types.getItemAtPosition(types.getCount() - 1));
		CResourceCatalogListActivity all = Screens.opened(CResourceCatalogListActivity.class);
		ExpandableListView groups = all.findViewById(R.id.lv_catalog);
		// Top-level catalogs are those with upid 0, shown in store order as the groups.
		List<String> top = server.store().catalogs.stream().filter(c -> c.upid == 0).map(c -> c.name).toList();
		Host.await(() -> groups.getExpandableListAdapter().getGroupCount() == top.size());
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < top.size(); i++) shown.add(((Catalog) groups.getExpandableListAdapter().getGroup(i)).getCatalogName());
		assertEquals(top, shown);
		// The first group starts expanded.
		assertEquals(true, groups.isGroupExpanded(0));

		// The child view for group 0 holds a grid of its sub-categories, built here without a
		// convertView.
		GridView entries = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups).findViewById(R.id.widget_catalog_grid);
		assertEquals(List.of("全部", "语言", "科学"), names(entries));
		// Entry 2, 科学, opens catid 12 newest first, titled with the group's name while the type
		// label shows the sub-category.
		Screens.tap(entries, entries.getItemAtPosition(2));
		CResourceSpecialTypedActivity typed = Screens.opened(CResourceSpecialTypedActivity.class);
		ListView list = typed.findViewById(R.id.lv_resource);
		Host.await(() -> CResourceSearchActivityTest.titles(list).equals(expected(d -> d.catid == 12, Comparator.comparingLong(d -> -d.updatetime))));
		assertEquals("科学", Screens.text(typed, R.id.res_type));
		assertEquals("教案", Screens.text(typed, R.id.title_center_txt));
	}

	@Test
	public void categoriesLoadedOnReloadAfterAFailureAreUncovered() throws Exception {
		MainerApplication mapp = (MainerApplication) RuntimeEnvironment.getApplication();
		String apis = mapp.getApisURL("");
		// Only the API address is changed, to one where requests fail; the auth and file addresses
		// are kept.
		mapp.setServerURL(mapp.getAuthURL(""), "http://127.0.0.1:9", mapp.getFileURL(""));
		CResourceCatalogListActivity all = Host.open(CResourceCatalogListActivity.class, null);
		View message = all.findViewById(R.id.loading);
		// The failed load shows the loading view, which holds the reload button.
		Host.await(() -> message.getVisibility() == View.VISIBLE);
		mapp.setServerURL(mapp.getAuthURL(""), apis, mapp.getFileURL(""));
		all.findViewById(R.id.bt_reload).performClick();
		ExpandableListView groups = all.findViewById(R.id.lv_catalog);
		Host.await(() -> groups.getExpandableListAdapter().getGroupCount() > 0);
		// A successful reload hides it again, once the groups are filled.
		assertEquals(View.GONE, message.getVisibility());
	}
}
