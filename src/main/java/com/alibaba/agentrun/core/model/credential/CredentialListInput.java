/*
 * Paging query whose non-null fields become query parameters, for example pageNumber=2&pageSize=2.
 */
package com.alibaba.agentrun.core.model.credential;

import lombok.Builder;
import lombok.Getter;

/**
 * 分页列出凭证的参数。
 */
@Getter
@Builder
public class CredentialListInput {
    private final Integer pageNumber;
    private final Integer pageSize;
}
