/*
 * Checks the application's cache against its database under Robolectric, with the app class as the
 * application. Saving a list under a catalog stores each item under a digest key, and lookups by
 * catalog and identity find it. A second list saved to the same catalog replaces the first, while
 * an entry in another catalog is kept.
 */
package cc.zuv.android.smartcache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cc.zuv.android.application.UDemonApplication;
import cc.zuv.android.smartcache.Cachable;

@RunWith(RobolectricTestRunner.class)
@Config(application = UDemonApplication.class)
public class CacheDbManTest {

	/**
	 * A minimal Cachable whose getIdentity returns id, which forms the key together with the
	 * catalog; name only shows which save a loaded copy came from.
	 */
	static class Item implements Cachable {
		String id;
		String name;

		Item(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getIdentity() {
			return id;
		}
	}

	@Test
	public void storesUnderTheDigestTheApplicationLooksUp() {
		UDemonApplication app = (UDemonApplication) RuntimeEnvironment.getApplication();
		app.CacheSave("news", Arrays.asList(new Item("7", "b"), new Item("42", "a")));
		// MD5("news-42"), lower-case hex
		assertEquals("075b1c45fd36e46e3b341ed40f77b75b", app.SmartRecord().findAllByWhere(CacheDbEntity.class, "sequence = 1").get(0).getKey());
		assertTrue(app.CacheContain("news", "42"));
		assertEquals("a", app.CacheLoad("news", "42", Item.class).name);
		// Identity "8" was never saved under "news", so the lookup must miss rather than match a
		// neighbour.
		assertFalse(app.CacheContain("news", "8"));

		// a list replaces its catalog and loads back in list order; other catalogs stay
		app.CacheSave("other", new Item("42", "e"));
		app.CacheSave("news", Arrays.asList(new Item("42", "c"), new Item("9", "d")));
		List<Item> news = app.CacheLoad("news", Item.class);
		assertEquals("c", news.get(0).name);
		assertEquals("d", news.get(1).name);
		assertEquals(2, news.size());
		// "7" came only from the first list, so its absence shows the second save dropped the old
		// entries rather than merging them.
		assertFalse(app.CacheContain("news", "7"));
		// "other" was saved before the second "news" list and still loads "e", so replacing a
		// catalog leaves entries of other catalogs alone.
		assertEquals("e", app.CacheLoad("other", "42", Item.class).name);
	}
}
