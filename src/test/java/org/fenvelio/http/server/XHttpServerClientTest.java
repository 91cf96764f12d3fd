/*
 * Runs the server of org.fenvelio.http.server against the client of org.fenvelio.http.client, and
 * borrows the raw OkHttp helpers of XHttpTest. The client's calls return an XResult with the
 * answer in data. As in XHttpTest, the server and client are made once for the class, and the
 * tests share the temp folder and the profiler. Here handlers are XFunctions, a string result is
 * sent as JSON, and a missing config section stops either constructor.
 */
package org.fenvelio.http.server;

import static org.fenvelio.http.XHttpTest.call;
import static org.fenvelio.http.XHttpTest.uploadAs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import okhttp3.Response;

import org.fenvelio.http.client.XHttpClient;
import org.fenvelio.http.client.XHttpClientParam;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.entity.XResult;
import org.fenvelio.xcommon.function.XFunction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server of org.fenvelio.http.server, called by the client of org.fenvelio.http.client.
 */
class XHttpServerClientTest {
	/**
	 * Raw calls assume the server listens here, a port apart from XHttpTest's.
	 */
	static final String URL = "http://127.0.0.1:18082";
	@TempDir
	static Path pathDir;
	static XHttpServer server;
	static XHttpClient client;

	@BeforeAll
	static void start() {
		// As an XFunction the handler may throw checked exceptions; it echoes the query, X-Source
		// and body.
		XFunction<XHttpServerRequest, Object> echo = req -> {
			XObj obj = new XObj();
			obj.put("query", req.getQuery());
			obj.put("source", req.getHeader().get("X-Source"));
			obj.put("body", req.getBody());
			return obj;
		};
		server = new XHttpServer("serverPackage", s -> {
			s.get("/echo", echo);
			s.post("/echo", echo);
			s.put("/echo", echo);
			s.delete("/echo", echo);
			s.post("/check", req -> s.checkNotNull(req.getBody(), "name"));
			s.get("/err", req -> XResult.builder().code(-1).message(req.getQuery().get("msg").toString()).build());
			// Always serves store/up.txt, which exists only after the upload earlier in the same
			// test.
			s.get("/file", req -> req.serveFile(pathDir.resolve("store/up.txt").toString()));
			s.post("/upload", req -> req.store(pathDir.resolve("store").toString()));
			s.path("/api", () -> {
				// halt ends the request with 401 when Authorization is missing, so setAttribute
				// runs only when the header is present.
				s.before("/*", req -> {
					if (req.getHeader().get("Authorization") == null) {
						s.halt(401, "no auth");
					}
					req.setAttribute("user", "bob");
				});
				s.get(req -> "group");
				s.get("/me", req -> req.getAttribute().get("user"));
			});
		});
		client = new XHttpClient("clientPackage");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Pairs of name and value become headers; the answer's payload is in data.
	 */
	static XResult get(String path, String... arrHeader) {
		XObj header = new XObj();
		for (int i = 0; i < arrHeader.length; i += 2) {
			header.put(arrHeader[i], arrHeader[i + 1]);
		}
		return client.get(XHttpClientParam.builder().path(path).header(header).build());
	}

	@Test
	void routesGroupsFiltersAndErrors() throws Exception {
		assertEquals("group", get("/api").getData());
		assertEquals(401, get("/api/me").getCode());
		assertEquals("bob", get("/api/me", "Authorization", "x").getData());
		XResult result = client.post(XHttpClientParam.builder().path("/check").body(new XObj()).build());
		assertEquals(400, result.getCode());
		// A body without name answers 400, with the check's message as data.
		assertEquals("'name' null", result.getData());
		assertEquals(400, get("/err?msg=bad").getCode());
		// As with bad, x_set_no_data answers 400, while x_set_y answers 500.
		assertEquals(500, get("/err?msg=x_set_y").getCode());
		assertEquals(400, get("/err?msg=x_set_no_data").getCode());
		try (Response resp = call("GET", URL + "/api", null, "Origin", "http://b.test")) {
			assertEquals("http://b.test", resp.header("Access-Control-Allow-Origin"));
			assertEquals("GET, POST, PUT, DELETE", resp.header("Access-Control-Allow-Methods"));
			// Even the string group goes out as application/json on this server.
			assertEquals("application/json", resp.header("Content-Type"));
		}
		// A preflight to an unknown path answers 200, empty, echoing the Origin.
		try (Response resp = call("OPTIONS", URL + "/anything", null, "Origin", "http://a.test")) {
			assertEquals(200, resp.code());
			assertEquals("", resp.body().string());
			assertEquals("http://a.test", resp.header("Access-Control-Allow-Origin"));
		}
	}

	@Test
	void publicFilesServeFileStoreAndProfiler() throws Exception {
		assertEquals("static hello\n", get("/hello.txt").getData());
		Path pathUpload = Files.writeString(pathDir.resolve("up.txt"), "0123456789");
		// Uploads up.txt into store, the file /file serves below.
		XResult result = client.post(XHttpClientParam.builder().path("/upload").pathUpload(pathUpload.toString()).build());
		assertEquals(200, result.getCode());
		assertEquals("0123456789", Files.readString(pathDir.resolve("store/up.txt")));
		// ../y.txt is stored as y.txt inside store, and nothing lands in its parent.
		assertEquals("[y.txt]", uploadAs(URL + "/upload", "../y.txt"));
		assertTrue(Files.exists(pathDir.resolve("store/y.txt")) && Files.notExists(pathDir.resolve("y.txt")));
		assertEquals("0123456789", get("/file").getData());
		Path pathDownload = pathDir.resolve("down/file.txt");
		// The download creates the missing down folder.
		client.download(XHttpClientParam.builder().path("/file").pathDownload(pathDownload.toString()).build());
		assertEquals("0123456789", Files.readString(pathDownload));
		// The two uploads in this test are the only POSTs to /upload, giving count 2.
		assertTrue(server.getObjProfiler().toString().contains("post:::upload: count=2"), server.getObjProfiler().toString());
	}

	@Test
	void clientCallsAndFailover() throws Exception {
		XObj query = new XObj();
		query.put("name", "bob");
		// Characters that must be encoded in a query come back unchanged.
		query.put("q", "a&b=c #d+e%");
		XObj body = new XObj();
		body.put("a", 1);
		XHttpClientParam param = XHttpClientParam.builder().path("/echo").query(query).body(body).build();
		for (XResult result : new XResult[] {client.get(param), client.post(param), client.put(param), client.delete(param)}) {
			XObj data = (XObj) result.getData();
			assertEquals("bob", ((Map<?, ?>) data.get("query")).get("name"));
			assertEquals("a&b=c #d+e%", ((Map<?, ?>) data.get("query")).get("q"));
			// No header is set, so X-Source test-app is added by the client.
			assertEquals("test-app", data.get("source"));
		}
		assertEquals(1, ((Map<?, ?>) ((XObj) client.put(param).getData()).get("body")).get("a"));
		XHttpClientParam paramNoBody = XHttpClientParam.builder().path("/echo").build();
		// POST without a body throws at the client with the null check's message.
		assertEquals("'body' null", assertThrows(RuntimeException.class, () -> client.post(paramNoBody)).getMessage());
		assertEquals(new XObj(), ((XObj) get("/echo").getData()).get("query"));
		// No query gives an empty map; a bare key gets the empty string.
		assertEquals("", ((Map<?, ?>) ((XObj) get("/echo?flag").getData()).get("query")).get("flag"));

		XHttpServer serverUp = new XHttpServer("serverFailover", s -> s.get("/who", req -> "up"));
		XHttpClient clientFailover = new XHttpClient("clientFailover");
		XHttpClientParam paramWho = XHttpClientParam.builder().path("/who").build();
		// All four calls reach serverFailover, so hosts of clientFailover that are not up are
		// skipped.
		for (int i = 0; i < 4; i++) {
			assertEquals("up", clientFailover.get(paramWho).getData());
		}
		serverUp.close();
		// With no host up the call throws within five seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RuntimeException.class, () -> clientFailover.get(paramWho)));
		XHttpServer serverDown = new XHttpServer("serverDown", s -> s.get("/who", req -> "back"));
		// The pause lets the client find serverDown's host up again.
		Thread.sleep(1500);
		assertEquals("back", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> clientFailover.get(paramWho)).getData());
		serverDown.close();
		clientFailover.close();
	}

	@Test
	void missingConfigFailsTheStart() {
		// A name with no config section makes both constructors throw.
		assertThrows(RuntimeException.class, () -> new XHttpServer("none", s -> {}));
		assertThrows(RuntimeException.class, () -> new XHttpClient("none"));
	}
}
