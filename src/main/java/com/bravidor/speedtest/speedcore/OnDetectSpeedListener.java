package com.bravidor.speedtest.speedcore;

import com.bravidor.speedtest.exception.ServiceException;

/**
 * 测速监听器，用户可以自定义监听器的回调函数定义在执行测速时用户想要执行的回调函数
 * 
 */
public interface OnDetectSpeedListener {

	/**
	 * 开始测试 
	 */
    void onStart();

	/**
	 * 连接成功 ，这个函数必须执行，否则证明连接服务器失败
	 */
    void onConnected();

	/**
	 * 测速过程中的回调函数，包含实时的速度
	 */
    void onProgress(float percent, float speed);

	/**
	 * 测速成功的回调函数，会在测速结束执行
	 */
    void onFinished(float speed);

	/**
	 * 测速发生异常时调用该函数
	 * 
	 * @param exception
	 */
    void onError(ServiceException exception);
	

	/**
	 * 测速设置为取消时调用该函数
	 */
    void onCancelled();
}
