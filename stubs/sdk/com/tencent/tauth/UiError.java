package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ open SDK's error report (com.tencent.tauth.UiError).
 */
public class UiError {

	public int errorCode;

	public String errorMessage;

	public String errorDetail;
}
