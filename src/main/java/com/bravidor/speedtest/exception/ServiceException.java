/*
 * Service-level exception that sets the inherited error code directly and exposes the message
 * through getMessString.
 */
package com.bravidor.speedtest.exception;

/***
 * 一个exception object
 */
public class ServiceException extends BaseException {
	
	private static final long serialVersionUID = -3554999766380702360L;

	public ServiceException() {
		super();
	}

	public ServiceException(int errorCode, String errorMessage) {
		super(errorMessage);
		this.errorCode = errorCode;
	}

	/**
	 * This implicitly calls the no-argument parent constructor, so the message is null.
	 */
	public ServiceException(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessString() {
		return super.getMessage();
	}
}
