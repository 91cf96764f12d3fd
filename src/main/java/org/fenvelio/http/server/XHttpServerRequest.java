/*
 * Holds one request's parsed query, headers, body, attributes and multipart parts alongside the
 * raw Spark request and response. XHttpServer fills it through the nested builder. Any parsed
 * field may be null when that section could not be read. setAttribute keeps the parsed map and the
 * Spark request in step. store saves uploaded files to a directory, and serveFile streams a file
 * into the raw response and returns it, so buildResult passes it through unchanged.
 */
package org.fenvelio.http.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;

import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import spark.Request;
import spark.Response;

public final class XHttpServerRequest {
	private Request request;
	private Response response;
	private final String nameMetric;
	private final XObj query;
	private final XObj header;
	private final XObj body;
	private final XObj attribute;
	// part
	private final Collection<Part> collPart;

	/**
	 * Writing to the Spark request as well lets a later buildRequest for the same request, such as
	 * the route after a before filter, see the value; attribute is null if its parsing failed.
	 */
	public void setAttribute(String key, Object value) {
		this.attribute.put(key, value);
		this.request.attribute(key, value);
	}

	/**
	 * collPart is null when the request is not multipart, which throws here and is rethrown as
	 * RuntimeException.
	 */
	public List<String> store(String pathDir) {
		try {
			List<String> listNameFile = new ArrayList<>(this.collPart.size());
			XFile.mkdir(pathDir);
			for (Part part : this.collPart) {
				// Parts without a submitted file name, such as plain form fields, are skipped.
				String nameFile = part.getSubmittedFileName();
				if (nameFile == null) {
					continue;
				}
				// keep only the base name so the file stays inside pathDir
				nameFile = new File(nameFile).getName();
				if (nameFile.isEmpty() || nameFile.equals(".") || nameFile.equals("..")) {
					continue;
				}
				String pathFile = String.join("/", pathDir, nameFile);
				// An existing file of that name is overwritten; two parts with the same name leave
				// the last one's content and list the name twice.
				Files.copy(part.getInputStream(), new File(pathFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
				listNameFile.add(nameFile);
			}
			return listNameFile;
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Copies byte by byte through buffered streams without setting a content type, so the JSON
	 * Content-Type set by the server's filter stays; a missing file is rethrown as
	 * RuntimeException.
	 */
	public HttpServletResponse serveFile(String pathFile) {
		try {
			try (InputStream streamInput = new BufferedInputStream(new FileInputStream(pathFile))) {
				HttpServletResponse raw = this.response.raw();
				try (OutputStream streamOutput = new BufferedOutputStream(raw.getOutputStream())) {
					int b = -1;
					while ((b = streamInput.read()) > -1) {
						streamOutput.write(b);
					}
					streamOutput.flush();
					return raw;
				}
			}
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	XHttpServerRequest(Request request, Response response, String nameMetric,
			XObj query, XObj header, XObj body, XObj attribute, Collection<Part> collPart) {
		this.request = request;
		this.response = response;
		this.nameMetric = nameMetric;
		this.query = query;
		this.header = header;
		this.body = body;
		this.attribute = attribute;
		this.collPart = collPart;
	}

	public static XHttpServerRequestBuilder builder() {
		return new XHttpServerRequestBuilder();
	}

	Request getRequest() {
		return this.request;
	}

	Response getResponse() {
		return this.response;
	}

	String getNameMetric() {
		return this.nameMetric;
	}

	public XObj getQuery() {
		return this.query;
	}

	public XObj getHeader() {
		return this.header;
	}

	public XObj getBody() {
		return this.body;
	}

	public XObj getAttribute() {
		return this.attribute;
	}

	Collection<Part> getCollPart() {
		return this.collPart;
	}

	/**
	 * Lombok's fluent setters are named after the fields, e.g. request(req), and return the
	 * builder; fields never set stay null in build.
	 */
	@Setter
	@Accessors(fluent = true)
	@ToString
	public static class XHttpServerRequestBuilder {
		private Request request;
		private Response response;
		private String nameMetric;
		private XObj query;
		private XObj header;
		private XObj body;
		private XObj attribute;
		private Collection<Part> collPart;

		XHttpServerRequestBuilder() {
		}

		public XHttpServerRequest build() {
			return new XHttpServerRequest(this.request, this.response, this.nameMetric,
					this.query, this.header, this.body, this.attribute, this.collPart);
		}
	}
}
