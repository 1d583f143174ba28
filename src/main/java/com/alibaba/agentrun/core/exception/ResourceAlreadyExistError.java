/*
 * Conflict error whose code is always 409; the message reads, for example, "Template already
 * exists: t1".
 */
package com.alibaba.agentrun.core.exception;

/**
 * 资源已存在（HTTP 409）。
 */
public class ResourceAlreadyExistError extends ClientError {
    public ResourceAlreadyExistError(String resourceType, String resourceId) {
        super(409, resourceType + " already exists: " + resourceId);
    }
}
