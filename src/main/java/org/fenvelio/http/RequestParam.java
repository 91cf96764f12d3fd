package org.fenvelio.http;

import java.util.function.Consumer;

import okhttp3.Request;

import org.fenvelio.xcommon.base.XBaseObject;

/**
 * <p>
 * This class holds the parameters of an HTTP request
 */
public class RequestParam extends XBaseObject {

	private static final long serialVersionUID = 1L;

	private final XHttpClientParam		paramClient;
	/**
	 * Left out of Java serialization, so a deserialized instance has a null callback; readers of
	 * getUpdateBuilder must allow for null.
	 */
	private transient Consumer<Request.Builder> updateBuilder;

	/**
	 * Package-private, so code outside this package makes instances only through builder().
	 */
	RequestParam(XHttpClientParam paramClient, Consumer<Request.Builder> updateBuilder) {
		this.paramClient = paramClient;
		this.updateBuilder = updateBuilder;
	}

	/**
	 * Create param builder
	 *
	 * @return Param builder
	 */
	public static RequestParamBuilder builder() {
		return new RequestParamBuilder();
	}

	XHttpClientParam getParamClient() {
		return paramClient;
	}

	Consumer<Request.Builder> getUpdateBuilder() {
		return updateBuilder;
	}

	/**
	 * Params builder
	 */
	public static class RequestParamBuilder {

		private XHttpClientParam	paramClient;
		private Consumer<Request.Builder>	updateBuilder;

		RequestParamBuilder() {
			// instance is made through builder() method
		}

		/**
		 * Defines the client parameters of the request
		 *
		 * @param paramClient client parameters
		 * @return Request param builder
		 */
		public RequestParamBuilder paramClient(XHttpClientParam paramClient) {
			this.paramClient = paramClient;
			return this;
		}

		/**
		 * Defines a callback that updates the request builder
		 *
		 * @param updateBuilder request builder callback
		 * @return Request param builder
		 */
		public RequestParamBuilder updateBuilder(Consumer<Request.Builder> updateBuilder) {
			this.updateBuilder = updateBuilder;
			return this;
		}

		/**
		 * Request param
		 *
		 * @return instance
		 */
		public RequestParam build() {
			// Neither value is checked, so either is null when its setter was never called; the
			// builder can be reused for several instances.
			return new RequestParam(paramClient, updateBuilder);
		}

		@Override
		public String toString() {
			return "RequestParam.RequestParamBuilder(paramClient=" + this.paramClient + ", updateBuilder=" + this.updateBuilder + ")";
		}
	}
}
