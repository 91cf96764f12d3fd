/*
 * Starts one server with routes for every method and kind of answer, then checks them through the
 * library's client and through raw OkHttp calls. The server and client are built once for all
 * tests, so the tests share routes, profiler counts and the temp folder. The asserts pin down the
 * server's answers: null and text bodies, groups with a before filter and halt, status codes for
 * negative results, CORS headers and preflight, byte ranges, upload names, per-route profiling,
 * and client failover.
 */
package org.fenvelio.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.entity.XResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server and the client of org.fenvelio.http.
 */
public class XHttpTest {
	static final String URL = "http://127.0.0.1:18081";
	@TempDir
	static Path pathDir;
	static XHttpServer server;
	static XHttpClient client;

	@BeforeAll
	static void start() {
		// One handler for four methods returns the query, two headers and the body it got, so the
		// client can see what arrived.
		Function<XHttpServerRequest, Object> echo = req -> {
			XObj obj = new XObj();
			obj.put("query", req.getQuery());
			obj.put("source", req.getHeader().get("X-Source"));
			obj.put("tag", req.getHeader().get("X-Tag"));
			obj.put("body", req.getBody());
			return obj;
		};
		server = new XHttpServer("server", s -> {
			s.get(req -> "root");
			s.get("/echo", echo);
			s.post("/echo", echo);
			s.put("/echo", echo);
			s.delete("/echo", echo);
			s.get("/text", req -> "plain");
			s.get("/null", req -> null);
			s.head("/head", req -> "");
			s.option("/opt", req -> "option handler");
			s.get("/prof", req -> "");
			s.post("/check", req -> s.checkNotNull(req.getBody(), "name"));
			// Message bad answers 400, x_get_y and x_unknown answer 500, and x_get_no_data answers
			// 400, as negativeResultsAnswer400Or500 checks.
			s.get("/err", req -> XResult.builder().code(-1).message(req.getQuery().get("msg").toString()).build());
			s.get("/header", (req, resp) -> {
				resp.getHeader().put("X-Test", "1");
				return "ok";
			});
			s.get("/file", (req, resp) -> resp.serve(req.getQuery().get("path").toString()));
			// store saves the uploaded files into the folder and returns the stored names, such as
			// [x.txt].
			s.post("/upload", req -> req.store(pathDir.resolve("store").toString()));
			s.path("/api", () -> {
				// The filter's halt ends the request with 401 and that body, so setAttribute runs
				// only when Authorization is present.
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
		client = new XHttpClient("client");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Raw request, so tests see the wire answer without the library client. arrHeader alternates
	 * names and values as Headers.of wants, and callers close the Response.
	 */
	public static Response call(String method, String url, RequestBody body, String... arrHeader) throws IOException {
		return new OkHttpClient().newCall(new Request.Builder().url(url).method(method, body).headers(Headers.of(arrHeader)).build()).execute();
	}

	/**
	 * Uploads "up" as a multipart file under the submitted name nameFile.
	 */
	public static String uploadAs(String url, String nameFile) throws IOException {
		// The part is named file and carries the bytes of up. It is sent under nameFile as given,
		// even one holding ../.
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("file", nameFile, RequestBody.create("up", MediaType.parse("text/plain")))
				.build();
		try (Response resp = call("POST", url, body)) {
			return resp.body().string();
		}
	}

	static XHttpClientResult get(String path, String... arrHeader) {
		XObj header = new XObj();
		for (int i = 0; i < arrHeader.length; i += 2) {
			header.put(arrHeader[i], arrHeader[i + 1]);
		}
		return client.get(XHttpClientParam.builder().path(path).header(header).build());
	}

	@Test
	void routesAnswerWithTheirTypes() throws IOException {
		assertEquals("root", get("/").getBody());
		XHttpClientResult result = get("/text");
		assertEquals("plain", result.getBody());
		// A string result goes out as text/plain, while an XObj goes out as application/json, as
		// the echo test shows.
		assertTrue(result.getHeader().get("Content-Type").toString().startsWith("text/plain"));
		result = get("/null");
		assertEquals(200, result.getCode());
		// The null route's empty body reaches the client as an empty string, not null.
		assertEquals("", result.getBody());
		assertEquals(200, call("HEAD", URL + "/head", null).code());
	}

	@Test
	void groupsFiltersAndHalts() {
		assertEquals("group", get("/api").getBody());
		XHttpClientResult result = get("/api/me");
		assertEquals(401, result.getCode());
		assertEquals("no auth", result.getBody());
		assertEquals("bob", get("/api/me", "Authorization", "x").getBody());
		// An empty body lacks name, so the check answers 400 with the message 'name' null.
		result = client.post(XHttpClientParam.builder().path("/check").body(new XObj()).build());
		assertEquals(400, result.getCode());
		assertEquals("'name' null", result.getBody());
	}

	@Test
	void negativeResultsAnswer400Or500() {
		XHttpClientResult result = get("/err?msg=bad");
		assertEquals(400, result.getCode());
		assertEquals(-1, ((XObj) result.getBody()).get("code"));
		assertEquals(500, get("/err?msg=x_get_y").getCode());
		assertEquals(500, get("/err?msg=x_unknown").getCode());
		assertEquals(400, get("/err?msg=x_get_no_data").getCode());
	}

	@Test
	void corsHeadersAndPreflight() throws IOException {
		XHttpClientResult result = get("/text", "Origin", "http://b.test");
		assertEquals("http://b.test", result.getHeader().get("Access-Control-Allow-Origin"));
		assertEquals("GET, POST, PUT, DELETE", result.getHeader().get("Access-Control-Allow-Methods"));
		// A preflight to an unknown path answers 200 with an empty body and echoes the Origin.
		// /opt below shows that a registered OPTIONS route wins.
		try (Response resp = call("OPTIONS", URL + "/anything", null, "Origin", "http://a.test")) {
			assertEquals(200, resp.code());
			assertEquals("", resp.body().string());
			assertEquals("http://a.test", resp.header("Access-Control-Allow-Origin"));
			assertTrue(resp.header("Access-Control-Allow-Headers").contains("Content-Type"));
		}
		try (Response resp = call("OPTIONS", URL + "/opt", null)) {
			assertEquals("option handler", resp.body().string());
		}
	}

	@Test
	void staticFilesAreServed() {
		assertEquals("static hello\n", get("/hello.txt").getBody());
	}

	@Test
	void serveSendsFilesAndRanges() throws IOException {
		Path pathFile = Files.writeString(pathDir.resolve("a.txt"), "0123456789");
		String path = "/file?path=" + pathFile;
		XHttpClientResult result = get(path);
		assertEquals("0123456789", result.getBody());
		assertEquals("10", result.getHeader().get("Content-Length"));
		assertTrue(result.getHeader().get("Content-Type").toString().startsWith("text/plain"));
		// Range ends are inclusive: bytes=2-5 takes four bytes, 2345, with 206 and a Content-Range
		// giving the 10-byte total.
		result = get(path, "Range", "bytes=2-5");
		assertEquals(206, result.getCode());
		assertEquals("2345", result.getBody());
		assertEquals("bytes 2-5/10", result.getHeader().get("Content-Range"));
		assertEquals("23456789", get(path, "Range", "bytes=2-").getBody());
		// End 10 is past the last index 9, and x is not a number; both answer 416.
		assertEquals(416, get(path, "Range", "bytes=2-10").getCode());
		assertEquals(416, get(path, "Range", "bytes=2-x").getCode());
		assertEquals(404, get("/file?path=" + pathDir.resolve("none")).getCode());
		assertEquals("1", get("/header").getHeader().get("X-Test"));
	}

	@Test
	void uploadsAreStoredInsideTheFolder() throws IOException {
		// The submitted name ../x.txt is cut to x.txt, so the file lands in store and not in its
		// parent.
		assertEquals("[x.txt]", uploadAs(URL + "/upload", "../x.txt"));
		assertEquals("up", Files.readString(pathDir.resolve("store/x.txt")));
		assertTrue(Files.notExists(pathDir.resolve("x.txt")));
	}

	@Test
	void profilerCountsRequestsByRoute() {
		get("/prof");
		get("/prof");
		// GET /prof is counted as get:::prof; only this test calls it, so the count is exactly 2.
		assertTrue(server.getObjProfiler().toString().contains("get:::prof: count=2"), server.getObjProfiler().toString());
	}

	@Test
	void callsCarryPathQueryHeadersAndBody() {
		XObj query = new XObj();
		query.put("name", "bob");
		// q holds &, =, space, #, + and %, which must be encoded so the server reads it back
		// unchanged.
		query.put("q", "a&b=c #d+e%");
		XObj header = new XObj();
		header.put("X-Tag", "t");
		XObj body = new XObj();
		body.put("a", 1);
		XHttpClientParam param = XHttpClientParam.builder().path("/echo").query(query).header(header).body(body).build();
		for (XHttpClientResult result : new XHttpClientResult[] {client.get(param), client.post(param),
				client.put(param), client.delete(param)}) {
			assertEquals(200, result.getCode());
			assertEquals("OK", result.getMessage());
			XObj obj = (XObj) result.getBody();
			assertEquals("bob", ((Map<?, ?>) obj.get("query")).get("name"));
			assertEquals("a&b=c #d+e%", ((Map<?, ?>) obj.get("query")).get("q"));
			// The param sets only X-Tag, so X-Source with test-app is added by the client itself.
			assertEquals("test-app", obj.get("source"));
			assertEquals("t", obj.get("tag"));
		}
		assertEquals(1, ((Map<?, ?>) ((XObj) client.post(param).getBody()).get("body")).get("a"));
		assertEquals("application/json", client.get(param).getHeader().get("Content-Type"));
		assertEquals("plain", client.get(XHttpClientParam.builder().path("text").build()).getBody());
		assertEquals(new XObj(), ((XObj) get("/echo").getBody()).get("query"));
		// A query key with no value arrives with the empty string.
		assertEquals("", ((Map<?, ?>) ((XObj) get("/echo?flag").getBody()).get("query")).get("flag"));
		XHttpClientParam paramNoBody = XHttpClientParam.builder().path("/echo").build();
		// POST and PUT without a body throw at the client with the null check's message, instead
		// of returning a result.
		assertEquals("'body' null", assertThrows(RuntimeException.class, () -> client.post(paramNoBody)).getMessage());
		assertEquals("'body' null", assertThrows(RuntimeException.class, () -> client.put(paramNoBody)).getMessage());
	}

	@Test
	void uploadAndDownloadFiles() throws Exception {
		// 200,000 zero bytes with one 7 at offset 123, so any lost or shifted byte shows in the
		// mismatch.
		byte[] arrByte = new byte[200_000];
		arrByte[123] = 7;
		Path pathUpload = Files.write(pathDir.resolve("up.bin"), arrByte);
		XHttpClientResult result = client.post(XHttpClientParam.builder().path("/upload").pathUpload(pathUpload.toString()).build());
		assertEquals("[up.bin]", result.getBody());
		Path pathDownload = pathDir.resolve("down/sub/file.bin");
		client.download(XHttpClientParam.builder().path("/file?path=" + pathDir.resolve("store/up.bin")).pathDownload(pathDownload.toString()).build());
		assertEquals(-1, Files.mismatch(pathUpload, pathDownload));
	}

	@Test
	void failoverSkipsDownHostsAndTakesThemBack() throws Exception {
		// Four calls all reach serverFailover, so hosts of clientFailover that are not up are
		// skipped.
		XHttpServer serverUp = new XHttpServer("serverFailover", s -> s.get("/who", req -> "up"));
		XHttpClient clientFailover = new XHttpClient("clientFailover");
		XHttpClientParam param = XHttpClientParam.builder().path("/who").build();
		for (int i = 0; i < 4; i++) {
			assertEquals("up", clientFailover.get(param).getBody());
		}
		serverUp.close();
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RuntimeException.class, () -> clientFailover.get(param)));
		XHttpServer serverDown = new XHttpServer("serverDown", s -> s.get("/who", req -> "back"));
		// The pause gives the client time to find serverDown's host up again before the next call.
		Thread.sleep(1500);
		assertEquals("back", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> clientFailover.get(param)).getBody());
		serverDown.close();
		clientFailover.close();
	}
}
