/*
 * Sandbox template as parsed from control-plane JSON, with readiness and final-status checks on
 * its status.
 */
package com.alibaba.agentrun.core.model.sandbox;

import com.alibaba.agentrun.core.model.Status;

import lombok.Data;

/**
 * 沙箱模板。
 */
@Data
public class Template {
    private String templateName;
    private TemplateType templateType;
    private Status status;

    public boolean isReady() {
        return status == Status.READY;
    }

    /**
     * True for READY, FAILED or DELETED; CREATING, DELETING and null give false.
     */
    public boolean isInFinalStatus() {
        return Status.isFinalStatus(status);
    }
}
