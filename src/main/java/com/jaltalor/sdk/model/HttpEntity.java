package com.jaltalor.sdk.model;

/**
 * 网络请求结果：状态码和返回内容
 */
public class HttpEntity {
	private int statusCode;
	private String content;

	public HttpEntity(int statusCode, String content) {
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}

}
