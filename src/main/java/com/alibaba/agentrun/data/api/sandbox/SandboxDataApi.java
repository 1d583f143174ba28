/*
 * Scopes a DataApiClient to one sandbox by giving it the path prefix "sandboxes/<id>", so every
 * call here resolves to base URL, that prefix, then an operation path. An access token is resolved
 * once at construction and kept in the client, which adds it as the Agentrun-Access-Token header
 * on later requests. Each operation builds a small map of JSON fields or query values, sends it
 * through the client and turns the parsed JSON map into a simple return value.
 */
package com.alibaba.agentrun.data.api.sandbox;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.model.sandbox.CodeLanguage;
import com.alibaba.agentrun.core.model.sandbox.ExecutionResult;
import com.alibaba.agentrun.data.api.DataApiClient;
import com.alibaba.agentrun.data.api.ResourceType;
import com.alibaba.agentrun.manager.api.sandbox.SandboxControlApi;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 沙箱数据 API 客户端（带认证）
 * <p>
 * 提供沙箱数据面操作的便捷方法，自动处理 Access Token 获取和注入。 封装了代码执行、文件读写和 VNC URL 获取等功能。
 *
 * <p>
 * 使用示例：
 *
 * <pre>{@code
 * SandboxDataApi dataApi = new SandboxDataApi("sandbox-id");
 * ExecutionResult result = dataApi.executeCode("print('hello')");
 * dataApi.writeFile("/tmp/test.txt", "hello world");
 * String content = dataApi.readFile("/tmp/test.txt");
 * }</pre>
 */
public class SandboxDataApi {
    private static final Logger log = LoggerFactory.getLogger(SandboxDataApi.class);

    private final String sandboxId;
    private final AgentRunConfig config;
    private final DataApiClient dataClient;

    public SandboxDataApi(String sandboxId) {
        this(sandboxId, null);
    }

    public SandboxDataApi(String sandboxId, AgentRunConfig config) {
        this.sandboxId = sandboxId;
        this.config = (config != null) ? config : AgentRunConfig.fromEnvironment();
        this.dataClient = new DataApiClient(
                sandboxId, ResourceType.SANDBOX, this.config, "sandboxes/" + sandboxId);
        // Must run after dataClient is assigned, because the token is stored on that client.
        fetchAccessToken();
    }

    private void fetchAccessToken() {
        // A configured token wins and the control API is not called; DataApiClient also prefers
        // this token when building headers.
        if (config.getToken() != null && !config.getToken().isEmpty()) {
            log.debug("Using provided access token from config");
            dataClient.setAccessToken(config.getToken());
            return;
        }

        try {
            SandboxControlApi controlApi = new SandboxControlApi(config);
            String token = controlApi.getAccessToken(sandboxId);
            dataClient.setAccessToken(token);
            log.debug("Fetched access token for sandbox: {}", sandboxId);
        } catch (Exception e) {
            log.warn("Failed to fetch access token for sandbox {}: {}", sandboxId, e.getMessage());
        }
    }

    public ExecutionResult executeCode(String code) throws ClientError {
        return executeCode(code, CodeLanguage.PYTHON);
    }

    public ExecutionResult executeCode(String code, CodeLanguage language) throws ClientError {
        // Logs at most the first 100 characters of the code; a null code throws here before any
        // request.
        log.debug("Executing code in sandbox {}: {}", sandboxId, code.substring(0, Math.min(100, code.length())));

        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        data.put("language", language.getValue());

        Map<String, Object> response = dataClient.post("contexts/execute", data);
        return parseExecutionResult(response);
    }

    public String readFile(String path) throws ClientError {
        log.debug("Reading file from sandbox {}: {}", sandboxId, path);

        Map<String, Object> query = new HashMap<>();
        query.put("path", path);

        Map<String, Object> response = dataClient.get("files", query);
        // A response without "content" yields an empty string rather than null.
        Object content = response.get("content");
        return content != null ? content.toString() : "";
    }

    public void writeFile(String path, String content) throws ClientError {
        log.debug("Writing file to sandbox {}: {}", sandboxId, path);

        Map<String, Object> data = new HashMap<>();
        data.put("path", path);
        data.put("content", content);
        data.put("mode", "644");
        data.put("encoding", "utf-8");
        data.put("createDir", true);

        dataClient.post("files", data);
    }

    public void deleteFile(String path) throws ClientError {
        log.debug("Deleting file from sandbox {}: {}", sandboxId, path);

        Map<String, Object> query = new HashMap<>();
        query.put("path", path);

        // DELETE with the path only in the query string and no request body.
        dataClient.delete("files", query, null);
    }

    /**
     * Sent as multipart form data, with remotePath in the "path" field and the file bytes in
     * "file".
     */
    public void uploadFile(String localPath, String remotePath) throws ClientError {
        log.debug("Uploading file to sandbox {}: {} -> {}", sandboxId, localPath, remotePath);
        // Use specific endpoint for file system operations: /filesystem/upload
        dataClient.postFile("filesystem/upload", localPath, remotePath);
    }

    public void downloadFile(String remotePath, String localPath) throws ClientError {
        log.debug("Downloading file from sandbox {}: {} -> {}", sandboxId, remotePath, localPath);

        // The response bytes are written to localPath; the client's summary map is discarded.
        Map<String, Object> query = new HashMap<>();
        query.put("path", remotePath);

        // Use specific endpoint for file system operations: /filesystem/download
        dataClient.getFile("filesystem/download", localPath, query);
    }

    public String getVncUrl() throws ClientError {
        log.debug("Getting VNC URL for sandbox {}", sandboxId);
        // A null query keeps the URL free of "?", so the token below can start the query string.
        String httpUrl = dataClient.withPath("ws/liveview", null);
        String wsUrl = httpUrl.replace("https://", "wss://").replace("http://", "ws://");

        String token = dataClient.getAccessToken();
        if (token != null && !token.isEmpty()) {
            // The token is appended as is, without URL encoding.
            wsUrl = wsUrl + "?token=" + token;
        }

        return wsUrl;
    }

    private ExecutionResult parseExecutionResult(Map<String, Object> response) {
        String stdout = response.get("stdout") != null ? response.get("stdout").toString() : "";
        String stderr = response.get("stderr") != null ? response.get("stderr").toString() : "";
        // exitCode must be numeric in the JSON; if it is absent the result holds null, not zero.
        Integer exitCode = response.get("exitCode") != null ? ((Number) response.get("exitCode")).intValue() : null;

        return ExecutionResult.builder()
                .stdout(stdout)
                .stderr(stderr)
                .exitCode(exitCode)
                .result(response)
                .build();
    }

    /**
     * Returns the shared client, so setting a token on it changes the token used by this object's
     * requests.
     */
    public DataApiClient getDataClient() {
        return dataClient;
    }
}
