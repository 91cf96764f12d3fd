/*
 * Holds the inputs for one XHttpClient request and is assembled through the nested builder, since
 * the constructor is package-private. request appends path and the encoded query to the chosen
 * host and adds each header entry. post and put send body as JSON. pathUpload switches post to a
 * multipart file upload, and pathDownload makes the response body be written to that file.
 */
package org.fenvelio.http.client;

import org.fenvelio.xcommon.base.XBaseObject;
import org.fenvelio.xcommon.entity.XObj;

public class XHttpClientParam extends XBaseObject {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null, which targets the host root; request adds a leading slash when it is longer
	 * than one character.
	 */
	private final String path;

	private final XObj query;

	private final XObj header;

	/**
	 * post and put send it as JSON using its toString(); get, download and delete ignore it.
	 */
	private final Object body;

	/**
	 * When set, post uploads this file instead of sending body.
	 */
	private final String pathUpload;

	private final String pathDownload;

	public static XHttpClientParamBuilder builder() {
		return new XHttpClientParamBuilder();
	}

	XHttpClientParam(
					String path,
					XObj query,
					XObj header,
					Object body,
					String pathUpload,
					String pathDownload) {
		this.path = path;
		this.query = query;
		this.header = header;
		this.body = body;
		this.pathUpload = pathUpload;
		this.pathDownload = pathDownload;
	}

	public String getPath() {
		return path;
	}

	public XObj getQuery() {
		return query;
	}

	public XObj getHeader() {
		return header;
	}

	public Object getBody() {
		return body;
	}

	public String getPathUpload() {
		return pathUpload;
	}

	public String getPathDownload() {
		return pathDownload;
	}

	public static class XHttpClientParamBuilder {

		private String path;

		private XObj query;

		private XObj header;

		private Object body;

		private String pathUpload;

		private String pathDownload;

		XHttpClientParamBuilder() {
		}

		public XHttpClientParamBuilder path(String path) {
			this.path = path;
			return this;
		}

		public XHttpClientParamBuilder query(XObj query) {
			this.query = query;
			return this;
		}

		public XHttpClientParamBuilder header(XObj header) {
			this.header = header;
			return this;
		}

		public XHttpClientParamBuilder body(Object body) {
			this.body = body;
			return this;
		}

		public XHttpClientParamBuilder pathUpload(String pathUpload) {
			this.pathUpload = pathUpload;
			return this;
		}

		public XHttpClientParamBuilder pathDownload(String pathDownload) {
			this.pathDownload = pathDownload;
			return this;
		}

		/**
		 * Fields left unset are passed to the constructor as null.
		 */
		public XHttpClientParam build() {
			return new XHttpClientParam(path, query, header, body, pathUpload, pathDownload);
		}

		public String toString() {
			return "XHttpClientParam.XHttpClientParamBuilder(path=" + this.path + ", query=" + this.query + ", header=" + this.header + ", body=" + this.body + ", pathUpload=" + this.pathUpload + ", pathDownload=" + this.pathDownload + ")";
		}
	}
}
