/*
 * Converts between objects and JSON through one shared Jackson mapper that omits null fields on
 * write and ignores unknown fields on read, turning Jackson's checked exceptions into
 * IllegalArgumentException.
 */
package com.alibaba.agentrun.core.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具：null 字段不写出，未知字段读时忽略。
 */
public final class JsonUtils {
    /**
     * A configured ObjectMapper is thread-safe, so every caller shares this single instance;
     * NON_NULL is also what drops unset fields from query objects in ControlApi.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Unchecked, so malformed JSON from a server surfaces as IllegalArgumentException and
            // not as ClientError.
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // value must be non-null here; getClass names the type that failed to serialise.
            throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName(), e);
        }
    }
}
