/*
 * Integer error codes grouped by their high bits: bits 9 and 8 set mark interface failures, and
 * bit 10 marks bad parameters.
 */
package com.bravidor.speedtest.exception;

public interface ErrorCode {
	/**
	 * 错误消息定义
	 */
	/** 接口定义 */
	public static final int IOEXCEPTION = (1 << 9) | (1 << 8);
	/**
	 * For example, 512 | 256 | 2 gives 770, and IOEXCEPTION alone is 768. ILLEGAL_NUMBER is 1024.
	 */
	public static final int UNKNOWNHOSTEXCEPTION = (1 << 9) | (1 << 8) | 2;
	public static final int INTERRUPTEDEXCEPTION = (1 << 9) | (1 << 8) | 3;
	public static final int FAILCONNECTERROR = (1 << 9) | (1 << 8) | 4;
	public static final int LATENCY_FAILED= (1 << 9) | (1 << 8) | 5;
	/** 参数定义 */
	public static final int ILLEGAL_NUMBER = 1 << 10;
	public static final int ILLEGAL_UNIT = (1 << 10) | 2;
}
