package com.alibaba.agentrun.core.config;

import java.util.Collections;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * 客户端配置
 * <p>控制面与数据面的地址、数据面 Access Token、超时和附加请求头。
 */
@Getter
@Builder
public class AgentRunConfig {
    /** Connect and write timeout, in seconds, when none is set. */
    public static final int DEFAULT_TIMEOUT_SECONDS = 60;
    /** Read timeout, in milliseconds, when none is set. */
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 60_000;

    /** Base URL of the control plane (templates, sandboxes, agent runtimes, credentials). */
    private final String controlEndpoint;
    /** Base URL of the data plane; the control endpoint when unset. */
    private final String dataEndpoint;
    /** Data-plane access token; when unset, each sandbox's own token is fetched. */
    private final String token;
    /** Connect and write timeout in seconds. */
    private final Integer timeout;
    /** Read timeout in milliseconds. */
    private final Integer readTimeout;
    /** Headers sent with every request. */
    private final Map<String, String> headers;

    /**
     * 从环境变量读取配置：AGENTRUN_CONTROL_ENDPOINT、AGENTRUN_DATA_ENDPOINT、AGENTRUN_ACCESS_TOKEN
     *
     * @return 配置
     */
    public static AgentRunConfig fromEnvironment() {
        return builder()
                .controlEndpoint(System.getenv("AGENTRUN_CONTROL_ENDPOINT"))
                .dataEndpoint(System.getenv("AGENTRUN_DATA_ENDPOINT"))
                .token(System.getenv("AGENTRUN_ACCESS_TOKEN"))
                .build();
    }

    public int getTimeoutOrDefault() {
        return timeout != null ? timeout : DEFAULT_TIMEOUT_SECONDS;
    }

    public int getReadTimeoutOrDefault() {
        return readTimeout != null ? readTimeout : DEFAULT_READ_TIMEOUT_MILLIS;
    }

    public Map<String, String> getHeadersOrDefault() {
        return headers != null ? headers : Collections.emptyMap();
    }

    /**
     * @return 控制面地址
     * @throws IllegalStateException 未设置控制面地址时
     */
    public String getControlEndpointOrDefault() {
        if (controlEndpoint == null || controlEndpoint.isEmpty()) {
            throw new IllegalStateException("No control endpoint: set AGENTRUN_CONTROL_ENDPOINT");
        }
        return controlEndpoint;
    }

    /**
     * @return 数据面地址，未设置时为控制面地址
     */
    public String getDataEndpointOrDefault() {
        return (dataEndpoint != null && !dataEndpoint.isEmpty()) ? dataEndpoint : getControlEndpointOrDefault();
    }
}
