/*
 * Credential parsed from control-plane JSON; unknown response fields are ignored.
 */
package com.alibaba.agentrun.core.model.credential;

import lombok.Data;

/**
 * 凭证。
 */
@Data
public class Credential {
    private String credentialId;
    private String credentialName;
    private String description;
}
