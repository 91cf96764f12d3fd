/*
 * Sends GET, DELETE, JSON and multipart requests through one OkHttp client that spreads calls over
 * the base hosts derived from the configured host setting. initConfig builds the client and a
 * queue of hosts. Each verb method wraps its param in a RequestParam whose optional callback sets
 * the method and body, and request() then adds headers and query, takes a host from the queue and
 * executes the call. A connection failure with a recognised message moves that host to a second
 * queue and retries on another host; with several hosts a scheduler returns one moved host to
 * rotation each second. close stops that scheduler.
 */
package org.fenvelio.http;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.NonNull;
import lombok.val;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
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
import org.fenvelio.xcommon.ex.XEx;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.queue.XQueue;
import org.fenvelio.xcommon.schedule.XSchedule;
import org.fenvelio.xcommon.schedule.XScheduleParam;
import org.fenvelio.xcommon.seq.XSeq;
import org.fenvelio.xcommon.tool.XCvt;
import org.fenvelio.xcommon.tool.XStr;

public final class XHttpClient extends XBaseObject
{
  private static final long serialVersionUID = 1L;

  /**
   * Built once in initConfig and shared by every call, so all requests share its connection pool
   * and timeouts.
   */
  private transient OkHttpClient client;

  private String name;
  private String host;

  /**
   * Hosts currently used for requests; request() takes one and offers it straight back before each
   * attempt.
   */
  private transient XQueue<String> queueHost;
  /**
   * Hosts removed after a host-down failure, with capacity one less than the host count; it stays
   * null when only one host is configured.
   */
  private transient XQueue<String> queueHostBl;
  private transient XSchedule schedulerManagePool;

  private Long msTimeout;
  private Integer sizePoolMax;

  public XHttpClient(@NonNull String name)
  {
    this.name = name;
    val config = new XConfig(name);
    initConfig(config);
  }

  /**
   * Unlike the name constructor, this leaves name null, so getName returns null for clients built
   * from a config object.
   */
  public XHttpClient(@NonNull XConfig config)
  {
    initConfig(config);
  }

  private void initConfig(@NonNull XConfig config)
  {
    this.host = config.getStr("host");
    // The same millisecond value, 1000 by default, bounds connect, write, read and the whole call.
    this.msTimeout = config.getLong("msTimeout", 1000L);
    this.sizePoolMax = config.getInt("sizePoolMax", 16);

    client = new OkHttpClient.Builder()
        .connectTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .callTimeout(msTimeout, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .connectionPool(new ConnectionPool(sizePoolMax, 5 * 60 * 1000l, TimeUnit.MILLISECONDS))
        .build();

    val setHost = XCvt.toSetStr(host);
    int numHost = setHost.size();
    queueHost = new XQueue<>(numHost);
    setHost.forEach(host -> queueHost.offer(host));

    if (numHost > 1)
    {
      // With 3 hosts the capacity is 2, so at most two hosts can be taken out and a third failure
      // is rethrown instead of emptying the rotation.
      queueHostBl = new XQueue<>(numHost - 1);

      schedulerManagePool = new XSchedule();
      // Every 1000 ms, one host at most is polled from the taken-out queue and offered back to the
      // rotation.
      schedulerManagePool.scheduleAtFixedRate(XScheduleParam.builder().msPeriod(1000l).func(() ->
      {
        String host = queueHostBl.poll();
        if (host == null)
        {
          return;
        }
        queueHost.offer(host);
      }).build());

      queueHost.offer(host);
    }
  }

  private XHttpClientResult request(@NonNull RequestParam param)
  {
    try
    {
      val builderRequest = new Request.Builder();

      // Sent on every request; caller headers are added after it with addHeader, so a caller's
      // X-Source is added alongside it rather than replacing it.
      builderRequest.addHeader("X-Source", XApp.getName());

      XHttpClientParam paramClient = param.getParamClient();

      {
        val header = paramClient.getHeader();
        if (!XObj.isEmpty(header))
        {
          header.getMap().entrySet().forEach(entry ->
          {
            String key = XCvt.toStr(entry.getKey());
            String value = XCvt.toStr(entry.getValue());
            builderRequest.addHeader(key, value);
          });
        }
      }

      String strQuery;
      {
        XObj query = paramClient.getQuery();
        val builderQuery = new StringJoiner("&");
        if (!XObj.isEmpty(query))
        {
          query.getMap().entrySet().forEach(entry ->
          {
            String key = XCvt.toStr(entry.getKey());
            String value = XCvt.toStr(entry.getValue());
            // Key and value are form-encoded; key "a b" with value "1&2" becomes "a+b=1%262", and
            // an empty query leaves strQuery as "".
            builderQuery.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
          });
        }
        strQuery = builderQuery.toString();
        if (!XStr.isEmpty(strQuery))
        {
          strQuery = "?" + strQuery;
        }
      }

      // Runs once before the host loop, so the method and body it sets are reused on every retry
      // and only the URL changes.
      val updateBuilder = param.getUpdateBuilder();
      if (updateBuilder != null)
      {
        updateBuilder.accept(builderRequest);
      }

      String host = null;
      while (true)
      {
        try
        {
          host = queueHost.take();
          // The same host goes back to the queue, so the next request picks up the following host.
          queueHost.offer(host);

          String path = paramClient.getPath();
          if (path == null)
          {
            path = "/";
          }
          // "v1/items" becomes "/v1/items"; a null path becomes "/", while a one-character path is
          // kept unchanged.
          if (path.length() > 1 && !path.startsWith("/"))
          {
            path = "/" + path;
          }

          String url = String.format("%s%s%s", host, path, strQuery);

          builderRequest.url(url);

          val request = builderRequest.build();
          try (Response response = client.newCall(request).execute())
          {
            val builderResult = XHttpClientResult.builder();
            builderResult.code(response.code());
            builderResult.message(response.message());

            val headerResult = new XObj();
            builderResult.header(headerResult);
            {
              Headers headerResponse = response.headers();
              // OkHttp's get returns the last value for a name, so repeated response headers keep
              // only one entry.
              headerResponse.names().forEach(name -> headerResult.put(name, headerResponse.get(name)));
            }

            ResponseBody body = response.body();

            String pathDownload = paramClient.getPathDownload();

            if (pathDownload != null)
            {
              // The parent directory is created first; the body is streamed straight into the file
              // and no body is set on the result.
              XFile.mkdir(XFile.dirname(pathDownload));
              File file = new File(pathDownload);
              BufferedSource source = body.source();
              try (BufferedSink sink = Okio.buffer(Okio.sink(file)))
              {
                sink.writeAll(source);
              }
            }
            else
            {
              // The raw text is stored first and replaced by the parsed XObj only when parsing
              // succeeds, so non-JSON replies keep the plain string.
              String bodyStr = body.string();
              builderResult.body(bodyStr);
              try
              {
                builderResult.body(XObj.fromObject(bodyStr));
              }
              catch (Exception ex)
              {
              }
            }

            return builderResult.build();
          }
        }
        catch (IOException ex)
        {
          String msg = ex.getMessage();

          boolean isHostDown = false;
          for (String prefix : SET_PREFIX_MSG_HOST_DOWN)
          {
            // Only messages starting with a prefix in SET_PREFIX_MSG_HOST_DOWN count as a host
            // failure; any other IOException is rethrown at once.
            if (!msg.startsWith(prefix))
            {
              continue;
            }
            isHostDown = true;
            if (queueHostBl == null)
            {
              throw ex;
            }
            else if (queueHostBl.isFull())
            {
              throw ex;
            }
            else
            {
              // The failed host leaves the rotation, and the loop then retries the same request on
              // the next host in the queue.
              queueHost.remove(host);
              boolean isSuccess = queueHostBl.offer(host);
              if (!isSuccess)
              {
                throw ex;
              }
            }
            break;
          }

          if (!isHostDown)
          {
            throw ex;
          }
        }
      }
    }
    catch (Throwable ex)
    {
      // Every failure, including the rethrown IOExceptions, reaches the caller as an unchecked
      // RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  private static RequestBody buildBodyReq(@NonNull XHttpClientParam param)
  {
    // The body's toString output is sent as-is with an application/json content type.
    return RequestBody.create(param.getBody().toString(), MediaType.parse("application/json"));
  }

  public XHttpClientResult download(@NonNull XHttpClientParam param)
  {
    // No callback is given, so the builder's default GET is used and the file is written only when
    // pathDownload is set.
    return request(RequestParam.builder().paramClient(param).build());
  }

  public XHttpClientResult get(@NonNull XHttpClientParam param)
  {
    return request(RequestParam.builder().paramClient(param).build());
  }

  private static void sendJson(@NonNull Function<RequestBody, Request.Builder> func, @NonNull Request.Builder builder,
      @NonNull XHttpClientParam param)
  {
    // func is a builder method such as b::post, which sets both the HTTP method and the JSON body
    // on the request builder.
    func.apply(buildBodyReq(param));
  }

  public XHttpClientResult post(@NonNull XHttpClientParam param)
  {
    String pathUpload = param.getPathUpload();
    if (pathUpload == null)
    {
      XEx.checkNotNull(param, "body");
      return request(RequestParam.builder().paramClient(param).updateBuilder(b ->
      {
        sendJson(b::post, b, param);
      }).build());
    }
    else
    {
      File file = new File(pathUpload);
      // The upload is sent as a single form part named "file" carrying the file's own name.
      final RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).
          addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("multipart/form-data")))
          .build();
      return request(RequestParam.builder().paramClient(param).updateBuilder(b -> b.post(body)).build());
    }
  }

  public XHttpClientResult put(@NonNull XHttpClientParam param)
  {
    XEx.checkNotNull(param, "body");
    return request(RequestParam.builder().paramClient(param).updateBuilder(b ->
    {
      sendJson(b::put, b, param);
    }).build());
  }

  public XHttpClientResult delete(@NonNull XHttpClientParam param)
  {
    return request(RequestParam.builder().paramClient(param).updateBuilder(b -> b.delete()).build());
  }

  public void close()
  {
    // The scheduler only exists when more than one host is configured
    if (schedulerManagePool != null)
    {
      schedulerManagePool.shutdown();
    }
  }

  /**
   * Message prefixes of IOExceptions that mark a host as down and trigger failover.
   */
  private static final Set<String> SET_PREFIX_MSG_HOST_DOWN = XSeq.newHashSet("unexpected end of stream on",
      "Failed to connect to");

  public String getName()
  {
    return name;
  }

  public String getHost()
  {
    return host;
  }

  public Long getMsTimeout()
  {
    return msTimeout;
  }

  public Integer getSizePoolMax()
  {
    return sizePoolMax;
  }
}
