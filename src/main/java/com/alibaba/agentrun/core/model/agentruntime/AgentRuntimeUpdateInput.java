/*
 * Body of the PUT that updates an agent runtime; a null description is omitted.
 */
package com.alibaba.agentrun.core.model.agentruntime;

import lombok.Builder;
import lombok.Getter;

/**
 * 更新 Agent 运行时的参数。
 */
@Getter
@Builder
public class AgentRuntimeUpdateInput {
    private final String description;
}
