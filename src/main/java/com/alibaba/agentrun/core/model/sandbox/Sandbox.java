/*
 * Sandbox as parsed from control-plane JSON; isReady is true only for READY, so a null status
 * gives false.
 */
package com.alibaba.agentrun.core.model.sandbox;

import com.alibaba.agentrun.core.model.Status;

import lombok.Data;

/**
 * 沙箱。
 */
@Data
public class Sandbox {
    private String sandboxId;
    private String templateName;
    private Status status;

    public boolean isReady() {
        return status == Status.READY;
    }
}
