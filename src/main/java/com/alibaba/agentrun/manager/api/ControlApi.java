/*
 * Sends JSON requests to the control plane and maps failures to ClientError types. Subclasses call
 * call with an HTTP method, a resource type and id used only for error text, an optional body, an
 * optional query object, a response class and path segments. call chooses the per-call or
 * construction config, builds the URL, adds the configured headers, derives a client with that
 * config's timeouts, then turns 404, 409, other failures and I/O errors into exceptions before
 * parsing the body.
 */
package com.alibaba.agentrun.manager.api;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.exception.ResourceAlreadyExistError;
import com.alibaba.agentrun.core.exception.ResourceNotExistError;
import com.alibaba.agentrun.core.util.JsonUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制面 API 基类：向控制面地址发送 JSON 请求，并把 HTTP 404 / 409 映射为资源错误。
 */
public abstract class ControlApi {
    private static final Logger log = LoggerFactory.getLogger(ControlApi.class);
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared base client; newBuilder below makes clients that reuse its connection pool and
     * dispatcher while setting their own timeouts.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    protected final AgentRunConfig config;

    /**
     * @param config 配置，null 时从环境变量读取
     */
    protected ControlApi(AgentRunConfig config) {
        // The environment is read once here, so later changes to the variables are not seen.
        this.config = (config != null) ? config : AgentRunConfig.fromEnvironment();
    }

    /**
     * 发送控制面请求
     *
     * @param callConfig 本次调用的配置，null 时用构造时的配置
     * @param method HTTP 方法
     * @param resourceType 资源类型（用于错误信息）
     * @param resourceId 资源 ID 或名称（用于错误信息）
     * @param body 请求体，null 表示无
     * @param query 其非 null 字段作为查询参数，null 表示无
     * @param type 响应类型，null 表示忽略响应
     * @param path 路径段
     * @return 解析后的响应
     * @throws ClientError 404 为 ResourceNotExistError，409 为 ResourceAlreadyExistError
     */
    protected <T> T call(AgentRunConfig callConfig, String method, String resourceType, String resourceId,
            Object body, Object query, Class<T> type, String... path) throws ClientError {
        AgentRunConfig cfg = (callConfig != null) ? callConfig : config;
        // An unset endpoint throws IllegalStateException and a malformed one throws
        // IllegalArgumentException from HttpUrl; neither is a ClientError.
        HttpUrl.Builder url = HttpUrl.get(cfg.getControlEndpointOrDefault()).newBuilder();
        for (String segment : path) {
            // Each segment is percent-encoded on its own, so ("templates", "t1") gives
            // <endpoint>/templates/t1 and a "/" inside an id stays within one segment.
            url.addPathSegment(segment);
        }
        if (query != null) {
            // The round trip through JSON turns the object's non-null fields into a map, so
            // pageNumber 1 and pageSize 2 give ?pageNumber=1&pageSize=2.
            Map<?, ?> params = JsonUtils.fromJson(JsonUtils.toJson(query), Map.class);
            params.forEach((key, value) -> url.addQueryParameter(key.toString(), String.valueOf(value)));
        }

        Request.Builder request = new Request.Builder()
                .url(url.build())
                .method(method, body == null ? null : RequestBody.create(JsonUtils.toJson(body), JSON_MEDIA_TYPE));
        // header replaces any earlier value with the same name.
        cfg.getHeadersOrDefault().forEach(request::header);

        OkHttpClient client = HTTP_CLIENT.newBuilder()
                .connectTimeout(cfg.getTimeoutOrDefault(), TimeUnit.SECONDS)
                .readTimeout(cfg.getReadTimeoutOrDefault(), TimeUnit.MILLISECONDS)
                .writeTimeout(cfg.getTimeoutOrDefault(), TimeUnit.SECONDS)
                .build();
        log.debug("{} {}", method, url);
        try (Response response = client.newCall(request.build()).execute()) {
            String responseBody = (response.body() != null) ? response.body().string() : "";
            // 404 and 409 are checked before the generic success test, so they become typed errors
            // that name the resource and not the response body.
            if (response.code() == 404) {
                throw new ResourceNotExistError(resourceType, resourceId);
            }
            if (response.code() == 409) {
                throw new ResourceAlreadyExistError(resourceType, resourceId);
            }
            if (!response.isSuccessful()) {
                // The body is read before the status checks, so this message can include the
                // server's error text.
                throw new ClientError(response.code(), "HTTP " + response.code() + " error: " + responseBody);
            }
            // A null type, as passed for DELETE, or an empty body both give null.
            return (type == null || responseBody.isEmpty()) ? null : JsonUtils.fromJson(responseBody, type);
        } catch (IOException e) {
            // Covers connect and read timeouts as well as failures while reading the body;
            // ClientErrors thrown above are not IOExceptions, so they pass through unchanged.
            throw new ClientError(0, "Request error: " + e.getMessage(), e);
        }
    }
}
