package com.alibaba.agentrun.core.util;

/**
 * 敏感信息脱敏。
 */
public final class MaskUtils {
    private MaskUtils() {
    }

    /**
     * Keeps the first and last four characters of a token; a token of eight characters or fewer is
     * masked whole.
     */
    public static String maskToken(String token) {
        if (token == null) {
            return null;
        }
        if (token.length() <= 8) {
            return "****";
        }
        return token.substring(0, 4) + "****" + token.substring(token.length() - 4);
    }
}
