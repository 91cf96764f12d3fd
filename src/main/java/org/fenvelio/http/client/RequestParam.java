/*
 * Bundles one call's XHttpClientParam with an optional callback that adjusts the OkHttp
 * Request.Builder, mainly to set the method and body. XHttpClient.request reads both through the
 * package-private getters, and instances are made only through the nested builder.
 */
package org.fenvelio.http.client;

import okhttp3.Request.Builder;

import org.fenvelio.xcommon.function.XConsumer;

public class RequestParam {

	private XHttpClientParam paramClient;

	/**
	 * May be null; request then leaves the builder's default GET in place.
	 */
	private XConsumer<Builder> updateBuilder;

	public static RequestParamBuilder builder() {
		return new RequestParamBuilder();
	}

	XHttpClientParam getParamClient() {
		return paramClient;
	}

	XConsumer<Builder> getUpdateBuilder() {
		return updateBuilder;
	}

	RequestParam(XHttpClientParam paramClient, XConsumer<Builder> updateBuilder) {
		this.paramClient = paramClient;
		this.updateBuilder = updateBuilder;
	}

	public static class RequestParamBuilder {

		private XHttpClientParam paramClient;

		private XConsumer<Builder> updateBuilder;

		RequestParamBuilder() {
		}

		public RequestParamBuilder paramClient(XHttpClientParam paramClient) {
			this.paramClient = paramClient;
			return this;
		}

		public RequestParamBuilder updateBuilder(XConsumer<Builder> updateBuilder) {
			this.updateBuilder = updateBuilder;
			return this;
		}

		/**
		 * Fields not set on the builder pass through as null.
		 */
		public RequestParam build() {
			return new RequestParam(paramClient, updateBuilder);
		}

		public String toString() {
			return "RequestParam.RequestParamBuilder(paramClient=" + this.paramClient + ", updateBuilder="
							+ this.updateBuilder + ")";
		}
	}
}
