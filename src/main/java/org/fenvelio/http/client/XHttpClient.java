/*
 * Sends GET, POST, PUT and DELETE requests through one OkHttp client, rotating across the
 * configured hosts. Each verb method wraps its XHttpClientParam in a RequestParam whose callback
 * sets method and body, then calls request. request builds the headers and query once, takes the
 * next host from queueHost and maps the response to an XResult. Unreachable hosts move to
 * queueHostBl, and with two or more hosts a scheduler puts one back each second.
 */
package org.fenvelio.http.client;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.fenvelio.xcommon.app.XApp;
import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.config.XConfig;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.entity.XResult;
import org.fenvelio.xcommon.ex.XEx;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.logger.XLogger;
import org.fenvelio.xcommon.queue.XQueue;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.schedule.XScheduleParam;
import org.fenvelio.xcommon.seq.XSeq;
import org.fenvelio.xcommon.tool.XCvt;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.tool.XStr;

@SuppressWarnings("unused")
public final class XHttpClient extends XBaseObject {

	private static final long serialVersionUID = 1L;

	private static final transient XLogger LOGGER = new XLogger();

	/**
	 * IOException message prefixes that mark a host as unreachable; any other I/O error is
	 * rethrown.
	 */
	private static final Set<String> SET_PREFIX_MSG_HOST_DOWN = XSeq.newHashSet(
					"unexpected end of stream on",
					"Failed to connect to"
	);

	private String name;

	private String host;

	private Long msTimeout;

	private Integer sizePoolMax;

	private transient OkHttpClient client;

	private transient XQueue<String> queueHost;

	private transient XQueue<String> queueHostBl;

	private transient XSchedule schedulerManagePool;

	public XHttpClient(String name) {
		try {
			this.name = name;
			final XConfig config = new XConfig(name);
			initConfig(config);
		} catch (Throwable ex) {
			LOGGER.error(ex);
			throw new RuntimeException(ex);
		}
	}

	public XHttpClient(XConfig config) {
		initConfig(config);
	}

	private void initConfig(final XConfig config) {
		host = config.getStr("host");
		msTimeout = config.getLong("msTimeout", 1000L);
		sizePoolMax = config.getInt("sizePoolMax", 16);

		// OkHttp's own connection retry is off, so a failed connect reaches request as an
		// IOException it can use to switch hosts. The pool keeps up to sizePoolMax idle
		// connections for 1000 * 60 * 5 = 300000 ms.
		client = new OkHttpClient.Builder()
						.callTimeout(msTimeout, TimeUnit.MILLISECONDS)
						.retryOnConnectionFailure(false)
						.connectionPool(new ConnectionPool(sizePoolMax, 1000 * 60 * 5, TimeUnit.MILLISECONDS))
						.build();

		Set<String> setHost = XCvt.toSetStr(host);
		final int numHost = setHost.size();

		queueHost = new XQueue<>(numHost);
		for (String host : setHost) {
			queueHost.offer(host);
		}

		// With at most one host there is nothing to fail over to, so queueHostBl and the scheduler
		// stay null.
		if (numHost <= 1) {
			return;
		}

		queueHostBl = new XQueue<>(numHost - 1);

		schedulerManagePool = new XSchedule();
		schedulerManagePool.scheduleAtFixedRate(XScheduleParam.builder()
						.msPeriod(1000L)
						.func(() -> {
							final String host = queueHostBl.poll();
							if (host == null) {
								return;
							}
							queueHost.offer(host);
						})
						.build()
		);

		queueHost.offer(host);
	}

	// 輪詢主機發送請求, 主機離線時移入黑名單
	private XResult request(RequestParam param) {
		try {
			final Builder builder = new Builder();
			// Added before caller headers; addHeader appends, so a caller header of the same name
			// yields a second value rather than replacing it.
			builder.addHeader("X-Source", XApp.getName());

			final XHttpClientParam paramClient = param.getParamClient();

			final XObj header = paramClient.getHeader();
			if (!XObj.isEmpty(header)) {
				for (final Map.Entry<Object, Object> entry : header.getMap().entrySet()) {
					final String key = XCvt.toStr(entry.getKey());
					final String value = XCvt.toStr(entry.getValue());
					builder.addHeader(key, value);
				}
			}

			// 處理 query 參數
			final XObj query = paramClient.getQuery();
			String strQuery = "";
			if (!XObj.isEmpty(query)) {
				for (final Map.Entry<Object, Object> entry : query.getMap().entrySet()) {
					final String key = XCvt.toStr(entry.getKey());
					final String value = XCvt.toStr(entry.getValue());
					// Each pair is UTF-8 URL-encoded as &key=value: {a: 1, b: "x y"} gives
					// "&a=1&b=x+y", and the step below turns the leading & into ? to give
					// "?a=1&b=x+y".
					strQuery += String.format("&%s=%s", URLEncoder.encode(key, StandardCharsets.UTF_8),
							URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
				}
			}
			if (!XStr.isEmpty(strQuery)) {
				strQuery = String.format("?%s", strQuery.substring(1));
			}

			// Runs once before the host loop, so the method and body it sets are reused on every
			// retry; only the URL changes per attempt.
			final XConsumer<Builder> updateBuilder = param.getUpdateBuilder();
			if (updateBuilder != null) {
				updateBuilder.accept(builder);
			}

			String host = null;
			while (true) {
				try {
					// Taking the host and offering it straight back rotates the queue, so
					// successive requests start at different hosts.
					host = queueHost.take();
					// 排入最後
					queueHost.offer(host);

					String path = paramClient.getPath();
					if (path == null) {
						path = "";
					}
					if (path.length() > 1 && !path.startsWith("/")) {
						path = "/" + path;
					}

					final String url = String.format("%s%s%s", host, path, strQuery);

					builder.url(url);
					final Request request = builder.build();

					try (final Response response = client.newCall(request).execute()) {
						final XResult.XResultBuilder builderResult = XResult.builder();
						builderResult.code(response.code());
						builderResult.message(response.message());

						final ResponseBody body = response.body();

						// 寫出檔案
						final String pathDownload = paramClient.getPathDownload();
						if (pathDownload != null) {
							XFile.mkdir(XFile.dirname(pathDownload));

							final File file = new File(pathDownload);

							final BufferedSource source = body.source();
							try (final BufferedSink sink = Okio.buffer(Okio.sink(file))) {
								sink.writeAll(source);
							}
						}

						// data holds the raw text first, then is replaced by the parsed XObj if
						// parsing succeeds; a parse failure keeps the text.
						final String dataStr = body.string();
						builderResult.data(dataStr);
						try {
							builderResult.data(XObj.fromObject(dataStr));
						} catch (Exception exx) {
						}
						return builderResult.build();
					}
				} catch (IOException ex) {
					final String msg = ex.getMessage();
					boolean isHostDown = false;
					for (String prefix : SET_PREFIX_MSG_HOST_DOWN) {
						if (!msg.startsWith(prefix)) {
							continue;
						}
						isHostDown = true;

						// A host-down error is rethrown when there is no blacklist, when it is
						// full or when the offer fails. Otherwise the host leaves rotation, break
						// ends the prefix scan and the outer loop retries with the next host.
						if (queueHostBl == null) {
							throw ex;
						}
						if (queueHostBl.isFull()) {
							throw ex;
						}
						queueHost.remove(host);

						final boolean isSuccess = queueHostBl.offer(host);
						if (!isSuccess) {
							throw ex;
						}
						break;
					}

					if (!isHostDown) {
						throw ex;
					}
				}
			}
		} catch (Throwable ex) {
			// Every failure reaches the caller as a RuntimeException wrapping the cause.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 建立 RequestBody
	 *
	 * @return RequestBody
	 */
	private static RequestBody buildBodyReq(XHttpClientParam param) {
		// The body's toString() is sent as application/json, so a null body throws
		// NullPointerException here.
		return RequestBody.create(param.getBody().toString(), MediaType.parse("application/json"));
	}

	/**
	 * Sends a GET exactly like get; a file is written only if pathDownload is set.
	 */
	public XResult download(XHttpClientParam param) {
		return request(RequestParam.builder().paramClient(param).build());
	}

	public XResult get(XHttpClientParam param) {
		return request(RequestParam.builder().paramClient(param).build());
	}

	/**
	 * Without pathUpload the body is posted as JSON; with it the file is sent as a multipart part
	 * named "file" under its own file name.
	 */
	public XResult post(XHttpClientParam param) {
		final String pathUpload = param.getPathUpload();
		if (pathUpload == null) {
			XEx.checkNotNull(param, "body");
			return request(
							RequestParam.builder().paramClient(param).updateBuilder(
											builder -> builder.post(
															buildBodyReq(param)
											)
							).build()
			);
		}

		final File file = new File(pathUpload);
		final RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
						.addFormDataPart("file", file.getName(),
										RequestBody.create(file, MediaType.parse("multipart/form-data"))
						).build();
		return request(
						RequestParam.builder().paramClient(param).updateBuilder(
										builder -> builder.post(body)
						).build()
		);
	}

	public XResult put(XHttpClientParam param) {
		XEx.checkNotNull(param, "body");
		return request(
						RequestParam.builder().paramClient(param).updateBuilder(
										builder -> builder.put(
														buildBodyReq(param)
										)
						).build()
		);
	}

	public XResult delete(XHttpClientParam param) {
		return request(
						RequestParam.builder().paramClient(param).updateBuilder(
										builder -> builder.delete()
						).build()
		);
	}

	public void close() {
		if (schedulerManagePool != null) {
			schedulerManagePool.shutdown();
		}
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public Long getMsTimeout() {
		return msTimeout;
	}

	public Integer getSizePoolMax() {
		return sizePoolMax;
	}
}
