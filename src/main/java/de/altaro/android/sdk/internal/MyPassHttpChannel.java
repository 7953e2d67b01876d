/*
 * Turns a request description into a call on the connector's HTTP channel. ExecuteObjectBuilder
 * collects the form, URI, optional timestamp and JSON body, and maps the wanted method to a
 * synchronous or asynchronous CallType from the SDK settings at build time. execute rejects
 * incomplete objects, sets the User-Agent header (plus a Date header when a timestamp is given),
 * attaches the JSON body and dispatches by type. The User-Agent text is rebuilt from the current
 * session on every call.
 */
package de.altaro.android.sdk.internal;

import android.os.Build;
import android.text.TextUtils;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.Connector;
import de.altaro.android.connector.manager.http.HttpChannel;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.model.Session;

import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public final class MyPassHttpChannel {

	public static void execute(Connector connector, ExecuteObject object) {
		// A null object, an empty URI or form, or a null type stops here with only a debug log, so
		// no channel is requested and nothing is sent.
		if (!ExecuteObject.isValid(object)) {
			LogUtil.log(Level.DEBUG, "Channel execute not valid object: " + object);
			return;
		}
		HttpChannel httpChannel = connector.executeHttp(object.getForm());
		// A timestamp of 0 (the builder default) or below sends no Date header. A positive value
		// such as 12345 is sent as the text "12345", the same header
		// TrackingUtil.getRequestIdFromHeader reads back as the request id.
		if (object.getTimestamp() > 0) {
			updateUserAgentHeader(httpChannel, object.getTimestamp());
		} else {
			updateUserAgentHeader(httpChannel);
		}

		// A null or empty JSON string leaves the channel body untouched.
		if (object.hasJsonString()) {
			httpChannel.setJsonString(object.getJsonString());
		}
		
		// A type not listed here falls to the empty default and sends nothing; every case passes
		// the same URI.
		switch (object.getType()) {
			case POST_ASYNC:
				httpChannel.postAsync(object.getUri());
				break;
			case GET_ASYNC:
				httpChannel.getAsync(object.getUri());
				break;
			case DELETE_ASYNC:
				httpChannel.deleteAsync(object.getUri());
				break;
			case PUT_ASYNC:
				httpChannel.putAsync(object.getUri());
				break;
			case DELETE:
				httpChannel.delete(object.getUri());
				break;
			case GET:
				httpChannel.get(object.getUri());
				break;
			case PUT:
				httpChannel.put(object.getUri());
				break;
			case POST:
				httpChannel.post(object.getUri());
				break;
			default:
				//DoNothing
		}
	}


	private static void updateUserAgentHeader(HttpChannel channel) {
		channel.setHeaders(new BasicHeader(HTTP.USER_AGENT, getUserAgent()));
	}

	private static void updateUserAgentHeader(HttpChannel channel, long timestamp) {
		channel.setHeaders(new BasicHeader(HTTP.USER_AGENT, getUserAgent()),
				new BasicHeader("Date", String.valueOf(timestamp)));
	}

	/**
	 * Reads the session from the SDK singleton on each call and expects getSession() to return
	 * one. The result has the shape "<sdk name> <version>/app-id: <appId>/service-id:
	 * <serviceId>/os-type: <osType>/os-version: <release>", with the release taken from the device
	 * build info.
	 */
	public static String getUserAgent() {
		final Session session = MyPassSdk.getInstance().getSession();
		StringBuilder userAgentHeader = new StringBuilder();
		userAgentHeader.append("MyPassSdk").append(" ").append(MyPassSdk.getSdkVersion());
		userAgentHeader.append("/").append("app-id").append(": ").append(session.getAppId());
		userAgentHeader.append("/").append("service-id").append(": ").append(session.getServiceId());
		userAgentHeader.append("/").append("os-type").append(": ").append(session.getOsType());
		userAgentHeader.append("/").append("os-version").append(": ").append(Build.VERSION.RELEASE);

		return userAgentHeader.toString();
	}

	/**
	 * Asynchronous and synchronous variants of each call method: <br/>
	 *  *  {@link #POST_ASYNC}<br/>
	 *  *  {@link #GET_ASYNC}<br/>
	 *  *  {@link #DELETE_ASYNC}<br/>
	 *  *  {@link #PUT_ASYNC}<br/>
	 *
	 *  *  {@link #DELETE}<br/>
	 *  *  {@link #GET}<br/>
	 *  *  {@link #PUT}<br/>
	 *  *  {@link #POST}<br/>
	 *
	 */
	public enum CallType {
		POST_ASYNC, GET_ASYNC, DELETE_ASYNC, PUT_ASYNC,
		DELETE, GET, PUT, POST
	}

	/**
	 * Object is Valid if contain minimal requirements:<p>{@link #uri}<br/>
	 * {@link #form}<br/>
	 * {@link #type}
	 * </p>
	 */
	public static class ExecuteObject {
		/**
		 * Only jsonString can change, and only through setJsonString. That method returns this so
		 * it can be chained after the constructor.
		 */
		final CallType type;
		final String form;
		final String uri;
		final long timestamp;
		String jsonString = null;

		public ExecuteObject(CallType type, String form, String uri, long timestamp) {
			this.type = type;
			this.form = form;
			this.uri = uri;
			this.timestamp = timestamp;
		}

		protected static boolean isValid(ExecuteObject object) {
			return object != null && object.isValid();
		}

		/**
		 * TextUtils.isEmpty treats null and "" alike, so both fail. timestamp and jsonString are
		 * not checked.
		 */
		protected boolean isValid() {
			return !TextUtils.isEmpty(uri) &&
					!TextUtils.isEmpty(form) &&
					type != null;
		}

		protected CallType getType() {
			return type;
		}

		protected String getForm() {
			return form;
		}

		protected String getUri() {
			return uri;
		}

		protected String getJsonString() {
			return jsonString;
		}

		protected boolean hasJsonString() {
			return !TextUtils.isEmpty(jsonString);
		}

		public long getTimestamp() {
			return timestamp;
		}

		public ExecuteObject setJsonString(String jsonString) {
			this.jsonString = jsonString;
			return this;
		}

		@Override
		public String toString() {
			return "ExecuteObject{" +
					"type=" + type +
					", form='" + form + '\'' +
					", uri='" + uri + '\'' +
					", timestamp='" + timestamp + '\'' +
					", jsonString='" + jsonString + '\'' +
					'}';
		}
	}

	public static class ExecuteObjectBuilder {
		/**
		 * Only method is checked by build(). A missing form or URI yields an object that execute
		 * later rejects as invalid.
		 */
		private CallMethod method; //Required
		private String form; //Required
		private String uri; //Required
		private long timestamp = 0; //Optional
		private String jsonString; //Optional

		public void setForm(String form) {
			this.form = form;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public void setMethod(CallMethod method) {
			this.method = method;
		}

		public void setJsonString(String jsonString) {
			this.jsonString = jsonString;
		}

		/**
		 * The call type is fixed now, so changing the async setting later does not affect objects
		 * already built. For example, GET becomes GET_ASYNC when async communication is on and GET
		 * when it is off.
		 */
		public ExecuteObject build() throws IllegalStateException{
			if (method == null) {
				throw new IllegalStateException("Set call method before build");
			}
			final CallType type = getCallType(method);

			return new ExecuteObject(type, form, uri, timestamp).setJsonString(jsonString);
		}

		/**
		 * Ignores the method field and needs none set. buildGet, buildPut and buildDelete do the
		 * same for their own methods.
		 */
		public ExecuteObject buildPost() {
			final CallType type = getCallType(CallMethod.POST);
			return new ExecuteObject(type, form, uri, timestamp).setJsonString(jsonString);
		}

		public ExecuteObject buildGet() {
			final CallType type = getCallType(CallMethod.GET);
			return new ExecuteObject(type, form, uri, timestamp).setJsonString(jsonString);
		}

		public ExecuteObject buildPut() {
			final CallType type = getCallType(CallMethod.PUT);
			return new ExecuteObject(type, form, uri, timestamp).setJsonString(jsonString);
		}

		public ExecuteObject buildDelete() {
			final CallType type = getCallType(CallMethod.DELETE);
			return new ExecuteObject(type, form, uri, timestamp).setJsonString(jsonString);
		}

		/**
		 * Reads the async flag from the SDK settings singleton on every call.
		 */
		private CallType getCallType(CallMethod method) {
			if (MyPassSdk.getInstance().getSettings().isCommunicationTypeAsync()) {
				switch (method) {
					case DELETE:
						return CallType.DELETE_ASYNC;
					case GET:
						return CallType.GET_ASYNC;
					case PUT:
						return CallType.PUT_ASYNC;
					case POST:
						return CallType.POST_ASYNC;
					default:
						//DoNothing
				}
			} else {
				switch (method) {
					case DELETE:
						return CallType.DELETE;
					case GET:
						return CallType.GET;
					case PUT:
						return CallType.PUT;
					case POST:
						return CallType.POST;
					default:
						//DoNothing
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return "ExecuteObjectBuilder{" +
					"method=" + method +
					", form='" + form + '\'' +
					", uri='" + uri + '\'' +
					", timestamp='" + timestamp + '\'' +
					", jsonString='" + jsonString + '\'' +
					'}';
		}

		public enum CallMethod {
			DELETE, GET, PUT, POST
		}
	}
}
