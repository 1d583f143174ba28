/*
 * Immutable create request for an agent runtime; its name also labels 404 and 409 errors.
 */
package com.alibaba.agentrun.core.model.agentruntime;

import lombok.Builder;
import lombok.Getter;

/**
 * 创建 Agent 运行时的参数。
 */
@Getter
@Builder
public class AgentRuntimeCreateInput {
    private final String agentRuntimeName;
    private final String description;
}
