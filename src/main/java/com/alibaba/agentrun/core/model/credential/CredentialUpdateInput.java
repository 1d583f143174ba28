/*
 * Body of the PUT that updates a credential addressed by name in the path.
 */
package com.alibaba.agentrun.core.model.credential;

import lombok.Builder;
import lombok.Getter;

/**
 * 更新凭证的参数。
 */
@Getter
@Builder
public class CredentialUpdateInput {
    private final String description;
}
