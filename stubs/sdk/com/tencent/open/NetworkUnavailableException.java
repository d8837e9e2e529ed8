package com.tencent.open;

/**
 * Stand-in for the Tencent QQ open SDK's no-network failure
 * (com.tencent.open.NetworkUnavailableException).
 */
public class NetworkUnavailableException extends Exception {
}
