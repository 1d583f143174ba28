/*
 * Agent runtime as parsed from control-plane JSON, with status checks built on the shared Status
 * enum.
 */
package com.alibaba.agentrun.core.model.agentruntime;

import com.alibaba.agentrun.core.model.Status;

import lombok.Data;

/**
 * Agent 运行时。
 */
@Data
public class AgentRuntime {
    private String agentRuntimeId;
    private String agentRuntimeName;
    private String description;
    private Status status;
    private String statusReason;

    public boolean isReady() {
        return status == Status.READY;
    }

    public boolean isFailed() {
        return status == Status.FAILED;
    }

    /**
     * Final means READY, FAILED or DELETED, so CREATING, DELETING and a null status all return
     * false.
     */
    public boolean isInFinalStatus() {
        return Status.isFinalStatus(status);
    }
}
