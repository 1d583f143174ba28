/*
 * Not-found error whose code is always 404; the message reads, for example, "Sandbox does not
 * exist: s1".
 */
package com.alibaba.agentrun.core.exception;

/**
 * 资源不存在（HTTP 404）。
 */
public class ResourceNotExistError extends ClientError {
    public ResourceNotExistError(String resourceType, String resourceId) {
        super(404, resourceType + " does not exist: " + resourceId);
    }
}
