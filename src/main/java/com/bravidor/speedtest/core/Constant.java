/*
 * Shared constants for the speed test: network type codes, carrier codes, test server addresses,
 * speed unit labels and small index values.
 */
package com.bravidor.speedtest.core;

/**
 * 测试速率用到的相关常量和类型常量
 */
public class Constant {
	/**
	 * Network types stored in ResourceProduct and compared by the sampler and DownloadTask; NO_NET
	 * is 0.
	 */
	public static final int NET_MOBILE = 0x01;
	public static final int NET_WIFI = 2;
	public static final int NO_NET = 0x00;
	// 表示当前的网络运营商的类型
	/**
	 * 表示移动通信的类型
	 */
	public static final int CHINA_MOBILE_TYPE = 1;
	/**
	 * 表示联通通信的类型
	 */
	public static final int CHINA_UNICOM_TYPE = 16;
	/**
	 * 表示电信通信的类型
	 */
	public static final int CHINA_TELECOM_TYPE = 256;
	/**
	 * 表示其他通信的类型
	 */
	public static final int OTHER_TYPE = 0;
	
	public static final String UNIT_PING = "ms";


	public static final int UPLOAD_PORT = 60080;
	public final static String UPLOAD_SERVER = "203.0.113.10";

	// 用于ping的服务器
	public final static String PING_SERVER = "ping.example";

	/**
	 * Every DownloadTask fetches this one file, so all parallel connections download the same
	 * resource.
	 */
	public final static String DOWNLOAD_SERVER = "http://dl.example/speedtest20M.zip";

	public static final String KBS = "Kb/s";

	public static final String MBS = "Mb/s";

	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int A = 0;
	public static final int B = 1;
	public static final int C = 2;
	public static final int D = 3;
	public static final int E = 4;
	/**
	 * OTHER and E share the value 4.
	 */
	public static final int OTHER = 4;

	/**
	 * 上次提示升级的时间的key值
	 */
	public static final String LAST_SHOW_UPGRADE_TIP_TIME = "last_show_upgrade_tip_time";
}
