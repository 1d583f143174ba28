package com.alibaba.agentrun.data.api;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.util.JsonUtils;
import com.alibaba.agentrun.core.util.MaskUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data API 客户端 - HTTP 数据请求
 * <p>Java SDK Data API 客户端，用于 HTTP 数据面请求到 AgentRun 平台，并附带 Access Token 鉴权。
 */
public class DataApiClient {
    private static final Logger log = LoggerFactory.getLogger(DataApiClient.class);
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final String resourceName;
    private final ResourceType resourceType;
    private final AgentRunConfig config;
    private final String namespace;
    private String accessToken;
    private final OkHttpClient httpClient;

    /**
     * 创建数据 API 客户端
     *
     * @param resourceName 资源名称
     * @param resourceType 资源类型
     */
    public DataApiClient(String resourceName, ResourceType resourceType) {
        this(resourceName, resourceType, null, "agents");
    }

    /**
     * 创建数据 API 客户端
     *
     * @param resourceName 资源名称
     * @param resourceType 资源类型
     * @param config 配置
     */
    public DataApiClient(String resourceName, ResourceType resourceType, AgentRunConfig config) {
        this(resourceName, resourceType, config, "agents");
    }

    /**
     * 创建数据 API 客户端
     *
     * @param resourceName 资源名称
     * @param resourceType 资源类型
     * @param config 配置
     * @param namespace 命名空间（URL 路径前缀）
     */
    public DataApiClient(String resourceName, ResourceType resourceType, AgentRunConfig config, String namespace) {
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        // A null config falls back to settings read from the environment.
        this.config = (config != null) ? config : AgentRunConfig.fromEnvironment();
        this.namespace = namespace;

        // With no token in the config, the access token stays null until setAccessToken is called.
        if (this.config.getToken() != null && !this.config.getToken().isEmpty()) {
            log.debug("Using provided access token from config: {}", MaskUtils.maskToken(this.config.getToken()));
            this.accessToken = this.config.getToken();
        }

        // Connect and write timeouts are read as seconds, but the read timeout value is read as
        // milliseconds.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(this.config.getTimeoutOrDefault(), TimeUnit.SECONDS)
            .readTimeout(this.config.getReadTimeoutOrDefault(), TimeUnit.MILLISECONDS)
            .writeTimeout(this.config.getTimeoutOrDefault(), TimeUnit.SECONDS)
            .build();
    }

    /**
     * 获取基础 URL
     *
     * @return 基础 URL
     */
    public String getBaseUrl() {
        return config.getDataEndpointOrDefault();
    }

    /**
     * 构建资源路径
     *
     * @param path 资源路径
     * @param query 查询参数
     * @return 完整 URL
     */
    public String withPath(String path, Map<String, Object> query) {
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getBaseUrl());
        if (!getBaseUrl().endsWith("/")) {
            urlBuilder.append("/");
        }

        urlBuilder.append(namespace);
        urlBuilder.append("/");
        urlBuilder.append(path);

        // 添加查询参数
        if (query != null && !query.isEmpty()) {
            urlBuilder.append("?");
            boolean first = true;
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                if (!first) {
                    urlBuilder.append("&");
                }
                urlBuilder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
                urlBuilder.append("=");
                urlBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
                first = false;
            }
        }

        return urlBuilder.toString();
    }

    /**
     * 准备请求头，包括认证 Token
     *
     * @param headers 自定义请求头
     * @return 完整的请求头
     */
    private Map<String, String> prepareAuthHeaders(Map<String, String> headers) {
        // Headers are layered: config defaults first, then caller headers override them, then the
        // access token overrides any caller-supplied Agentrun-Access-Token. The defaults are
        // copied into a new map, so the config's map is not modified.
        Map<String, String> authHeaders = new HashMap<>(config.getHeadersOrDefault());
        if (headers != null) {
            authHeaders.putAll(headers);
        }

        // 添加 Access Token
        String token = (config.getToken() != null && !config.getToken().isEmpty()) ? config.getToken() : accessToken;
        if (token != null && !token.isEmpty()) {
            authHeaders.put("Agentrun-Access-Token", token);
        }

        return authHeaders;
    }

    /**
     * 构建 Request
     *
     * @param method HTTP 方法
     * @param url URL
     * @param headers 请求头
     * @param body 请求体
     * @return Request
     */
    private Request buildRequest(String method, String url, Map<String, String> headers, RequestBody body) {
        // addHeader appends rather than replaces. A caller header named Content-Type or User-Agent
        // is therefore sent in addition to these fixed values.
        Request.Builder builder = new Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "AgentRunDataClient-Java/1.0");

        Map<String, String> authHeaders = prepareAuthHeaders(headers);
        for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        // Method matching ignores case. OkHttp requires a body for POST, PUT and PATCH, so an
        // empty JSON body is sent when none is given. DELETE accepts a null body and GET takes
        // none.
        switch (method.toUpperCase()) {
            case "GET":
                builder.get();
                break;
            case "POST":
                builder.post(body != null ? body : RequestBody.create("", JSON_MEDIA_TYPE));
                break;
            case "PUT":
                builder.put(body != null ? body : RequestBody.create("", JSON_MEDIA_TYPE));
                break;
            case "PATCH":
                builder.patch(body != null ? body : RequestBody.create("", JSON_MEDIA_TYPE));
                break;
            case "DELETE":
                builder.delete(body);
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + method);
        }

        return builder.build();
    }

    /**
     * 执行 HTTP 请求
     *
     * @param request 请求对象
     * @return 解析后的 JSON 响应
     * @throws ClientError 如果请求失败
     */
    private Map<String, Object> executeRequest(Request request) throws ClientError {
        // The whole response body is read into memory and closed with the response. A non-2xx
        // status becomes a ClientError carrying the status and body. An empty 2xx body yields an
        // empty map. A body that is not a JSON object fails parsing and keeps the HTTP status.
        // Transport failures use code 0.
        log.debug("{} {}", request.method(), request.url());

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = (response.body() != null) ? response.body().string() : "";
            // The full response body is logged at debug level.
            log.debug("Response: {}", responseBody);

            if (!response.isSuccessful()) {
                throw new ClientError(response.code(), "HTTP " + response.code() + " error: " + responseBody);
            }

            if (responseBody.isEmpty()) {
                return new HashMap<>();
            }

            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> result = JsonUtils.fromJson(responseBody, Map.class);
                return result;
            } catch (Exception e) {
                throw new ClientError(response.code(), "Failed to parse JSON response: " + e.getMessage(), e);
            }
        } catch (IOException e) {
            throw new ClientError(0, "Request error: " + e.getMessage(), e);
        }
    }

    /**
     * 执行 GET 请求
     *
     * @param path 资源路径
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> get(String path) throws ClientError {
        return get(path, null, null);
    }

    /**
     * 执行 GET 请求
     *
     * @param path 资源路径
     * @param query 查询参数
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> get(String path, Map<String, Object> query) throws ClientError {
        return get(path, query, null);
    }

    /**
     * 执行 GET 请求
     *
     * @param path 资源路径
     * @param query 查询参数
     * @param headers 请求头
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> get(String path, Map<String, Object> query, Map<String, String> headers) throws ClientError {
        String url = withPath(path, query);
        Request request = buildRequest("GET", url, headers, null);
        return executeRequest(request);
    }

    /**
     * 执行 POST 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> post(String path, Object data) throws ClientError {
        return post(path, data, null, null);
    }

    /**
     * 执行 POST 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @param query 查询参数
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> post(String path, Object data, Map<String, Object> query) throws ClientError {
        return post(path, data, query, null);
    }

    /**
     * 执行 POST 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @param query 查询参数
     * @param headers 请求头
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> post(String path, Object data, Map<String, Object> query, Map<String, String> headers) throws ClientError {
        String url = withPath(path, query);

        // A String is sent as-is and treated as already-serialized JSON. Any other object is
        // serialized. Null data leaves the body null, and buildRequest then substitutes an empty
        // JSON body.
        RequestBody body = null;
        if (data != null) {
            String jsonData;
            if (data instanceof String) {
                jsonData = (String) data;
            } else {
                jsonData = JsonUtils.toJson(data);
            }
            body = RequestBody.create(jsonData, JSON_MEDIA_TYPE);
        }

        Request request = buildRequest("POST", url, headers, body);
        return executeRequest(request);
    }

    /**
     * 执行 PUT 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> put(String path, Object data) throws ClientError {
        return put(path, data, null, null);
    }

    /**
     * 执行 PUT 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @param query 查询参数
     * @param headers 请求头
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> put(String path, Object data, Map<String, Object> query, Map<String, String> headers) throws ClientError {
        String url = withPath(path, query);

        RequestBody body = null;
        if (data != null) {
            String jsonData;
            if (data instanceof String) {
                jsonData = (String) data;
            } else {
                jsonData = JsonUtils.toJson(data);
            }
            body = RequestBody.create(jsonData, JSON_MEDIA_TYPE);
        }

        Request request = buildRequest("PUT", url, headers, body);
        return executeRequest(request);
    }

    /**
     * 执行 PATCH 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> patch(String path, Object data) throws ClientError {
        return patch(path, data, null, null);
    }

    /**
     * 执行 PATCH 请求
     *
     * @param path 资源路径
     * @param data 请求数据
     * @param query 查询参数
     * @param headers 请求头
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> patch(String path, Object data, Map<String, Object> query, Map<String, String> headers) throws ClientError {
        String url = withPath(path, query);

        RequestBody body = null;
        if (data != null) {
            String jsonData;
            if (data instanceof String) {
                jsonData = (String) data;
            } else {
                jsonData = JsonUtils.toJson(data);
            }
            body = RequestBody.create(jsonData, JSON_MEDIA_TYPE);
        }

        Request request = buildRequest("PATCH", url, headers, body);
        return executeRequest(request);
    }

    /**
     * 执行 DELETE 请求
     *
     * @param path 资源路径
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> delete(String path) throws ClientError {
        return delete(path, null, null);
    }

    /**
     * 执行 DELETE 请求
     *
     * @param path 资源路径
     * @param query 查询参数
     * @param headers 请求头
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> delete(String path, Map<String, Object> query, Map<String, String> headers) throws ClientError {
        String url = withPath(path, query);
        Request request = buildRequest("DELETE", url, headers, null);
        return executeRequest(request);
    }

    /**
     * 执行 POST 文件请求（上传文件）
     *
     * @param path 资源路径
     * @param localFilePath 本地文件路径
     * @param targetFilePath 目标文件路径（沙箱内）
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> postFile(String path, String localFilePath, String targetFilePath) throws ClientError {
        return postFile(path, localFilePath, targetFilePath, null, null, null);
    }

    /**
     * 执行 POST 文件请求（上传文件）
     *
     * @param path 资源路径
     * @param localFilePath 本地文件路径
     * @param targetFilePath 目标文件路径（沙箱内）
     * @param formData 表单数据
     * @param query 查询参数
     * @param headers 请求头
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> postFile(String path, String localFilePath, String targetFilePath, Map<String, Object> formData, Map<String, Object> query, Map<String, String> headers) throws ClientError {
        String url = withPath(path, query);

        // The whole local file is read into memory. A missing or unreadable file surfaces as
        // ClientError with code 0. IOException here can only come from reading the file, because
        // executeRequest converts its own I/O errors.
        File file = new File(localFilePath);
        String fileName = file.getName();

        try {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("path", targetFilePath)
                .addFormDataPart("file", fileName,
                    RequestBody.create(Files.readAllBytes(file.toPath()),
                        MediaType.parse("application/octet-stream")));

            // Values are stringified. Keys named "path" or "file" add extra parts alongside the
            // ones above rather than replacing them.
            if (formData != null) {
                for (Map.Entry<String, Object> entry : formData.entrySet()) {
                    bodyBuilder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // No Content-Type header is added here because the multipart body supplies its own
            // type with the boundary.
            Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build())
                .addHeader("User-Agent", "AgentRunDataClient-Java/1.0");

            Map<String, String> authHeaders = prepareAuthHeaders(headers);
            for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }

            return executeRequest(requestBuilder.build());
        } catch (IOException e) {
            throw new ClientError(0, "Failed to read file: " + e.getMessage(), e);
        }
    }

    /**
     * 执行 GET 请求（下载文件）
     *
     * @param path 资源路径
     * @param savePath 保存路径
     * @param query 查询参数
     * @return 响应字典
     * @throws ClientError 如果请求失败
     */
    public Map<String, Object> getFile(String path, String savePath, Map<String, Object> query) throws ClientError {
        String url = withPath(path, query);

        Request.Builder requestBuilder = new Request.Builder()
            .url(url)
            .get()
            .addHeader("User-Agent", "AgentRunDataClient-Java/1.0");

        Map<String, String> authHeaders = prepareAuthHeaders(null);
        for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        try {
            Request request = requestBuilder.build();
            try (Response response = httpClient.newCall(request).execute()) {
                // Unlike executeRequest, the error message leaves out the response body.
                if (!response.isSuccessful()) {
                    throw new ClientError(response.code(), "HTTP " + response.code() + " error");
                }

                // The download is buffered fully in memory before writing.
                byte[] content = (response.body() != null) ? response.body().bytes() : new byte[0];

                File saveFile = new File(savePath);
                // Files.write creates or truncates the target. The parent directory must already
                // exist, and a write failure is also reported as a request error with code 0.
                Files.write(saveFile.toPath(), content);

                // The result holds the given save path and the byte count written.
                Map<String, Object> result = new HashMap<>();
                result.put("saved_path", savePath);
                result.put("size", content.length);
                return result;
            }
        } catch (IOException e) {
            throw new ClientError(0, "Request error: " + e.getMessage(), e);
        }
    }

    /**
     * 设置 Access Token
     *
     * @param accessToken Access Token
     */
    public void setAccessToken(String accessToken) {
        // This value is ignored for requests while the config holds a non-empty token.
        this.accessToken = accessToken;
    }

    /**
     * 获取 Access Token
     *
     * @return Access Token
     */
    public String getAccessToken() {
        return accessToken;
    }
}
