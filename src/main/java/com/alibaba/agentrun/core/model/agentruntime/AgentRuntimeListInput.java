/*
 * Filter for listing agent runtimes; each non-null field is sent as a query parameter.
 */
package com.alibaba.agentrun.core.model.agentruntime;

import lombok.Builder;
import lombok.Getter;

/**
 * 列出 Agent 运行时的过滤条件；未设置的字段不过滤。
 */
@Getter
@Builder
public class AgentRuntimeListInput {
    private final String agentRuntimeName;
}
