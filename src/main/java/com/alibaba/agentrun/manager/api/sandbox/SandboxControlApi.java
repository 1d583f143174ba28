/*
 * Control-plane calls for templates, sandboxes and a sandbox's data-plane access token, all
 * through ControlApi.call with the construction config. Templates are addressed by name under
 * "templates" and sandboxes by id under "sandboxes". A sandbox is created by naming its template,
 * and its token is then fetched with its id.
 */
package com.alibaba.agentrun.manager.api.sandbox;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.model.sandbox.Sandbox;
import com.alibaba.agentrun.core.model.sandbox.SandboxInput;
import com.alibaba.agentrun.core.model.sandbox.Template;
import com.alibaba.agentrun.core.model.sandbox.TemplateInput;
import com.alibaba.agentrun.manager.api.ControlApi;

import java.util.Map;

/**
 * 沙箱控制面 API：模板、沙箱及沙箱的数据面 Access Token。
 */
public class SandboxControlApi extends ControlApi {

    public SandboxControlApi(AgentRunConfig config) {
        super(config);
    }

    public Template createTemplate(TemplateInput input) throws ClientError {
        // The template name labels errors, so a taken name gives "Template already exists:
        // <name>".
        return call(null, "POST", "Template", input.getTemplateName(), input, null, Template.class, "templates");
    }

    public Template getTemplate(String templateName) throws ClientError {
        return call(null, "GET", "Template", templateName, null, null, Template.class, "templates", templateName);
    }

    public void deleteTemplate(String templateName) throws ClientError {
        call(null, "DELETE", "Template", templateName, null, null, null, "templates", templateName);
    }

    /**
     * @throws ClientError ResourceNotExistError when the template does not exist
     */
    public Sandbox createSandbox(SandboxInput input) throws ClientError {
        // Errors are labelled with the template and its name, so a 404 reads "Template does not
        // exist: <name>".
        return call(null, "POST", "Template", input.getTemplateName(), input, null, Sandbox.class, "sandboxes");
    }

    public Sandbox getSandbox(String sandboxId) throws ClientError {
        return call(null, "GET", "Sandbox", sandboxId, null, null, Sandbox.class, "sandboxes", sandboxId);
    }

    public void deleteSandbox(String sandboxId) throws ClientError {
        call(null, "DELETE", "Sandbox", sandboxId, null, null, null, "sandboxes", sandboxId);
    }

    /**
     * @return the sandbox's data-plane access token
     */
    public String getAccessToken(String sandboxId) throws ClientError {
        // The reply is parsed as a generic map, and its "accessToken" entry is the token; the path
        // is sandboxes/<id>/accessToken.
        Map<?, ?> response = call(null, "GET", "Sandbox", sandboxId, null, null, Map.class,
                "sandboxes", sandboxId, "accessToken");
        return (String) response.get("accessToken");
    }
}
