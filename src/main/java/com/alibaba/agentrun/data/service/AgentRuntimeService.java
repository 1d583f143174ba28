package com.alibaba.agentrun.data.service;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ResourceAlreadyExistError;
import com.alibaba.agentrun.core.exception.ResourceNotExistError;
import com.alibaba.agentrun.core.model.Status;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntime;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeCreateInput;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeListInput;
import com.alibaba.agentrun.core.model.agentruntime.AgentRuntimeUpdateInput;
import com.alibaba.agentrun.manager.api.agentruntime.AgentRuntimeControlApi;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AgentRuntime Service - High-level convenience API for Agent Runtime management.
 *
 * <p>This class provides a clean, user-friendly interface for managing Agent Runtimes. It handles
 * API calls and provides convenient methods for common operations.
 *
 * <p><b>Key principle:</b> This service does NOT encrypt data. All passed values are sent as-is to
 * the API.
 *
 * <p><b>Usage:</b>
 *
 * <pre>{@code
 * // Create Agent Runtime with auto cleanup (try-with-resources)
 * try (AgentRuntimeService runtime = AgentRuntimeService.create(input)) {
 *     runtime.waitUntilReadyOrFailed();
 *     AgentRuntime result = runtime.getAgentRuntime();
 * } // Agent Runtime is automatically deleted here
 *
 * // Fetch existing Agent Runtime
 * AgentRuntime runtime = AgentRuntimeService.get("runtime-id");
 * }</pre>
 */
public class AgentRuntimeService implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(AgentRuntimeService.class);

    private final AgentRunConfig config;
    private final AgentRuntimeControlApi controlApi;

    /**
     * Mutable because refresh() and update() replace it. Getters, refresh, delete and toString
     * read it without a null check, so it must be non-null from construction on.
     */
    private AgentRuntime agentRuntime;
    /**
     * Only a runtime this service created should set this. close() then deletes it.
     */
    private final boolean autoCleanup;

    /**
     * Create a new AgentRuntimeService with an existing Agent Runtime.
     *
     * @param config Configuration
     * @param agentRuntime Existing Agent Runtime
     * @param autoCleanup Whether to auto-delete on close
     */
    public AgentRuntimeService(
            AgentRunConfig config, AgentRuntime agentRuntime, boolean autoCleanup) {
        this.config = config;
        // Unlike the static factories, this constructor uses config as given and does not fall
        // back to the environment.
        this.controlApi = new AgentRuntimeControlApi(config);
        this.agentRuntime = agentRuntime;
        this.autoCleanup = autoCleanup;
    }

    /**
     * Create a new Agent Runtime with auto cleanup.
     *
     * @param input Create input
     * @return AgentRuntimeService instance with auto cleanup
     * @throws Exception if creation fails
     */
    public static AgentRuntimeService create(AgentRuntimeCreateInput input) throws Exception {
        return create(input, null);
    }

    /**
     * Create a new Agent Runtime with custom configuration.
     *
     * @param input Create input
     * @param config Configuration (optional)
     * @return AgentRuntimeService instance with auto cleanup
     * @throws Exception if creation fails
     */
    public static AgentRuntimeService create(AgentRuntimeCreateInput input, AgentRunConfig config)
            throws Exception {
        // A null config falls back to environment settings. The same rule applies in every static
        // method that takes a config.
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        AgentRuntimeControlApi controlApi = new AgentRuntimeControlApi(cfg);

        // Creation runs before the wrapper exists. If it throws, there is no service to close and
        // nothing to clean up.
        AgentRuntime runtime = controlApi.createAgentRuntime(input);
        log.info(
                "Created Agent Runtime: {} (ID: {})",
                runtime.getAgentRuntimeName(),
                runtime.getAgentRuntimeId());

        // The runtime was created here, so autoCleanup is true and close() will delete it.
        return new AgentRuntimeService(cfg, runtime, true);
    }

    /**
     * Get existing or create new Agent Runtime.
     *
     * <p>If an Agent Runtime with the same name already exists, returns it. Otherwise creates a new
     * one.
     *
     * @param input Create input (used if creating new)
     * @return AgentRuntimeService instance (no auto cleanup for existing runtimes)
     * @throws Exception if operation fails
     */
    public static AgentRuntimeService getOrCreate(AgentRuntimeCreateInput input) throws Exception {
        return getOrCreate(input, null);
    }

    /**
     * Get existing or create new Agent Runtime with custom configuration.
     *
     * @param input Create input
     * @param config Configuration (optional)
     * @return AgentRuntimeService instance
     * @throws Exception if operation fails
     */
    public static AgentRuntimeService getOrCreate(AgentRuntimeCreateInput input, AgentRunConfig config)
            throws Exception {
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        AgentRuntimeControlApi controlApi = new AgentRuntimeControlApi(cfg);

        // Try to create first
        try {
            // Create is tried first. Only ResourceAlreadyExistError falls through to the lookup
            // below; any other failure propagates to the caller.
            AgentRuntime runtime = controlApi.createAgentRuntime(input, cfg);
            log.info("Created Agent Runtime: {} (ID: {})", runtime.getAgentRuntimeName(), runtime.getAgentRuntimeId());
            // A runtime created by this call is owned, so it is auto-deleted on close.
            return new AgentRuntimeService(cfg, runtime, true);
        } catch (ResourceAlreadyExistError e) {
            // Resource already exists, fetch it
            log.info("Agent Runtime already exists, fetching: {}", input.getAgentRuntimeName());
        }

        // List and find by name
        AgentRuntimeListInput listInput =
                AgentRuntimeListInput.builder().agentRuntimeName(input.getAgentRuntimeName()).build();
        // The list result is filtered again below for an exact, case-sensitive name match. The
        // first match wins.
        List<AgentRuntime> runtimes = controlApi.listAgentRuntimes(listInput, cfg);

        // If no exact match is returned, ResourceNotExistError is thrown, even though create has
        // just reported the name as taken.
        AgentRuntime existing =
                runtimes.stream()
                        .filter(r -> input.getAgentRuntimeName().equals(r.getAgentRuntimeName()))
                        .findFirst()
                        .orElseThrow(() -> new ResourceNotExistError("AgentRuntime", input.getAgentRuntimeName()));
        // A runtime that already existed is not owned, so autoCleanup is false and close() leaves
        // it running.
        return new AgentRuntimeService(cfg, existing, false);
    }

    // ========== Getters ==========

    /** Get Agent Runtime ID. */
    public String getAgentRuntimeId() {
        return agentRuntime.getAgentRuntimeId();
    }

    /** Get Agent Runtime name. */
    public String getAgentRuntimeName() {
        return agentRuntime.getAgentRuntimeName();
    }

    /** Get current status. */
    public Status getStatus() {
        return agentRuntime.getStatus();
    }

    /** Get the current agent runtime object. */
    public AgentRuntime getAgentRuntime() {
        return agentRuntime;
    }

    // ========== Refresh ==========

    /**
     * Refresh agent runtime information.
     *
     * @return The refreshed agent runtime
     * @throws Exception if refresh fails
     */
    public AgentRuntime refresh() throws Exception {
        // Replaces the cached object, so the getters reflect the most recent refresh or update.
        agentRuntime = controlApi.getAgentRuntime(agentRuntime.getAgentRuntimeId());
        return agentRuntime;
    }

    // ========== Update ==========

    /**
     * Update Agent Runtime.
     *
     * @param input Update input
     * @return Updated Agent Runtime
     * @throws Exception if update fails
     */
    public AgentRuntime update(AgentRuntimeUpdateInput input) throws Exception {
        agentRuntime = controlApi.updateAgentRuntime(agentRuntime.getAgentRuntimeId(), input);
        return agentRuntime;
    }

    // ========== Delete ==========

    /**
     * Delete this Agent Runtime.
     *
     * @throws Exception if deletion fails
     */
    public void delete() throws Exception {
        // Issues the delete and returns without waiting. The cached object keeps its last fetched
        // status.
        controlApi.deleteAgentRuntime(agentRuntime.getAgentRuntimeId());
        log.info("Deleted Agent Runtime: {}", agentRuntime.getAgentRuntimeId());
    }

    // ========== Wait Methods ==========

    /**
     * Wait until runtime is ready or in final status.
     *
     * <p>Polls the runtime status until it is ready, failed, or in another final status.
     *
     * @throws Exception if polling fails or times out
     */
    public void waitUntilReadyOrFailed() throws Exception {
        // Defaults are 120 attempts × 2000 ms, about 240 s of sleeping plus request time.
        waitUntilReadyOrFailed(120, 2000);
    }

    /**
     * Wait until runtime is ready or in final status.
     *
     * @param maxAttempts Maximum number of polling attempts
     * @param pollIntervalMs Polling interval in milliseconds
     * @throws Exception if polling fails or times out
     */
    public void waitUntilReadyOrFailed(int maxAttempts, int pollIntervalMs) throws Exception {
        // Each attempt refreshes before checking. With maxAttempts <= 0 no request is made and the
        // timeout is thrown at once.
        for (int i = 0; i < maxAttempts; i++) {
            refresh();
            log.debug("Agent Runtime {} status: {}", agentRuntime.getAgentRuntimeId(), agentRuntime.getStatus());

            // The order matters. Ready returns, failed throws, and any other final status returns
            // without being ready, so callers should check isReady() afterwards.
            if (agentRuntime.isReady()) {
                log.info("Agent Runtime {} is ready", agentRuntime.getAgentRuntimeId());
                return;
            }
            if (agentRuntime.isFailed()) {
                throw new RuntimeException("Agent Runtime failed with reason: " + agentRuntime.getStatusReason());
            }
            if (agentRuntime.isInFinalStatus()) {
                return;
            }

            // The sleep comes after the checks, so the last attempt still sleeps once before the
            // timeout is thrown.
            TimeUnit.MILLISECONDS.sleep(pollIntervalMs);
        }
        throw new RuntimeException(
                "Timeout waiting for Agent Runtime to be ready: " + agentRuntime.getAgentRuntimeId());
    }

    /**
     * Delete Agent Runtime and wait until deletion is finished.
     *
     * <p>Issues the delete command and polls until deletion completes.
     *
     * @throws Exception if deletion fails or times out
     */
    public void deleteAndWaitUntilFinished() throws Exception {
        // Defaults are 60 attempts × 2000 ms, about 120 s.
        deleteAndWaitUntilFinished(60, 2000);
    }

    /**
     * Delete Agent Runtime and wait until deletion is finished.
     *
     * @param maxAttempts Maximum number of polling attempts
     * @param pollIntervalMs Polling interval in milliseconds
     * @throws Exception if deletion fails or times out
     */
    public void deleteAndWaitUntilFinished(int maxAttempts, int pollIntervalMs) throws Exception {
        // The delete request is sent once, before polling. If it fails, the exception propagates
        // and no polling happens.
        controlApi.deleteAgentRuntime(agentRuntime.getAgentRuntimeId());
        log.info("Deleting Agent Runtime: {}", agentRuntime.getAgentRuntimeId());

        for (int i = 0; i < maxAttempts; i++) {
            try {
                // A not-found error on refresh counts as deleted. Any other exception ends the
                // wait and propagates.
                refresh();
                log.debug("Agent Runtime {} status: {}", agentRuntime.getAgentRuntimeId(), agentRuntime.getStatus());

                // A runtime still listed with DELETED status also counts as finished.
                if (agentRuntime.getStatus() == Status.DELETED) {
                    log.info("Agent Runtime {} deleted successfully", agentRuntime.getAgentRuntimeId());
                    return;
                }
            } catch (ResourceNotExistError e) {
                // Runtime not found means it's deleted
                log.info("Agent Runtime {} deleted successfully", agentRuntime.getAgentRuntimeId());
                return;
            }

            TimeUnit.MILLISECONDS.sleep(pollIntervalMs);
        }
        throw new RuntimeException(
                "Timeout waiting for Agent Runtime deletion: " + agentRuntime.getAgentRuntimeId());
    }

    // ========== Resource Management ==========

    /**
     * Close the service and cleanup resources.
     *
     * <p>If autoCleanup is enabled, this will delete the Agent Runtime.
     */
    @Override
    public void close() throws Exception {
        // Only owned runtimes are deleted. The delete does not wait for completion, and its
        // failures are logged rather than thrown, so an exception from the try-with-resources body
        // is not replaced.
        if (autoCleanup) {
            log.info("Auto-cleanup: deleting Agent Runtime {}", agentRuntime.getAgentRuntimeId());
            try {
                delete();
            } catch (Exception e) {
                log.warn("Failed to cleanup Agent Runtime: {}", e.getMessage());
            }
        }
    }

    // ========== Static Methods ==========

    /**
     * List all agent runtimes.
     *
     * @return List of agent runtimes
     * @throws Exception if listing fails
     */
    public static List<AgentRuntime> list() throws Exception {
        return list(null, null);
    }

    /**
     * List agent runtimes with filters.
     *
     * @param input List parameters (can be null)
     * @return List of agent runtimes
     * @throws Exception if listing fails
     */
    public static List<AgentRuntime> list(AgentRuntimeListInput input) throws Exception {
        return list(input, null);
    }

    /**
     * List agent runtimes with filters and custom configuration.
     *
     * @param input List parameters (can be null)
     * @param config Configuration
     * @return List of agent runtimes
     * @throws Exception if listing fails
     */
    public static List<AgentRuntime> list(AgentRuntimeListInput input, AgentRunConfig config)
            throws Exception {
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        AgentRuntimeControlApi controlApi = new AgentRuntimeControlApi(cfg);
        // A null filter becomes an empty list input, which means no filters.
        if (input == null) {
            input = AgentRuntimeListInput.builder().build();
        }
        return controlApi.listAgentRuntimes(input, cfg);
    }

    /**
     * Get an agent runtime by ID.
     *
     * @param agentRuntimeId Agent runtime ID
     * @return AgentRuntime
     * @throws Exception if operation fails
     */
    public static AgentRuntime get(String agentRuntimeId) throws Exception {
        return get(agentRuntimeId, null);
    }

    /**
     * Get an agent runtime by ID with custom configuration.
     *
     * @param agentRuntimeId Agent runtime ID
     * @param config Configuration
     * @return AgentRuntime
     * @throws Exception if operation fails
     */
    public static AgentRuntime get(String agentRuntimeId, AgentRunConfig config)
            throws Exception {
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        AgentRuntimeControlApi controlApi = new AgentRuntimeControlApi(cfg);
        // The resolved config is passed both to the API constructor and to the call itself.
        return controlApi.getAgentRuntime(agentRuntimeId,cfg);
    }

    @Override
    public String toString() {
        return "AgentRuntimeService{"
                + "agentRuntimeId='"
                + agentRuntime.getAgentRuntimeId()
                + '\''
                + ", name='"
                + agentRuntime.getAgentRuntimeName()
                + '\''
                + ", status="
                + agentRuntime.getStatus()
                + '}';
    }
}
