package cc.zuv.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartRecordTest {

	/** annotated like cn...persist.PushMsg */
	@Table(name = "tbl_pushmsg")
	public static class Msg {
		@Id
		private long id;
		private String title;
		private int cataid;
		private int notiid;
		private long tstamp;
		private boolean readed;
		private transient List<String> pics;

		public Msg() {
		}

		Msg(String title, int cataid, int notiid) {
			this.title = title;
			this.cataid = cataid;
			this.notiid = notiid;
			this.tstamp = 1L << 40;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void roundTripWithTheAppsWhereAndOrderStrings() {
		SmartRecord db = SmartRecord.create(context, null, "zuv.test", true, 0, null);
		Msg first = new Msg("it's one", 1, 5);
		db.save(first);
		db.save(new Msg("two", 11, 6));
		db.save(new Msg("three", 2, 7));
		db.save(new Msg("other", 9, 8));
		assertEquals(1, first.id);

		db.update(Msg.class, "readed = 1", "notiid = " + 5);
		List<Msg> unread = db.findAllByWhere(Msg.class, "readed = 0 AND cataid in (1,2,3,4,11)", "id desc");
		assertEquals(2, unread.size());
		assertEquals("three", unread.get(0).title);
		assertEquals(3, unread.get(0).id);
		assertEquals(1L << 40, unread.get(0).tstamp);
		assertEquals("two", unread.get(1).title);

		Msg read = db.findAllByWhere(Msg.class, "readed = 1").get(0);
		assertEquals("it's one", read.title);
		assertTrue(read.readed);
		assertEquals(5, read.notiid);

		db.deleteByWhere(Msg.class, "notiid = 6");
		db.delete(read);
		assertEquals(2, db.findAll(Msg.class).size());
		db.deleteAll(Msg.class);
		assertEquals(0, db.findAll(Msg.class).size());
	}

	@Test
	public void versionZeroOpensAsOneAndAnUpgradeReachesTheListener() {
		SmartRecord.create(context, null, "zuv.ver", false, 0, null).save(new Msg("kept", 1, 1));
		final List<String> upgrades = new ArrayList<String>();
		SmartRecord db = SmartRecord.create(context, null, "zuv.ver", false, 2, new SmartRecord.DbUpdateListener() {
			@Override
			public void onUpgrade(SQLiteDatabase sqlite, int oldVersion, int newVersion) {
				upgrades.add(oldVersion + "->" + newVersion);
			}
		});
		assertEquals("kept", db.findAll(Msg.class).get(0).title);
		assertEquals("[1->2]", upgrades.toString());
	}
}
