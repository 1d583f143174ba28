/*
 * Outcome of running code in a sandbox: captured output streams, exit code, and the unparsed
 * response map.
 */
package com.alibaba.agentrun.core.model.sandbox;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * 代码执行结果。
 */
@Data
@Builder
public class ExecutionResult {
    private String stdout;
    private String stderr;
    private Integer exitCode;
    /** The raw response. */
    private Map<String, Object> result;
}
