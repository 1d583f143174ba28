/*
 * Checked exception for a failed request that carries a numeric code: the HTTP status, or 0 when
 * no response was received.
 */
package com.alibaba.agentrun.core.exception;

/**
 * 客户端错误：请求失败时抛出，code 为 HTTP 状态码（传输错误为 0）。
 */
public class ClientError extends Exception {
    private final int code;

    public ClientError(int code, String message) {
        super(message);
        this.code = code;
    }

    public ClientError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
