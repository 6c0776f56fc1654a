/*
 * Asks a server whether a newer app build exists and reports back on the main thread.
 * checkForUpdate posts the request fields as a form to baseUrl + "/update/check" through one
 * shared OkHttp client and parses the reply with ParserHelper's object mapper. It then maps the
 * reply's "results" object onto UpdateCheckResponse. A network error, non-2xx status, unparsable
 * body, or missing or unreadable results all end in onNoUpdate, so a non-null callback receives
 * exactly one of its two methods per call. compareVersions is a separate helper for ordering
 * dotted version strings.
 */
package com.evrorex.service.util;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Serializable;

public class UpdateChecker {
	/**
	 * One client is shared by all calls, so OkHttp can reuse its connection pool and threads.
	 */
	private static final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient();

	/**
	 * Skips equal leading parts, then compares the first differing part as a number, or as text
	 * when it isn't numeric. When one list runs out, the longer string is greater. "1.10" vs "1.9"
	 * gives 1, and "1.2" vs "1.2.0" gives -1, so a trailing ".0" counts as newer. The result is
	 * always -1, 0 or 1.
	 */
	static public Integer compareVersions(String a, String b) {
		String[] a_nums = a.split("\\.");
		String[] b_nums = b.split("\\.");
		
		int pos = 0;
		while(pos < a_nums.length && pos < b_nums.length && a_nums[pos].equals(b_nums[pos])) {
			pos = pos + 1;
		}
		
		Integer comp;
		
		if(pos < a_nums.length && pos < b_nums.length) {
			try {
				comp = Integer.valueOf(a_nums[pos]).compareTo(Integer.valueOf(b_nums[pos]));
			} catch (NumberFormatException e) {
				// a part such as "2b" is compared as text
				comp = a_nums[pos].compareTo(b_nums[pos]);
			}
		} else {
			comp = a_nums.length - b_nums.length;
		}
		return Integer.signum(comp);
	}
	
	public static void checkForUpdate(UpdateRequest req, final UpdateCallback callback) {
		CompactMap<String, String> formData = new CompactMap<String, String>();
		
		formData.put("bundleId", req.getBundleId());
		formData.put("appId", req.getAppId());
		formData.put("platform", req.getPlatform());
		formData.put("type", req.getType());
		// The request's version is read through getVersion2 and sent under the form key "version".
		formData.put("version", req.getVersion2());
		formData.put("osVersion", req.getOsVersion());
		
		okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
		requestBuilder.url(String.format("%s/update/check", req.baseUrl));
		requestBuilder.header(
				"User-Agent",
				"Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36");
        requestBuilder.header("Accept-Encoding", "UTF-8");
		okhttp3.FormBody.Builder formBody = new okhttp3.FormBody.Builder();
		for (String key : formData.keySet()) {
			// Unset fields are left out of the form rather than sent as empty values.
			if (formData.get(key) != null) {
				formBody.add(key, formData.get(key));
			}
		}
		requestBuilder.post(formBody.build());

		okhttp3.Call call = httpClient.newCall(requestBuilder.build());
		
		// OkHttp runs these callbacks on its own background thread, which is why every outcome is
		// posted to the main looper.
		call.enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(okhttp3.Call call, IOException ex) {
				ex.printStackTrace();
				new Handler(Looper.getMainLooper())
				.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onNoUpdate();
						}
					}
				});
			}
			
			@Override
			public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
				final okhttp3.ResponseBody responseBody = response.body();
				JsonNode data;
				
				try {
					// an error status or a body that is not JSON counts as no update
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					// string() reads the whole body into memory and closes it, so the body can be
					// consumed only once.
					data = ParserHelper.getObjectMapper()
							.readValue(
									responseBody.string(),
									JsonNode.class);
				} catch(Exception e) {
					new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							if(callback != null) {
								callback.onNoUpdate();
							}
						}
					});
					return;
				}
				
				if (data != null && data.has("results")) {
					data = data.get("results");
					UpdateCheckResponse parsed = null;
					try {
						// The "results" subtree is turned back into JSON text and parsed again.
						// Its keys url, version, minOsVersion and isMandatory fill the matching
						// setters.
						parsed = (UpdateCheckResponse) ParserHelper
							.getObjectMapper()
							.readValue(
									data.toString(),
									new TypeReference<UpdateCheckResponse>() {
									});
					} catch (IOException e) {
						// unreadable results count as no update
					}
					// A final copy is needed for the anonymous Runnable to capture the result.
					final UpdateCheckResponse result = parsed;
					new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							if(callback != null && result != null) {
								callback.onUpdateFound(result);
							} else if(callback != null) {
								callback.onNoUpdate();
							}
						}
					});
					
				} else {
					new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							if(callback != null) {
								callback.onNoUpdate();
							}
						}
					});
				}
			}
		});
	}

	public static class UpdateCheckResponse implements Serializable {
		private String minOsVersion;
		private String url;
		private String version;
		private boolean isMandatory;

		public String getMinOsVersion() {
			return this.minOsVersion;
		}

		public String getUrl() {
			return this.url;
		}
		
		public String getVersion() {
			return this.version;
		}

		/**
		 * Without this name Jackson would derive the property "mandatory" from isMandatory() and
		 * setMandatory. The JSON key "isMandatory" would then not bind and the flag would stay
		 * false.
		 */
		@JsonProperty("isMandatory")
		public boolean isMandatory() {
			return this.isMandatory;
		}

		public void setMandatory(boolean isMandatory) {
			this.isMandatory = isMandatory;
		}

		public void setMinOsVersion(String minOsVersion) {
			this.minOsVersion = minOsVersion;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	/**
	 * Plain holder for the form fields. The version is reached only through getVersion2 and
	 * setVersion2. baseUrl has a setter but no getter and is read directly by checkForUpdate, so
	 * it must be set before calling it.
	 */
	public static class UpdateRequest {

		private String appId;
		private String bundleId;
		private String osVersion;
		private String platform;
		private String type;
		private String version;

		public String getAppId() {
			return this.appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public String getBundleId() {
			return this.bundleId;
		}

		public void setBundleId(String bundleId) {
			this.bundleId = bundleId;
		}

		public String getOsVersion() {
			return this.osVersion;
		}

		public void setOsVersion(String osVersion) {
			this.osVersion = osVersion;
		}

		public String getPlatform() {
			return this.platform;
		}

		public void setPlatform(String platform) {
			this.platform = platform;
		}

		public String getType() {
			return this.type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getVersion2() {
			return this.version;
		}

		public void setBaseUrl(String val) {
			this.baseUrl = val;
		}

		public void setVersion2(String val) {
			this.version = val;
		}

		private String baseUrl;
	}

	/**
	 * Both methods are always invoked on the main thread.
	 */
	public interface UpdateCallback {
		void onNoUpdate();
		void onUpdateFound(UpdateCheckResponse val);
	}
}
