package com.tencent.open;

/**
 * Stand-in for the Tencent QQ open SDK's HTTP status failure (com.tencent.open.HttpStatusException).
 */
public class HttpStatusException extends Exception {
}
