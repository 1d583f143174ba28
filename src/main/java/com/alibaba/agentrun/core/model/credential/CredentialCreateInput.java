/*
 * Create request for a credential; the name also labels any 404 or 409 error.
 */
package com.alibaba.agentrun.core.model.credential;

import lombok.Builder;
import lombok.Getter;

/**
 * 创建凭证的参数。
 */
@Getter
@Builder
public class CredentialCreateInput {
    private final String credentialName;
    private final String description;
}
