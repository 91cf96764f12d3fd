/*
 * Wraps a Spark Service into an HTTP server set up from an XConfig. Construction reads host,
 * thread count, allowed origins, static path and the profiler flag, starts the service, adds CORS
 * before-filters and empty OPTIONS replies, then runs the caller's build callback so it can
 * register routes. Every head/option/get/post/put/delete overload funnels through request(), which
 * routes each call into buildResult. buildResult turns the Spark request into an
 * XHttpServerRequest, runs the handler, maps negative XResult codes to 400 or 500 halts through
 * isInternalErr, and picks a Content-Type. When profiling is on, each call is timed under a metric
 * named from its method and matched path.
 */
package org.fenvelio.http;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.entity.XResult;
import org.fenvelio.xcommon.logger.XLogger;
import org.fenvelio.xcommon.profiler.XProfiler;
import org.fenvelio.xcommon.profiler.XProfilerObj;
import org.fenvelio.xcommon.profiler.XProfilerTimer;
import org.fenvelio.xcommon.seq.XSeq;
import org.fenvelio.xcommon.tool.XCvt;
import org.fenvelio.xcommon.yaml.XJson;

import spark.HaltException;
import spark.Request;
import spark.Response;
import spark.Route;
import spark.Service;

/**
 * HTTP server built on Spark, with CORS headers, optional static files and optional profiling.
 */
final public class XHttpServer extends XBaseObject {
	private static final long serialVersionUID = 1L;
	private final static transient XLogger LOGGER = new XLogger();
	/**
	 * isInternalErr tests these against the lowercased error message, so entries must stay
	 * lowercase; a match makes a negative XResult a 500.
	 */
	private final static transient Set<String> SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_WL = XSeq
			.newHashSet("_get_", "_set_", "_unknown");
	/**
	 * Checked before the WL set and wins over it: "user_get_no_data" contains both "_get_" and
	 * "_no_data", yet yields false, so a 400.
	 */
	private final static transient Set<String> SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_BL = XSeq.newHashSet("_no_data");

	@Getter
	private String name;
	@Getter
	private String host;
	@Getter
	private Integer numThread;
	@Getter
	private List<String> lsOriginAllow;
	@Getter
	private String pathStatic;
	@Getter
	private Boolean isProfiler;
	/**
	 * Owned by this instance; route registration, halts and close() all go through it.
	 */
	private transient Service service;
	/**
	 * Set only when isProfiler is true, and buildResult reads it only under that same flag.
	 */
	@Getter(value = AccessLevel.PACKAGE)
	private transient XProfilerObj objProfiler;

	/**
	 * @param config {@link XConfig}
	 */
	public XHttpServer(@NonNull XConfig config) {
		// The config-based path never sets name, so name stays null for servers built this way.
		this.init(config, null);
	}

	/**
	 * @param config       {@link XConfig}
	 * @param buildHandler example:
	 *                     <pre>{@code
	 *                     server -> {
	 *                                    server.get(...);
	 *                                    server.post(...);
	 *                                 }
	 *                     }</pre>
	 */
	public XHttpServer(@NonNull XConfig config,
                       @NonNull Consumer<XHttpServer> buildHandler) {
		this.init(config, buildHandler);
	}

	/**
	 * @param name {@link XConfig} name
	 */
	public XHttpServer(@NonNull String name) {
		this.init(name, null);
	}

	/**
	 * @param name         {@link XConfig} name
	 * @param buildHandler example:
	 *                     <pre>{@code
	 *                     server -> {
	 *                                    server.get(...);
	 *                                    server.post(...);
	 *                                 }
	 *                     }</pre>
	 */
	public XHttpServer(@NonNull String name,
                       @NonNull Consumer<XHttpServer> buildHandler) {
		this.init(name, buildHandler);
	}

	private void init(@NonNull String name,
                      Consumer<XHttpServer> buildHandler) {
		// name is set here because it is only known on the name-based path; the config overload
		// below does not touch it.
		this.name = name;

		XConfig config = new XConfig(name);
		this.init(config, buildHandler);
	}

	private void init(@NonNull XConfig config,
                      Consumer<XHttpServer> buildHandler) {
		//config
		this.host = config.getStr("host");
		// Read without a default and handed to threadPool below.
		this.numThread = config.getInt("numThread");
		this.lsOriginAllow = config.getLsStr("lsOriginAllow", XSeq.newArrayList());
		this.pathStatic = config.getStr("pathStatic", null);
		this.isProfiler = config.getBool("isProfiler", false);

		//service
		this.service = Service.ignite();

		//host is "ip:port"
		String[] arrPartHost = this.host.split(":");
		String ip = arrPartHost[0];
		Integer port = XCvt.toInt(arrPartHost[1]);
		LOGGER.info(String.format("Service starting at %s", this.host));
		// Spark accepts address, port, thread-pool and static-file settings only before the first
		// route or filter is mapped, so these steps must come before the filters below.
		this.service.ipAddress(ip);
		this.service.port(port);
		this.service.threadPool(this.numThread);

		if (this.pathStatic != null) {
			Service.StaticFiles dirStatic = this.service.staticFiles;
			// Spark serves static files from this classpath location; expireTime sets the cache
			// lifetime in seconds to the largest int.
			dirStatic.location(this.pathStatic);
			dirStatic.expireTime(Integer.MAX_VALUE);
		}

		//cross origin
		List<String> lsPathAll = XSeq.newArrayList("", "/*");
		lsPathAll.forEach(path -> {
			this.service.before(path, (req, resp) -> {
				String origin = req.headers("Origin");
				// A listed Origin is echoed back; for any other or absent Origin the header
				// carries XCvt.toStr of the whole list instead.
				resp.header("Access-Control-Allow-Origin", this.lsOriginAllow.contains(origin) ? origin : XCvt.toStr(this.lsOriginAllow));
				resp.header("Access-Control-Allow-Headers", "Content-Type, Authorization, Range");
				resp.header("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
				resp.header("Connection", "keep-alive");
			});
		});

		//handlers
		this.service.path("/", () -> {
			if (buildHandler == null) return;
			buildHandler.accept(this);
		});
		// Preflight OPTIONS requests get an empty body, and the before-filter above has already
		// added the CORS headers.
		lsPathAll.forEach(path -> this.service.options(path, (req, resp) -> ""));

		// Blocks until the server is listening, so the success log and profiler creation happen
		// only after startup.
		this.service.awaitInitialization();
		LOGGER.info(String.format("Service started successfully at %s", this.host));

		if (this.isProfiler) {
			this.objProfiler = XProfiler.createObj(this);
		}
	}

	/**
	 * Example: "db_get_user" contains "_get_" and returns true; "user_missing" matches nothing and
	 * returns false.
	 */
	private Boolean isInternalErr(@NonNull String nameErr) {
		String nameErrLc = nameErr.toLowerCase();
		for (String infix : SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_BL) {
			if (nameErrLc.contains(infix)) {
				return false;
			}
		}
		for (String infix : SET_INFIX_STATUS_INTERNAL_SERVER_ERROR_WL) {
			if (nameErrLc.contains(infix)) {
				return true;
			}
		}
		return false;
	}

	private XHttpServerResponse buildResponse(@NonNull Request req,
                                              @NonNull Response resp) {
		// Each call gets a fresh empty header map; handlers fill it and buildResult copies it onto
		// the Spark response.
		return XHttpServerResponse.builder()
				.service(this.service)
				.req(req)
				.resp(resp)
				.header(new XObj())
				.build();
	}

	/**
	 * Each section has its own try so one failure, such as reading parts of a non-multipart
	 * request, only leaves that builder field unset while the rest are still filled.
	 */
	private XHttpServerRequest buildRequest(@NonNull Request req) {
		XHttpServerRequest.XHttpServerRequestBuilder builder = XHttpServerRequest.builder()
				.req(req)
				.path(req.pathInfo());

		try {
			//header
			XObj header = new XObj();
			req.headers().forEach(key -> {
				String value = req.headers(key);
				header.put(key, value);
			});
			builder.header(header);
		} catch (Throwable e) {
		}

		try {
			//query
			XObj query = new XObj();
			// The raw query is split by hand on "&" and the first "=": "a=1&b&c=x%3Dy" gives
			// a="1", b="" and c="x=y" after URL decoding.
			for (String strKeyValue : req.queryString() == null ? new String[0] : req.queryString().split("&")) {
				String[] arrKeyValue = strKeyValue.split("=", 2);
				query.put(URLDecoder.decode(arrKeyValue[0], StandardCharsets.UTF_8),
						arrKeyValue.length > 1 ? URLDecoder.decode(arrKeyValue[1], StandardCharsets.UTF_8) : "");
			}

			builder.query(query);
		} catch (Throwable e) {
		}

		try {
			//attribute
			XObj attribute = new XObj();
			req.attributes().forEach(key -> {
				Object value = req.attribute(key);
				attribute.put(key, value);
			});
			builder.attribute(attribute);
		} catch (Throwable e) {
		}

		try {
			//part
			final String multipartConfigKey = "org.eclipse.jetty.multipartConfig";
			String pathTempPart = "/temp";
			req.attribute(multipartConfigKey, new MultipartConfigElement(pathTempPart));

			Collection<Part> parts = req.raw().getParts();
			if (parts != null) {
				builder.collPart(parts);
			}
		} catch (Throwable e) {
		}

		try {
			//body
			XObj body = XObj.fromObject(req.body());
			builder.body(body);
		} catch (Throwable e) {
		}

		//finish
		return builder.build();
	}

	private Object buildResult(@NonNull Request req,
                               @NonNull Response resp,
                               Function<XHttpServerRequest, Object> processReq,
                               BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		XHttpServerResponse response = this.buildResponse(req, resp);
		XHttpServerRequest request = this.buildRequest(req);
		String nameMetric = String.format("%s:%s",
						req.requestMethod(),
						req.matchedPath())
				.toLowerCase()
				.replace("*", "")
				.replace("-", "_")
				.replace("/", ":");

		// A null resource is allowed in try-with-resources, so with profiling off nothing is
		// timed; otherwise the timer closes when the handler and result handling finish.
		try (XProfilerTimer timer = this.isProfiler ? this.objProfiler.getTimer(nameMetric) : null) {
			//receive
			Object result = null;

			if (processReq != null) {
				result = processReq.apply(request);
			}

			// The public overloads set only one handler; if both were set, the request-response
			// result would replace the first.
			if (processReqResp != null) {
				result = processReqResp.apply(request, response);
			}

			//handle result
			if (result == null) {
				return "";
			}

			// A servlet response returned by the handler is passed to Spark unchanged, with no
			// header copying or type detection.
			if (result instanceof HttpServletResponse) {
				return result;
			}

			if (result instanceof XResult) {
				XResult resultX = (XResult) result;
				Integer codeErr = resultX.getCode();

				// A negative code marks an error. halt throws, so the 400 halt runs only when the
				// message is not internal; code -1 with "load_get_fail" yields 500.
				if (codeErr < 0) {
					String message = resultX.getMessage();
					if (this.isInternalErr(message)) {
						this.halt(500, result);
					}

					this.halt(400, result);
				}
			}

			String strResult = result.toString();

			//header
			XObj header = response.getHeader();
			// Handler headers are copied before the check below, so a Content-Type the handler set
			// turns off auto-detection.
			header.entrySet().forEach(entry -> {
				resp.header(entry.getKey().toString(),
						entry.getValue().toString());
			});

			//normal
			String type = resp.raw().getHeader("Content-Type");
			if (type != null) {
				return strResult;
			}

			//json auto
			try {
				// Only the parse result matters: text that XJson reads as an XObj is sent as
				// application/json, and anything that fails is sent as text/plain.
				XJson.fromStr(strResult, XObj.class);

				//json
				resp.header("Content-Type", "application/json");
				return strResult;
			} catch (RuntimeException parseErr) {
				//not json
			}

			//otherwise
			resp.header("Content-Type", "text/plain");
			return strResult;
		} catch (HaltException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Stops at the first key whose value is null, halting with 400 and a body such as "'id' null";
	 * on success it returns obj for chaining.
	 */
	public XObj checkNotNull(@NonNull XObj obj,
                             @NonNull String... arrKey) {
		for (String key : arrKey) {
			Object value = obj.get(key);

			if (value == null) {
				this.halt(400, String.format("'%s' null", key));
			}
		}

		return obj;
	}

	public void halt(@NonNull Integer codeStatus) {
		this.halt(codeStatus, "");
	}

	public void halt(@NonNull Integer codeStatus,
                     @NonNull Object body) {
		// Spark's halt throws HaltException, so callers never continue after this call.
		this.service.halt(codeStatus, body.toString());
	}

	public void path(@NonNull String path,
                     @NonNull Runnable func) {
		// Routes registered while func runs are grouped under path.
		this.service.path(path, () -> {
			func.run();
		});
	}

	public void before(@NonNull Consumer<XHttpServerRequest> func) {
		this.before("", func);
	}

	public void before(@NonNull String path,
                       @NonNull Consumer<XHttpServerRequest> func) {
		// Util.processPath is applied here as in request(), so filters and routes take the same
		// path form.
		path = Util.processPath(path);

		this.service.before(path, (req, resp) -> {
			try {
				// Each filter call builds its own XHttpServerRequest from the raw request.
				func.accept(this.buildRequest(req));
			} catch (HaltException ex) {
				// The halt is raised again with the same status and body so that Spark handles it;
				// other errors are wrapped.
				this.halt(ex.statusCode(), ex.body());
			} catch (Throwable ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	/**
	 * Registers a route with the method of the given param; the handler result is turned into the response.
	 */
	private void request(@NonNull RequestParam param) {
		// The no-path overloads leave path null, and that null is what Util.processPath receives.
		param.getMethod().accept(Util.processPath(param.getPath()), (req, resp) -> {
			return this.buildResult(req, resp, param.getProcessReq(), param.getProcessReqResp());
		});
	}

	/**
	 * Each verb has four overloads, with or without a path and with a request-only or
	 * request-response handler; each stores the matching Spark registration method reference in a
	 * RequestParam.
	 */
	public void head(@NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::head)
				.processReq(processReq)
				.build());
	}

	public void head(@NonNull String path,
                     @NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::head)
				.path(path)
				.processReq(processReq)
				.build());
	}

	public void head(@NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::head)
				.processReqResp(processReqResp)
				.build());
	}

	public void head(@NonNull String path,
                     @NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::head)
				.path(path)
				.processReqResp(processReqResp)
				.build());
	}

	/**
	 * [EN]OPTION
	 */
	public void option(@NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::options)
				.processReq(processReq)
				.build());
	}

	public void option(@NonNull String path,
                       @NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::options)
				.path(path)
				.processReq(processReq)
				.build());
	}

	public void option(@NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::options)
				.processReqResp(processReqResp)
				.build());
	}

	public void option(@NonNull String path,
                       @NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::options)
				.path(path)
				.processReqResp(processReqResp)
				.build());
	}

	public void get(@NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::get)
				.processReq(processReq)
				.build());
	}

	public void get(@NonNull String path,
                    @NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::get)
				.path(path)
				.processReq(processReq)
				.build());
	}

	public void get(@NonNull BiFunction<XHttpServerRequest, @NonNull XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::get)
				.processReqResp(processReqResp)
				.build());
	}

	public void get(@NonNull String path,
                    @NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::get)
				.path(path)
				.processReqResp(processReqResp)
				.build());
	}

	public void post(@NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::post)
				.processReq(processReq)
				.build());
	}

	public void post(@NonNull String path,
                     @NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::post)
				.path(path)
				.processReq(processReq)
				.build());
	}

	public void post(@NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::post)
				.processReqResp(processReqResp)
				.build());
	}

	public void post(@NonNull String path,
                     @NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::post)
				.path(path)
				.processReqResp(processReqResp)
				.build());
	}

	/**
	 * [EN]PUT
	 */
	public void put(@NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::put)
				.processReq(processReq)
				.build());
	}

	public void put(@NonNull String path,
                    @NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::put)
				.path(path)
				.processReq(processReq)
				.build());
	}

	public void put(@NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::put)
				.processReqResp(processReqResp)
				.build());
	}

	public void put(@NonNull String path,
                    @NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::put)
				.path(path)
				.processReqResp(processReqResp)
				.build());
	}

	/**
	 * [EN]DELETE
	 */
	public void delete(@NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::delete)
				.processReq(processReq)
				.build());
	}

	public void delete(@NonNull String path,
                       @NonNull Function<XHttpServerRequest, Object> processReq) {
		this.request(RequestParam.builder()
				.method(this.service::delete)
				.path(path)
				.processReq(processReq)
				.build());
	}

	public void delete(@NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::delete)
				.processReqResp(processReqResp)
				.build());
	}

	public void delete(@NonNull String path,
                       @NonNull BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp) {
		this.request(RequestParam.builder()
				.method(this.service::delete)
				.path(path)
				.processReqResp(processReqResp)
				.build());
	}

	/**
	 * Spark's stop returns at once, and awaitStop blocks until the server has shut down.
	 */
	public void close() {
		this.service.stop();
		this.service.awaitStop();
	}

	@Builder
	private static final class RequestParam {
		@NonNull
		@Getter
		private final transient BiConsumer<String, Route> method;
		@Getter
		private final String path;
		@Getter
		private final transient Function<XHttpServerRequest, Object> processReq;
		@Getter
		private final transient BiFunction<XHttpServerRequest, XHttpServerResponse, Object> processReqResp;
	}
}
