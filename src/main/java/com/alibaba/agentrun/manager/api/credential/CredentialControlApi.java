/*
 * Control-plane calls for credentials under the "credentials" path, addressed by credential name
 * and not by id. Every method takes a per-call config, and a null one falls back to the
 * construction config. Each method is one request through ControlApi.call, so a 404 or 409
 * surfaces as a resource error labelled "Credential".
 */
package com.alibaba.agentrun.manager.api.credential;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.model.credential.Credential;
import com.alibaba.agentrun.core.model.credential.CredentialCreateInput;
import com.alibaba.agentrun.core.model.credential.CredentialListInput;
import com.alibaba.agentrun.core.model.credential.CredentialUpdateInput;
import com.alibaba.agentrun.manager.api.ControlApi;

import java.util.Arrays;
import java.util.List;

/**
 * 凭证控制面 API；凭证以名称为键。
 */
public class CredentialControlApi extends ControlApi {
    private static final String RESOURCE_TYPE = "Credential";
    private static final String PATH = "credentials";

    public CredentialControlApi(AgentRunConfig config) {
        super(config);
    }

    public Credential createCredential(CredentialCreateInput input, AgentRunConfig config) throws ClientError {
        // The new credential's name labels errors, so a second create with the same name gives
        // "Credential already exists: <name>".
        return call(config, "POST", RESOURCE_TYPE, input.getCredentialName(), input, null, Credential.class, PATH);
    }

    public Credential getCredential(String credentialName, AgentRunConfig config) throws ClientError {
        return call(config, "GET", RESOURCE_TYPE, credentialName, null, null, Credential.class, PATH, credentialName);
    }

    public List<Credential> listCredentials(CredentialListInput input, AgentRunConfig config) throws ClientError {
        // Paging fields set in input become query parameters; a null input requests no particular
        // page.
        return Arrays.asList(call(config, "GET", RESOURCE_TYPE, null, null, input, Credential[].class, PATH));
    }

    public Credential updateCredential(String credentialName, CredentialUpdateInput input, AgentRunConfig config)
            throws ClientError {
        // The name in the path selects the credential; only the non-null fields of input are sent.
        return call(config, "PUT", RESOURCE_TYPE, credentialName, input, null, Credential.class, PATH, credentialName);
    }

    public void deleteCredential(String credentialName, AgentRunConfig config) throws ClientError {
        // The response body is ignored; a credential that does not exist gives
        // ResourceNotExistError.
        call(config, "DELETE", RESOURCE_TYPE, credentialName, null, null, null, PATH, credentialName);
    }
}
