package com.alibaba.agentrun.core.model;

/**
 * 资源状态。
 */
public enum Status {
    CREATING,
    READY,
    FAILED,
    DELETING,
    DELETED;

    /**
     * @return true when the status no longer changes by itself
     */
    public static boolean isFinalStatus(Status status) {
        return status == READY || status == FAILED || status == DELETED;
    }
}
