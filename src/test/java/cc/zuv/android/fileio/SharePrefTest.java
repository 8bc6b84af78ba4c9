package cc.zuv.android.fileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharePrefTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void valuesPersistInsideAndOutsideATransaction() throws Exception {
		// mode 1 as UDemonApplication's "share" store passes it (allowed for targetSdk 23)
		SharePref pref = new SharePref(context, "share", 1);
		pref.setInt("curr_vercode", 4);
		pref.setBoolean("crash_deal", true);
		File file = new File(context.getDataDir(), "shared_prefs/share.xml");
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("name=\"curr_vercode\" value=\"4\""));

		pref.trans_begin();
		pref.setString("crash_file", "/tmp/crash.log");
		pref.setLong("curr_insdate", 123L);
		pref.setFloat("scale", 1.5f);
		assertEquals("", pref.getString("crash_file", ""));
		pref.trans_commit();

		SharePref again = new SharePref(context, "share", 1);
		assertEquals(4, again.getInt("curr_vercode", 0));
		assertTrue(again.getBoolean("crash_deal", false));
		assertEquals("/tmp/crash.log", again.getString("crash_file", null));
		assertEquals(123L, again.getLong("curr_insdate", 0));
		assertEquals(1.5f, again.getFloat("scale", 0), 0);
		xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("/tmp/crash.log"));
	}
}
