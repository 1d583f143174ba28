package com.alibaba.agentrun.data.service;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.exception.ResourceNotExistError;
import com.alibaba.agentrun.core.model.Status;
import com.alibaba.agentrun.core.model.sandbox.CodeLanguage;
import com.alibaba.agentrun.core.model.sandbox.ExecutionResult;
import com.alibaba.agentrun.core.model.sandbox.Sandbox;
import com.alibaba.agentrun.core.model.sandbox.SandboxInput;
import com.alibaba.agentrun.core.model.sandbox.Template;
import com.alibaba.agentrun.core.model.sandbox.TemplateInput;
import com.alibaba.agentrun.core.model.sandbox.TemplateType;
import com.alibaba.agentrun.data.api.sandbox.SandboxDataApi;
import com.alibaba.agentrun.manager.api.sandbox.SandboxControlApi;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sandbox Service - High-level convenience API for Sandbox management.
 *
 * <p>This class provides a clean, user-friendly interface for managing Sandboxes. It handles API
 * calls and provides convenient methods for common operations like file access or executing code.
 *
 * <p><b>Usage:</b>
 *
 * <pre>{@code
 * // Create sandbox with auto cleanup (try-with-resources)
 * try (SandboxService sandbox = SandboxService.create(TemplateType.CODE_INTERPRETER, "my-template")) {
 *     // Use sandbox.getFile() directly (auto delegation)
 *     String content = sandbox.getFile().read("/tmp/test.txt");
 *
 *     // Or use sandbox.getContext() directly
 *     ExecutionResult result = sandbox.getContext().execute("print('Hello')");
 * } // Sandbox is automatically deleted here
 *
 * // Use existing sandbox
 * SandboxService sandbox = SandboxService.get("sandbox-id");
 * sandbox.getFile().read("/tmp/test.txt");
 * }</pre>
 *
 * <p><b>Key principle:</b> This service does NOT encrypt data. All passed values are sent as-is to
 * the API.
 */
public class SandboxService implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(SandboxService.class);
    /**
     * 5 s polling against a 300 s timeout gives at most about 60 polls.
     */
    private static final int DEFAULT_POLL_INTERVAL_SECONDS = 5;
    private static final int DEFAULT_TIMEOUT_SECONDS = 300;

    private final AgentRunConfig config;
    private final SandboxControlApi controlApi;

    private Sandbox sandbox;
    /**
     * Null until the sandbox has an ID. Built in the constructor when an ID is present, and
     * rebuilt when waitUntilReady() sees ready.
     */
    private SandboxDataApi dataApi;
    private FileOperations file;
    private ContextOperations context;
    /**
     * Only sandboxes created by the factories set this to true. close() deletes the sandbox only
     * when it is set.
     */
    private boolean autoDelete;

    /**
     * Create a new SandboxService with an existing Sandbox.
     *
     * @param config Configuration, null will use default config
     * @param sandbox Existing Sandbox
     * @param autoDelete Whether to auto-delete on close
     */
    private SandboxService(AgentRunConfig config, Sandbox sandbox, boolean autoDelete) {
        // A null config falls back to environment settings.
        this.config = config != null ? config : AgentRunConfig.fromEnvironment();
        this.controlApi = new SandboxControlApi(this.config);
        this.sandbox = sandbox;
        this.autoDelete = autoDelete;

        // Without an ID the data API is not built. getFile() and getContext() then return null,
        // and getVncUrl() throws.
        if (sandbox != null && sandbox.getSandboxId() != null) {
            initializeDataApi();
        }
    }

    /** Initialize dataApi and operations when sandboxId is available. */
    private void initializeDataApi() {
        // Creates new instances each time. FileOperations or ContextOperations a caller took
        // earlier keep the previous SandboxDataApi.
        this.dataApi = new SandboxDataApi(sandbox.getSandboxId(), config);
        this.file = new FileOperations(dataApi);
        this.context = new ContextOperations(dataApi);
    }

    // ==================== Factory Methods ====================

    /**
     * Create a new sandbox with an automatically created template.
     *
     * @param templateType Template type
     * @param templateName Template name
     * @return SandboxService instance with auto cleanup
     * @throws Exception if creation fails
     */
    public static SandboxService create(TemplateType templateType, String templateName)
            throws Exception {
        return create(templateType, templateName, null);
    }

    /**
     * Create a new sandbox with an automatically created template (with custom config).
     *
     * @param templateType Template type
     * @param templateName Template name
     * @param config Configuration
     * @return SandboxService instance with auto cleanup
     * @throws Exception if creation fails
     */
    public static SandboxService create(
            TemplateType templateType, String templateName, AgentRunConfig config) throws Exception {
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        SandboxControlApi controlApi = new SandboxControlApi(cfg);

        // Step 1: Create template
        TemplateInput templateInput =
                TemplateInput.builderWithDefaults(templateType).templateName(templateName).build();
        // The template is created, then polled by the templateName argument. The sandbox is
        // created from the same name.
        Template template = controlApi.createTemplate(templateInput);
        log.info("Created template: {}", template.getTemplateName());

        // Step 2: Wait for template ready
        waitForTemplateReady(controlApi, templateName);

        // Step 3: Create sandbox from template
        SandboxInput sandboxInput = SandboxInput.builder().templateName(templateName).build();
        // The template outlives the sandbox. close() deletes only the sandbox, never this
        // template.
        Sandbox sandboxResult = controlApi.createSandbox(sandboxInput);
        log.info("Created sandbox: {}", sandboxResult.getSandboxId());

        // Step 4: Create wrapper with auto cleanup (pass config)
        SandboxService service = new SandboxService(cfg, sandboxResult, true);
        // If waiting throws, the caller never receives the service, so it is closed here, which
        // deletes the sandbox, before the exception propagates.
        try {
            service.waitUntilReady();
        } catch (Exception e) {
            service.close();
            throw e;
        }
        return service;
    }

    /** Wait for template to be in ready status. */
    private static void waitForTemplateReady(SandboxControlApi controlApi, String templateName)
            throws Exception {
        // 60 attempts × 2000 ms, about 120 s of waiting.
        int maxAttempts = 60;
        int pollIntervalMs = 2000;

        for (int i = 0; i < maxAttempts; i++) {
            Template template = controlApi.getTemplate(templateName);
            log.debug("Template {} status: {}", templateName, template.getStatus());

            if (template.isReady()) {
                log.info("Template {} is ready", templateName);
                return;
            }

            // A final status that is not ready means the template failed.
            if (template.isInFinalStatus() && !template.isReady()) {
                throw new RuntimeException(
                        "Template failed with status: " + template.getStatus());
            }

            TimeUnit.MILLISECONDS.sleep(pollIntervalMs);
        }

        throw new RuntimeException("Timeout waiting for template to be ready: " + templateName);
    }

    /**
     * Create a new sandbox from an existing template.
     *
     * @param templateName Existing template name
     * @return SandboxService instance with auto cleanup
     * @throws Exception if creation fails
     */
    public static SandboxService createFromTemplate(String templateName) throws Exception {
        return createFromTemplate(templateName, null);
    }

    /**
     * Create a new sandbox from an existing template (with custom config).
     *
     * @param templateName Existing template name
     * @param config Configuration
     * @return SandboxService instance with auto cleanup
     * @throws Exception if creation fails
     */
    public static SandboxService createFromTemplate(String templateName, AgentRunConfig config)
            throws Exception {
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        SandboxControlApi controlApi = new SandboxControlApi(cfg);

        SandboxInput input = SandboxInput.builder().templateName(templateName).build();

        Sandbox sandbox = controlApi.createSandbox(input);
        log.info("Created sandbox: {} from template: {}", sandbox.getSandboxId(), templateName);

        SandboxService service = new SandboxService(cfg, sandbox, true);
        try {
            service.waitUntilReady();
        } catch (Exception e) {
            service.close();
            throw e;
        }
        return service;
    }

    /**
     * Get an existing sandbox by ID.
     *
     * @param sandboxId Sandbox ID
     * @return SandboxService instance (no auto cleanup)
     * @throws Exception if sandbox not found
     */
    public static SandboxService get(String sandboxId) throws Exception {
        return get(sandboxId, null);
    }

    /**
     * Get an existing sandbox by ID (with custom config).
     *
     * @param sandboxId Sandbox ID
     * @param config Configuration
     * @return SandboxService instance (no auto cleanup)
     * @throws Exception if sandbox not found
     */
    public static SandboxService get(String sandboxId, AgentRunConfig config) throws Exception {
        AgentRunConfig cfg = config != null ? config : AgentRunConfig.fromEnvironment();
        SandboxControlApi controlApi = new SandboxControlApi(cfg);

        Sandbox sandbox = controlApi.getSandbox(sandboxId);
        return new SandboxService(cfg, sandbox, false);
    }

    /**
     * Create a new template.
     *
     * @param input Template creation input
     * @return Template
     * @throws Exception if creation fails
     */
    public static Template createTemplate(TemplateInput input) throws Exception {
        return createTemplate(input, null);
    }

    /**
     * Create a new template (with custom config).
     *
     * @param input Template creation input
     * @param config Configuration
     * @return Template
     * @throws Exception if creation fails
     */
    public static Template createTemplate(TemplateInput input, AgentRunConfig config)
            throws Exception {
        // config is used as given. This overload does not fall back to environment settings.
        SandboxControlApi controlApi = new SandboxControlApi(config);
        return controlApi.createTemplate(input);
    }

    /**
     * Delete a template.
     *
     * @param templateName Template name
     * @throws Exception if deletion fails
     */
    public static void deleteTemplate(String templateName) throws Exception {
        deleteTemplate(templateName, null);
    }

    /**
     * Delete a template (with custom config).
     *
     * @param templateName Template name
     * @param config Configuration
     * @throws Exception if deletion fails
     */
    public static void deleteTemplate(String templateName, AgentRunConfig config) throws Exception {
        // config is used as given, with no environment fallback.
        SandboxControlApi controlApi = new SandboxControlApi(config);
        controlApi.deleteTemplate(templateName);
    }

    // ==================== Instance Methods ====================

    /**
     * Refresh sandbox info.
     *
     * @return This instance for chaining
     * @throws Exception if refresh fails
     */
    public SandboxService refresh() throws Exception {
        // Requires a sandbox ID, and throws IllegalStateException without one. waitUntilReady()
        // lets that exception propagate.
        if (sandbox == null || sandbox.getSandboxId() == null) {
            throw new IllegalStateException("No sandbox ID available");
        }
        this.sandbox = controlApi.getSandbox(sandbox.getSandboxId());
        return this;
    }

    /**
     * Wait until sandbox is ready.
     *
     * @throws Exception if wait fails or timeout
     */
    public void waitUntilReady() throws Exception {
        // Defaults are a 5 s poll interval and a 300 s timeout.
        waitUntilReady(null, DEFAULT_POLL_INTERVAL_SECONDS, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Wait until sandbox is ready with callback.
     *
     * @param callback Callback invoked after each poll
     * @param pollIntervalSeconds Poll interval in seconds
     * @param timeoutSeconds Timeout in seconds
     * @throws Exception if wait fails or timeout
     */
    public void waitUntilReady(Consumer<Sandbox> callback, int pollIntervalSeconds, int timeoutSeconds)
            throws Exception {
        long startTime = System.currentTimeMillis();
        // Widened to long before multiplying, for example 300 × 1000L = 300000 ms.
        long timeoutMillis = timeoutSeconds * 1000L;

        while (true) {
            // Get sandbox info
            try {
                // Only not-found is tolerated, since a new sandbox may not be visible yet. Any
                // other exception ends the wait.
                refresh();
            } catch (ResourceNotExistError e) {
                // Not found yet, continue waiting
                log.debug("Sandbox not found yet, waiting...");
            }

            // Invoke callback
            if (callback != null && sandbox != null) {
                // Receives the last known sandbox, which is stale if this round's refresh hit
                // not-found.
                callback.accept(sandbox);
            }

            // Check status
            if (sandbox != null) {
                log.debug("Current status: {}", sandbox.getStatus());

                // Final status check
                if (Status.isFinalStatus(sandbox.getStatus())) {
                    if (sandbox.isReady()) {
                        // Rebuilds the data API and delegates from the ready sandbox.
                        initializeDataApi();
                        log.info("Sandbox {} is ready", sandbox.getSandboxId());
                        return;
                    } else {
                        throw new RuntimeException("Sandbox failed with status: " + sandbox.getStatus());
                    }
                }
            }

            // Check timeout
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                throw new RuntimeException("Timeout waiting for sandbox to be ready");
            }

            // Poll interval
            TimeUnit.SECONDS.sleep(pollIntervalSeconds);
        }
    }

    /**
     * Delete sandbox manually.
     *
     * @throws Exception if deletion fails
     */
    public void delete() throws Exception {
        // Without an ID this silently does nothing. The cached sandbox is not cleared, so a later
        // close() sends another delete.
        if (sandbox != null && sandbox.getSandboxId() != null) {
            log.info("Deleting sandbox: {}", sandbox.getSandboxId());
            controlApi.deleteSandbox(sandbox.getSandboxId());
        }
    }

    /**
     * Get sandbox ID.
     *
     * @return Sandbox ID, null if no sandbox is available
     */
    public String getSandboxId() {
        return sandbox != null ? sandbox.getSandboxId() : null;
    }

    /**
     * Get VNC URL.
     *
     * @return VNC URL
     * @throws ClientError if the data API call fails
     * @throws IllegalStateException if sandbox is not ready
     */
    public String getVncUrl() throws ClientError {
        // dataApi is null only when the sandbox had no ID.
        if (dataApi == null) {
            throw new IllegalStateException("Sandbox is not ready");
        }
        return dataApi.getVncUrl();
    }

    /**
     * Close sandbox and optionally delete.
     *
     * <p>If autoDelete is enabled, this will delete the sandbox.
     */
    @Override
    public void close() {
        // Deletion failures are logged, never thrown, so close() does not throw.
        if (autoDelete && sandbox != null) {
            try {
                delete();
            } catch (Exception e) {
                log.warn("Failed to delete sandbox on close: {}", e.getMessage());
            }
        }
    }

    // ==================== Getters ====================

    /**
     * Get the underlying AgentRunConfig.
     *
     * @return AgentRunConfig
     */
    public AgentRunConfig getConfig() {
        return config;
    }

    /**
     * Get the underlying SandboxControlApi.
     *
     * @return SandboxControlApi
     */
    public SandboxControlApi getControlApi() {
        return controlApi;
    }

    /**
     * Get the underlying Sandbox object.
     *
     * @return Sandbox
     */
    public Sandbox getSandbox() {
        return sandbox;
    }

    /**
     * Get the underlying SandboxDataApi.
     *
     * @return SandboxDataApi, null if sandbox is not ready
     */
    public SandboxDataApi getDataApi() {
        return dataApi;
    }

    /**
     * Get file operations delegate.
     *
     * @return FileOperations, null if sandbox is not ready
     */
    public FileOperations getFile() {
        return file;
    }

    /**
     * Get context operations delegate.
     *
     * @return ContextOperations, null if sandbox is not ready
     */
    public ContextOperations getContext() {
        return context;
    }

    /**
     * Check if auto-delete is enabled.
     *
     * @return true if auto-delete is enabled
     */
    public boolean isAutoDelete() {
        return autoDelete;
    }

    // ==================== Delegate Classes ====================

    /**
     * File operations delegate for sandbox.
     *
     * <p>Provides convenient access to file operations via {@code sandbox.getFile()}.
     */
    public static class FileOperations {
        /**
         * Bound to the SandboxDataApi that existed when the delegate was built.
         */
        private final SandboxDataApi dataApi;

        FileOperations(SandboxDataApi dataApi) {
            this.dataApi = dataApi;
        }

        /**
         * Read file content.
         *
         * @param filePath Path to the file
         * @return File content as string
         * @throws ClientError if SDK operation fails
         */
        public String read(String filePath) throws ClientError {
            return dataApi.readFile(filePath);
        }

        /**
         * Write file content.
         *
         * @param filePath Path to the file
         * @param content File content as string
         * @throws ClientError if SDK operation fails
         */
        public void write(String filePath, String content) throws ClientError {
            dataApi.writeFile(filePath, content);
        }

        /**
         * Delete a file.
         *
         * @param filePath Path to delete
         * @throws ClientError if SDK operation fails
         */
        public void delete(String filePath) throws ClientError {
            dataApi.deleteFile(filePath);
        }

        /**
         * Upload local file to sandbox.
         *
         * @param localPath Local file path
         * @param remotePath Remote destination path
         * @throws ClientError if SDK operation fails
         */
        public void upload(String localPath, String remotePath) throws ClientError {
            dataApi.uploadFile(localPath, remotePath);
        }

        /**
         * Download file from sandbox.
         *
         * @param remotePath Remote file path
         * @param localPath Local destination path
         * @throws ClientError if SDK operation fails
         */
        public void download(String remotePath, String localPath) throws ClientError {
            dataApi.downloadFile(remotePath, localPath);
        }

        /**
         * Get the underlying data API for advanced operations.
         *
         * @return SandboxDataApi instance
         */
        public SandboxDataApi getDataApi() {
            return dataApi;
        }
    }

    /**
     * Context operations delegate for sandbox.
     *
     * <p>Provides convenient access to code execution via {@code sandbox.getContext()}.
     */
    public static class ContextOperations {
        /**
         * Bound to the SandboxDataApi that existed when the delegate was built.
         */
        private final SandboxDataApi dataApi;

        ContextOperations(SandboxDataApi dataApi) {
            this.dataApi = dataApi;
        }

        /**
         * Execute code in the sandbox.
         *
         * @param code Code to execute
         * @return Execution result
         * @throws ClientError if SDK operation fails
         */
        public ExecutionResult execute(String code) throws ClientError {
            return dataApi.executeCode(code);
        }

        /**
         * Execute code in the sandbox with specified language.
         *
         * @param code Code to execute
         * @param language Programming language
         * @return Execution result
         * @throws ClientError if SDK operation fails
         */
        public ExecutionResult execute(String code, CodeLanguage language) throws ClientError {
            return dataApi.executeCode(code, language);
        }

        /**
         * Get the underlying data API for advanced operations.
         *
         * @return SandboxDataApi instance
         */
        public SandboxDataApi getDataApi() {
            return dataApi;
        }
    }
}
