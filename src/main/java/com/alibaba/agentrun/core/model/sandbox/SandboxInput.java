/*
 * Create request for a sandbox, naming the template to build it from.
 */
package com.alibaba.agentrun.core.model.sandbox;

import lombok.Builder;
import lombok.Getter;

/**
 * 创建沙箱的参数。
 */
@Getter
@Builder
public class SandboxInput {
    private final String templateName;
}
