/*
 * Unchecked exception that carries an integer error code alongside an optional message. The code
 * stays 0 when a constructor without one is used.
 */
package com.bravidor.speedtest.exception;

public class BaseException extends RuntimeException {
    
	private static final long serialVersionUID = -3411782118562847504L;
	protected int errorCode;

    public BaseException() {
        super();
    }

    public BaseException(int errorCode) {
        this();
        this.errorCode = errorCode;
    }

    public BaseException(int errorCode, String errorMessage) {
        // The message constructor has to run first, because a this() call must come before the
        // code is assigned.
        this(errorMessage);
        this.errorCode = errorCode;
    }

    public BaseException(String errorMessage) {
        super(errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
