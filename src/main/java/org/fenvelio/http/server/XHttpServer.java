/*
 * Wraps an embedded Spark Service as a configurable HTTP server. The constructor reads host,
 * thread count, allowed CORS origins and the static-file and profiler flags from an XConfig keyed
 * by the server name. It then binds and starts the service, adds CORS headers and preflight
 * replies on every path, and hands itself to the build callback inside the root path so routes can
 * be registered. Each route or filter registered through get, post, put, delete or before first
 * turns the Spark request into an XHttpServerRequest via buildRequest. For routes, buildResult
 * then maps the function's return value to a body or a halt with a status code. With profiling on,
 * each route call is timed under a metric name built from the method and the matched path.
 */
package org.fenvelio.http.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.entity.XResult;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.function.XRunnable;
import org.fenvelio.xcommon.logger.XLogger;
import org.fenvelio.xcommon.profiler.XProfiler;
import org.fenvelio.xcommon.profiler.XProfilerObj;
import org.fenvelio.xcommon.profiler.XProfilerTimer;
import org.fenvelio.xcommon.seq.XSeq;
import org.fenvelio.xcommon.tool.XCvt;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Service;

public final class XHttpServer extends XBaseObject {
	private static final long serialVersionUID = 1L;
	private static final transient XLogger LOGGER = new XLogger();
	/**
	 * A negative XResult whose lowercased message contains one of these infixes is answered with
	 * status 500 instead of 400.
	 */
	private static final transient Set<String> SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_WL =
			XSeq.newHashSet("_get_", "_set_", "_unknown");
	/**
	 * Checked before the whitelist, so a match here forces 400 even when a whitelist infix is also
	 * present.
	 */
	private static final transient Set<String> SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_BL =
			XSeq.newHashSet("_no_data");
	private String name;
	private String host;
	private Integer numThread;
	private List<String> lsOriginAllow;
	private Boolean isPublicFile;
	private Boolean isProfiler;
	private transient Service service;
	private transient XProfilerObj objProfiler;

	public XHttpServer(final String name, final XConsumer<XHttpServer> buildHandler) {
		try {
			this.name = name;
			XConfig config = new XConfig(name);
			this.host = config.getStr("host");
			this.numThread = config.getInt("numThread");
			this.lsOriginAllow = config.getLsStr("lsOriginAllow", XSeq.newArrayList());
			this.isPublicFile = config.getBool("isPublicFile", false);
			this.isProfiler = config.getBool("isProfiler", false);
			this.service = Service.ignite();
			String[] arrPartHost = this.host.split(":");
			String ip = arrPartHost[0];
			Integer port = XCvt.toInt(arrPartHost[1]);
			LOGGER.info(
					String.format("Service starting at %s", this.host));
			service.ipAddress(ip);
			service.port(port);
			service.threadPool(this.numThread);
			// Static files are served from the classpath folder "/public" with the largest
			// possible expire time.
			if (this.isPublicFile == true) {
				Service.StaticFiles dirStatic = service.staticFiles;
				dirStatic.location("/public");
				dirStatic.expireTime(Integer.MAX_VALUE);
			}
			List<String> lsPathAll = XSeq.newArrayList("", "/*");
			for (String path : lsPathAll) {
				// CORS and JSON content type on every response
				service.before(path, (req, resp) -> {
					String origin = req.headers("Origin");
					resp.header("Access-Control-Allow-Origin", lsOriginAllow.contains(origin) ? origin : XCvt.toStr(lsOriginAllow));
					resp.header("Access-Control-Allow-Headers", "Content-Type, Authorization");
					resp.header("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
					resp.header("Content-Type", "application/json");
				});
				// answer CORS preflight requests with an empty body
				service.options(path, (req, resp) -> {
					return "";
				});
			}
			// The callback runs inside the root path group; a checked exception from it is wrapped
			// and escapes the constructor through the outer catch.
			service.path("/", () -> {
				try {
					buildHandler.accept(this);
				} catch (Throwable err) {
					throw new RuntimeException(err);
				}
			});
			// Blocks until the embedded server has started, so the success log and profiler
			// creation happen only after binding succeeded.
			service.awaitInitialization();
			LOGGER.info(
					String.format("Service started successfully at %s", this.host));
			if (this.isProfiler == true) {
				this.objProfiler = XProfiler.createObj(this);
			}
		} catch (Throwable ex) {
			LOGGER.error(ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Lowercases the message and checks the blacklist first, e.g. "Err_Get_User" matches "_get_"
	 * and gives true (500), while "err_get_no_data" matches "_no_data" and gives false (400); a
	 * null message throws NullPointerException.
	 */
	private Boolean isInternalErr(String nameErr) {
		String nameErrLc = nameErr.toLowerCase();
		for (String infix : SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_BL) {
			if (nameErrLc.contains(infix) == true) {
				return false;
			}
		}
		for (String infix : SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_WL) {
			if (nameErrLc.contains(infix) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each section is parsed in its own try block, so a failure leaves only that builder field
	 * null while the others are still filled.
	 */
	private XHttpServerRequest buildRequest(Request req, Response resp) {
		XHttpServerRequest.XHttpServerRequestBuilder builderReq = XHttpServerRequest.builder();
		// request
		builderReq.request(req);
		builderReq.response(resp);
		// E.g. GET on matched path "/user-info/:id" becomes "get:/user-info/:id", then
		// "get::user_info::id".
		String nameMetric = String
				.format("%s:%s", req.requestMethod(), req.matchedPath())
				.toLowerCase()
				.replace("-", "_")
				.replace("/", ":");
		builderReq.nameMetric(nameMetric);
		// header
		try {
			XObj header = new XObj();
			for (String key : req.headers()) {
				String value = req.headers(key);
				header.put(key, value);
			}
			builderReq.header(header);
		} catch (Throwable e) {
		}
		// query
		try {
			XObj query = new XObj();
			// Parsed by hand from the raw query string: "a=1&b" gives a="1" and b=""; the limit of
			// 2 keeps any further '=' inside the value.
			for (String strKeyValue : req.queryString() == null ? new String[0] : req.queryString().split("&")) {
				String[] arrKeyValue = strKeyValue.split("=", 2);
				query.put(URLDecoder.decode(arrKeyValue[0], StandardCharsets.UTF_8),
						arrKeyValue.length > 1 ? URLDecoder.decode(arrKeyValue[1], StandardCharsets.UTF_8) : "");
			}
			builderReq.query(query);
		} catch (Throwable e) {
		}
		// attribute
		try {
			XObj attribute = new XObj();
			for (String key : req.attributes()) {
				Object value = req.attribute(key);
				attribute.put(key, value);
			}
			builderReq.attribute(attribute);
		} catch (Throwable e) {
		}
		// part
		try {
			// Jetty needs this multipart config attribute set before getParts can parse a
			// multipart body; if getParts throws, collPart stays null.
			req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement("/temp"));
			Collection<Part> parts = req.raw().getParts();
			if (parts != null) {
				builderReq.collPart(parts);
			}
		} catch (Throwable e) {
		}
		// body
		try {
			builderReq.body(XObj.fromObject(req.body()));
		} catch (Throwable e) {
		}
		return builderReq.build();
	}

	private Object buildResult(Request req, Response resp, XFunction<XHttpServerRequest, Object> func) {
		XHttpServerRequest request = buildRequest(req, resp);
		// The timer exists only when profiling is on; try-with-resources skips a null resource, so
		// the route runs untimed.
		try (XProfilerTimer timer = this.isProfiler == true
				? this.objProfiler.getTimer(request.getNameMetric())
				: null) {
			Object result = func.apply(request);
			// A null result gives an empty body.
			if (result == null) {
				return "";
			}
			// Returned as is because serveFile has already written the body to this raw response.
			if (result instanceof HttpServletResponse) {
				return result;
			}
			if (result instanceof XResult) {
				XResult resultX = (XResult) result;
				Integer codeErr = resultX.getCode();
				// service.halt throws HaltException, so the 400 halt is reached only when the
				// message is not classed as internal.
				if (codeErr < 0) {
					String message = resultX.getMessage();
					if (this.isInternalErr(message)) {
						this.halt(500, result);
					}
					this.halt(400, result);
				}
			}
			return result.toString();
		} catch (HaltException ex) {
			this.halt(ex.statusCode(), ex.body());
			throw new RuntimeException("Unknown error");
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Halts with 400 at the first key whose value is null, e.g. body "'id' null"; otherwise
	 * returns obj for chaining.
	 */
	public XObj checkNotNull(XObj obj, String... arrKey) {
		for (String key : arrKey) {
			Object value = obj.get(key);
			if (value == null) {
				this.halt(400, String.format("'%s' null", key));
			}
		}
		return obj;
	}

	// halt
	public void halt(Integer codeStatus) {
		this.service.halt(codeStatus, "");
	}

	/**
	 * body.toString() is sent as the response text, so a null body throws NullPointerException.
	 */
	public void halt(Integer codeStatus, Object body) {
		this.service.halt(codeStatus, body.toString());
	}

	/**
	 * Nests the routes registered in func under the prefix, wrapping checked exceptions so they
	 * fit Spark's route group callback.
	 */
	public void path(String path, XRunnable func) {
		this.service.path(path, () -> {
			try {
				func.run();
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	public void before(XConsumer<XHttpServerRequest> func) {
		this.before("", func);
	}

	/**
	 * The filter gets its own XHttpServerRequest; attributes it sets through setAttribute reach
	 * the route's request because buildRequest copies the Spark request attributes.
	 */
	public void before(String path, XConsumer<XHttpServerRequest> func) {
		this.service.before(path, (req, resp) -> {
			try {
				func.accept(this.buildRequest(req, resp));
			} catch (HaltException ex) {
				this.halt(ex.statusCode(), ex.body());
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	public void get(XFunction<XHttpServerRequest, Object> func) {
		this.get("", func);
	}

	/**
	 * Every route goes through buildResult, so the XResult status mapping and profiling apply to
	 * all verbs alike.
	 */
	public void get(String path, XFunction<XHttpServerRequest, Object> func) {
		this.service.get(
				path,
				(req, resp) -> this.buildResult(req, resp, func));
	}

	public void post(XFunction<XHttpServerRequest, Object> func) {
		this.post("", func);
	}

	public void post(String path, XFunction<XHttpServerRequest, Object> func) {
		this.service.post(
				path,
				(req, resp) -> this.buildResult(req, resp, func));
	}

	public void put(XFunction<XHttpServerRequest, Object> func) {
		this.put("", func);
	}

	public void put(String path, XFunction<XHttpServerRequest, Object> func) {
		this.service.put(
				path,
				(req, resp) -> this.buildResult(req, resp, func));
	}

	public void delete(XFunction<XHttpServerRequest, Object> func) {
		this.delete("", func);
	}

	public void delete(String path, XFunction<XHttpServerRequest, Object> func) {
		this.service.delete(
				path,
				(req, resp) -> this.buildResult(req, resp, func));
	}

	/**
	 * Stops the service, then blocks until it has fully shut down.
	 */
	public void close() {
		this.service.stop();
		this.service.awaitStop();
	}

	public String getName() {
		return this.name;
	}

	public String getHost() {
		return this.host;
	}

	public Integer getNumThread() {
		return this.numThread;
	}

	public List<String> getLsOriginAllow() {
		return this.lsOriginAllow;
	}

	public Boolean getIsPublicFile() {
		return this.isPublicFile;
	}

	public Boolean getIsProfiler() {
		return this.isProfiler;
	}

	/**
	 * Null unless the isProfiler config flag was true at construction.
	 */
	XProfilerObj getObjProfiler() {
		return this.objProfiler;
	}
}
