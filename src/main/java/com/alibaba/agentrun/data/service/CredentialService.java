package com.alibaba.agentrun.data.service;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.model.credential.Credential;
import com.alibaba.agentrun.core.model.credential.CredentialCreateInput;
import com.alibaba.agentrun.core.model.credential.CredentialListInput;
import com.alibaba.agentrun.core.model.credential.CredentialUpdateInput;
import com.alibaba.agentrun.manager.api.credential.CredentialControlApi;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credential Service - High-level convenience API for Credential management.
 *
 * <p>Provides static factory methods for creating and retrieving Credential instances, as well as
 * instance methods for managing the current Credential.
 *
 * <p><b>Usage:</b>
 *
 * <pre>{@code
 * // Create new credential
 * CredentialService cred = CredentialService.create(input);
 *
 * // Get existing credential
 * CredentialService cred = CredentialService.get("my-credential");
 *
 * // List credentials
 * List<Credential> list = CredentialService.list();
 *
 * // Instance operations
 * cred.refresh();
 * cred.update(updateInput);
 * cred.delete();
 * }</pre>
 */
public class CredentialService {

    private static final Logger log = LoggerFactory.getLogger(CredentialService.class);

    private final CredentialControlApi controlApi;
    private final AgentRunConfig config;
    /**
     * Mutable because refresh() and update() replace it. It may be null, and every instance method
     * guards against that.
     */
    private Credential credential;

    /**
     * Create a new CredentialService with config and credential.
     *
     * @param config Configuration, null will use default config
     * @param credential Existing credential
     */
    public CredentialService(AgentRunConfig config, Credential credential) {
        // A null config falls back to environment settings. The resolved config is also passed on
        // each control API call.
        this.config = config != null ? config : AgentRunConfig.fromEnvironment();
        this.controlApi = new CredentialControlApi(this.config);
        this.credential = credential;
    }

    // ==================== Static Factory Methods ====================

    /**
     * Create a new credential.
     *
     * @param input Credential configuration
     * @return CredentialService instance with the created credential
     * @throws Exception if creation fails
     */
    public static CredentialService create(CredentialCreateInput input) throws Exception {
        return create(input, null);
    }

    /**
     * Create a new credential with explicit config.
     *
     * @param input Credential configuration
     * @param config Configuration, null will use default config
     * @return CredentialService instance with the created credential
     * @throws Exception if creation fails
     */
    public static CredentialService create(CredentialCreateInput input, AgentRunConfig config)
            throws Exception {
        AgentRunConfig effectiveConfig = config != null ? config : AgentRunConfig.fromEnvironment();
        CredentialControlApi api = new CredentialControlApi(effectiveConfig);

        Credential credential = api.createCredential(input, effectiveConfig);
        log.info(
                "Created Credential: {} (ID: {})",
                credential.getCredentialName(),
                credential.getCredentialId());

        return new CredentialService(effectiveConfig, credential);
    }

    /**
     * Get an existing credential by name.
     *
     * @param credentialName Credential name
     * @return CredentialService instance with the retrieved credential
     * @throws Exception if get fails
     */
    public static CredentialService get(String credentialName) throws Exception {
        return get(credentialName, null);
    }

    /**
     * Get an existing credential by name with explicit config.
     *
     * @param credentialName Credential name
     * @param config Configuration, null will use default config
     * @return CredentialService instance with the retrieved credential
     * @throws Exception if get fails
     */
    public static CredentialService get(String credentialName, AgentRunConfig config)
            throws Exception {
        AgentRunConfig effectiveConfig = config != null ? config : AgentRunConfig.fromEnvironment();
        CredentialControlApi api = new CredentialControlApi(effectiveConfig);

        // Lookup is by name, not by ID. The returned credential supplies the ID afterwards.
        Credential credential = api.getCredential(credentialName, effectiveConfig);
        log.info(
                "Retrieved Credential: {} (ID: {})",
                credential.getCredentialName(),
                credential.getCredentialId());

        return new CredentialService(effectiveConfig, credential);
    }

    // ==================== List Methods ====================

    /**
     * List all credentials.
     *
     * @return List of credentials
     * @throws Exception if list fails
     */
    public static List<Credential> list() throws Exception {
        // The no-argument form fetches only page 1 with a page size of 50. Credentials beyond the
        // first 50 are not returned.
        return list(CredentialListInput.builder().pageNumber(1).pageSize(50).build(), null);
    }

    /**
     * List credentials with filter parameters.
     *
     * @param input List filter parameters
     * @return List of credentials
     * @throws Exception if list fails
     */
    public static List<Credential> list(CredentialListInput input) throws Exception {
        return list(input, null);
    }

    /**
     * List credentials with filter parameters and explicit config.
     *
     * @param input List filter parameters
     * @param config Configuration, null will use default config
     * @return List of credentials
     * @throws Exception if list fails
     */
    public static List<Credential> list(CredentialListInput input, AgentRunConfig config)
            throws Exception {
        AgentRunConfig effectiveConfig = config != null ? config : AgentRunConfig.fromEnvironment();
        CredentialControlApi api = new CredentialControlApi(effectiveConfig);

        // The input is passed through as given. Null is not replaced by a default here.
        return api.listCredentials(input, effectiveConfig);
    }

    // ==================== Instance Getters ====================

    /**
     * Get the underlying Credential object.
     *
     * @return Credential object
     */
    public Credential getCredential() {
        return credential;
    }

    /**
     * Get the credential name.
     *
     * @return Credential name, null if no credential name available
     */
    public String getCredentialName() {
        // Null-safe: returns null when no credential is held.
        return credential != null ? credential.getCredentialName() : null;
    }

    /**
     * Get the credential ID.
     *
     * @return Credential ID, null if no credential ID available
     */
    public String getCredentialId() {
        return credential != null ? credential.getCredentialId() : null;
    }

    // ==================== Instance Methods ====================

    /**
     * Refresh the current credential data from the API.
     *
     * @throws Exception if refresh fails
     */
    public void refresh() throws Exception {
        // The name is the key for refresh, update and delete. The ID is never used for these
        // calls.
        if (credential == null || credential.getCredentialName() == null) {
            throw new IllegalStateException("Cannot refresh: no credential name available");
        }

        // The fetched credential replaces the cached one.
        this.credential = controlApi.getCredential(credential.getCredentialName(), config);
        log.debug("Refreshed Credential: {}", credential.getCredentialName());
    }

    /**
     * Update the current credential.
     *
     * @param input Credential update parameters
     * @throws Exception if update fails
     */
    public void update(CredentialUpdateInput input) throws Exception {
        if (credential == null || credential.getCredentialName() == null) {
            throw new IllegalStateException("Cannot update: no credential name available");
        }

        // The credential returned by the API replaces the cached one, and the log uses that
        // returned name.
        this.credential = controlApi.updateCredential(credential.getCredentialName(), input, config);
        log.info("Updated Credential: {}", credential.getCredentialName());
    }

    /**
     * Delete the current credential.
     *
     * @throws Exception if deletion fails
     */
    public void delete() throws Exception {
        if (credential == null || credential.getCredentialName() == null) {
            throw new IllegalStateException("Cannot delete: no credential name available");
        }

        // The cached credential stays in place after deletion. Calling refresh() afterwards
        // fetches by the same name again.
        controlApi.deleteCredential(credential.getCredentialName(), config);
        log.info("Deleted Credential: {}", credential.getCredentialName());
    }
}
