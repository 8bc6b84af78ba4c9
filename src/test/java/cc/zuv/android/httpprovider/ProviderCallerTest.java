package cc.zuv.android.httpprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.zuv.ZuvException;
import cc.zuv.android.httpprovider.impl.FileResult;
import cc.zuv.ios.support.HttpFileListener;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProviderCallerTest {

	public static class EchoResult extends ProviderResultFile {
		String method;
		String query;
		String auth;
		String type;
		String body;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private byte[] download = new byte[10000];

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with what it received; "status=N" in the query sets the reply status.
		server.createContext("/echo", ex -> {
			Map<String, String> echo = new HashMap<String, String>();
			echo.put("method", ex.getRequestMethod());
			echo.put("query", ex.getRequestURI().getQuery());
			echo.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
			echo.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
			echo.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String query = ex.getRequestURI().getQuery();
			int status = (query != null && query.startsWith("status=")) ? Integer.parseInt(query.substring(7, 10)) : 200;
			reply(ex, status, new Gson().toJson(echo).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/file", ex -> reply(ex, 200, download));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		for (int i = 0; i < download.length; i++) {
			download[i] = (byte) i;
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] bytes) throws java.io.IOException {
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void get_sends_params_in_query_and_token() throws Exception {
		Map<String, Object> para = new TreeMap<String, Object>();
		para.put("pagenum", 2);
		para.put("q", "幼儿 园");
		EchoResult result = new ProviderCaller<EchoResult>("abc").get(base + "/echo", para, EchoResult.class);
		assertEquals(200, result.status());
		assertEquals("GET", result.method);
		assertEquals("pagenum=2&q=幼儿 园", result.query);
		assertEquals("Token abc", result.auth);
	}

	@Test
	public void error_status_with_json_body_is_parsed() throws Exception {
		Map<String, Object> para = new TreeMap<String, Object>();
		para.put("pagenum", 2);
		EchoResult result = new ProviderCaller<EchoResult>().get(base + "/echo?status=404", para, EchoResult.class);
		assertEquals(404, result.status());
		assertEquals("status=404&pagenum=2", result.query);
	}

	@Test
	public void post_json_sends_map_as_json_body() throws Exception {
		Map<String, Object> para = new TreeMap<String, Object>();
		para.put("content", "你好");
		para.put("postid", 7);
		EchoResult result = new ProviderCaller<EchoResult>().post_json(base + "/echo", para, EchoResult.class);
		assertEquals("POST", result.method);
		assertEquals("application/json;charset=utf-8", result.type);
		assertEquals("{\"content\":\"你好\",\"postid\":7}", result.body);
	}

	@Test
	public void upload_post_m_sends_file1_part_and_params() throws Exception {
		File file = tmp.newFile("m_a.jpg");
		Files.write(file.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
		Map<String, Object> para = new TreeMap<String, Object>();
		para.put("filetype", 5);
		List<EchoResult> list = new ProviderCaller<EchoResult>().upload_post_m(base + "/echo", para,
				new String[] { file.getAbsolutePath(), tmp.getRoot() + "/none.jpg" }, EchoResult.class);
		assertEquals(1, list.size());
		EchoResult result = list.get(0);
		assertEquals(file, result.file());
		assertTrue(result.type.startsWith("multipart/form-data; boundary="));
		assertTrue(result.body.contains("name=\"filetype\"\r\n\r\n5\r\n"));
		assertTrue(result.body.contains("name=\"file1\"; filename=\"m_a.jpg\"\r\nContent-Type: application/octet-stream\r\n\r\npicture\r\n"));
	}

	@Test
	public void download_get_writes_file_and_reports_progress() throws Exception {
		final long[] told = { -1, -1 };
		String dst = tmp.getRoot() + "/dl/pic.png";
		FileResult result = new ProviderCaller<FileResult>().download_get(base + "/file", null, dst, null, new HttpFileListener() {
			public void onLength(String url, long length) {
				told[0] = length;
			}

			public void onProgess(String url, long progress) {
				told[1] = progress;
			}

			public void onError(String url, Throwable e) {
				fail(e.toString());
			}
		});
		assertEquals(200, result.status());
		assertArrayEquals(download, Files.readAllBytes(result.file().toPath()));
		assertEquals(10000, told[0]);
		assertEquals(10000, told[1]);
	}

	@Test
	public void nothing_listening_gives_20482() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			new ProviderCaller<EchoResult>().get("http://127.0.0.1:" + port + "/echo", null, EchoResult.class);
			fail();
		} catch (ZuvException e) {
			assertEquals(20482, e.getCode());
		}
	}
}
