package cc.zuv.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UDemonApplicationTest {

	@Table(name = "tbl_note")
	static class Note {
		@Id
		private long id;
		private String title;
		private boolean readed;
	}

	@Test
	public void startsFromTheManifest() throws Exception {
		UDemonApplication mapp = (UDemonApplication) RuntimeEnvironment.getApplication();
		assertEquals("release", mapp.getAppVerMode());
		assertEquals("selrilia", mapp.getAppVendor());
		assertEquals(1, mapp.getAppDbVer());
		assertEquals(4, mapp.getAppVerCode());
		assertEquals("reslib", mapp.PropertyLoad("router.apptype"));

		Note note = new Note();
		note.title = "read";
		note.readed = true;
		mapp.DbSave(note);
		Note other = new Note();
		other.title = "unread";
		mapp.DbSave(other);
		List<Note> notes = mapp.DbLoad(Note.class, "readed = 1", "id desc");
		assertEquals(1, notes.size());
		assertEquals("read", notes.get(0).title);

		mapp.SharePrefSave("token", "t-1");
		assertEquals("t-1", mapp.SharePrefLoad("token", (String) null));

		// the demon broadcast goes out from a timer 500 ms after start
		boolean sent = false;
		for (int i = 0; i < 50 && !sent; i++) {
			Thread.sleep(100);
			for (Intent intent : shadowOf(mapp).getBroadcastIntents()) {
				sent |= "cc.zuv.android.action.demonservice.message".equals(intent.getAction());
			}
		}
		assertTrue(sent);
	}

}
