/*
 * Registers two routes in the server's setup lambda, one answering with the name query value and
 * one adding two numbers from the JSON body, then calls each through a client and prints the
 * status code and body. The last call sends an empty body to show the answer when a and b are
 * missing. Both ends are closed at the end.
 */
import org.fenvelio.http.XHttpClient;
import org.fenvelio.http.XHttpClientParam;
import org.fenvelio.http.XHttpClientResult;
import org.fenvelio.http.XHttpServer;
import org.fenvelio.xcommon.entity.XObj;

/**
 * Starts a server with a few routes, calls them with the client and prints what comes back.
 */
public class Example {
	public static void main(String[] args) {
		XHttpServer server = new XHttpServer("server", s -> {
			s.get("/hello", req -> "hello " + req.getQuery().get("name"));
			s.post("/sum", req -> {
				XObj body = s.checkNotNull(req.getBody(), "a", "b");
				XObj result = new XObj();
				result.put("sum", (Integer) body.get("a") + (Integer) body.get("b"));
				return result;
			});
		});
		XHttpClient client = new XHttpClient("client");

		XObj query = new XObj();
		query.put("name", "world");
		print("GET /hello", client.get(XHttpClientParam.builder().path("/hello").query(query).build()));

		XObj body = new XObj();
		body.put("a", 2);
		body.put("b", 3);
		print("POST /sum", client.post(XHttpClientParam.builder().path("/sum").body(body).build()));
		print("POST /sum with {}", client.post(XHttpClientParam.builder().path("/sum").body(new XObj()).build()));

		client.close();
		server.close();
	}

	private static void print(String call, XHttpClientResult result) {
		System.out.println(String.format("%s -> %s %s", call, result.getCode(), result.getBody()));
	}
}
