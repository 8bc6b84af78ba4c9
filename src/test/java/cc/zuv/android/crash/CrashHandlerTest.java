package cc.zuv.android.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cc.zuv.android.fileio.FileIoUtil;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

	@Test
	public void writesTheReportIntoTheDirAndTellsTheListener() throws Exception {
		File dir = new File(Files.createTempDirectory("crash").toFile(), "zuv/crash");
		FileIoUtil.makeFolder(dir.getPath());
		final List<String> paths = new ArrayList<String>();
		CrashHandler handler = CrashHandler.instance();
		handler.initial(RuntimeEnvironment.getApplication(), dir.getPath(), new CrashCollectListener() {
			@Override
			public void notifyLogger(String filePath) {
				paths.add(filePath);
			}
		});
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

		assertEquals(1, paths.size());
		assertEquals(dir.getAbsolutePath(), new File(paths.get(0)).getParent());
		String report = FileIoUtil.read(new FileInputStream(paths.get(0)), "UTF-8");
		assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
		assertTrue(report, report.contains("cn.selrilia.android.reslib"));
	}
}
