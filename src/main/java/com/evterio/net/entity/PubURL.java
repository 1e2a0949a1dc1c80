/*
 * Carries what one network request needs: a url, a request type that starts as POST, the maps
 * postData and herderData, and bodyStr. The getters return the stored maps themselves, so a
 * caller's changes show through.
 */
package com.evterio.net.entity;

import java.util.Map;

/**
 * 一次网络请求的参数
 */
public class PubURL {

	private String url;

	// 请求方式，未设置时为 POST
	private String requestType = "POST";

	private Map<String, String> postData;

	private Map<String, String> herderData;

	private String bodyStr;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestType() {
		return requestType;
	}

	public Map<String, String> getPostData() {
		return postData;
	}

	public void setPostData(Map<String, String> postData) {
		this.postData = postData;
	}

	public Map<String, String> getHerderData() {
		return herderData;
	}

	public String getBodyStr() {
		return bodyStr;
	}
}
