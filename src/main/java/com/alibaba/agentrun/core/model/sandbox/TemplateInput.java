package com.alibaba.agentrun.core.model.sandbox;

import lombok.Builder;
import lombok.Getter;

/**
 * 创建模板的参数。
 */
@Getter
@Builder
public class TemplateInput {
    private final String templateName;
    private final TemplateType templateType;

    /**
     * @return a builder with the given template type set
     */
    public static TemplateInputBuilder builderWithDefaults(TemplateType templateType) {
        return builder().templateType(templateType);
    }
}
