/*
 * Control-plane calls for agent runtimes under the "agent-runtimes" path, each a single request
 * through ControlApi.call. Create, get and list accept a per-call config that overrides the
 * construction config, while update and delete always use the construction config. A 404 or 409
 * arrives as a resource error labelled "AgentRuntime".
 */
package com.alibaba.agentrun.manager.api.agentruntime;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntime;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeCreateInput;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeListInput;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeUpdateInput;
import com.alibaba.agentrun.manager.api.ControlApi;

import java.util.Arrays;
import java.util.List;

/**
 * Agent 运行时控制面 API。
 */
public class AgentRuntimeControlApi extends ControlApi {
    private static final String RESOURCE_TYPE = "AgentRuntime";
    private static final String PATH = "agent-runtimes";

    public AgentRuntimeControlApi(AgentRunConfig config) {
        super(config);
    }

    public AgentRuntime createAgentRuntime(AgentRuntimeCreateInput input) throws ClientError {
        // A null per-call config makes call fall back to the construction config.
        return createAgentRuntime(input, null);
    }

    public AgentRuntime createAgentRuntime(AgentRuntimeCreateInput input, AgentRunConfig config) throws ClientError {
        // No id exists before creation, so the name labels errors: a 409 reads "AgentRuntime
        // already exists: <name>".
        return call(config, "POST", RESOURCE_TYPE, input.getAgentRuntimeName(), input, null, AgentRuntime.class, PATH);
    }

    public AgentRuntime getAgentRuntime(String agentRuntimeId) throws ClientError {
        return getAgentRuntime(agentRuntimeId, null);
    }

    public AgentRuntime getAgentRuntime(String agentRuntimeId, AgentRunConfig config) throws ClientError {
        // The id becomes the last path segment, giving agent-runtimes/<id>.
        return call(config, "GET", RESOURCE_TYPE, agentRuntimeId, null, null, AgentRuntime.class, PATH, agentRuntimeId);
    }

    public List<AgentRuntime> listAgentRuntimes(AgentRuntimeListInput input, AgentRunConfig config) throws ClientError {
        // A null input sends no query, so every runtime is listed; a name sends
        // ?agentRuntimeName=<name>.
        return Arrays.asList(call(config, "GET", RESOURCE_TYPE, null, null, input, AgentRuntime[].class, PATH));
    }

    public AgentRuntime updateAgentRuntime(String agentRuntimeId, AgentRuntimeUpdateInput input) throws ClientError {
        // The null first argument ties this call to the construction config.
        return call(null, "PUT", RESOURCE_TYPE, agentRuntimeId, input, null, AgentRuntime.class, PATH, agentRuntimeId);
    }

    public void deleteAgentRuntime(String agentRuntimeId) throws ClientError {
        // A null response type means the reply body is not parsed.
        call(null, "DELETE", RESOURCE_TYPE, agentRuntimeId, null, null, null, PATH, agentRuntimeId);
    }
}
