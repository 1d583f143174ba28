/*
 * Languages that code can be executed in, each carrying its lowercase wire value.
 */
package com.alibaba.agentrun.core.model.sandbox;

/**
 * 代码执行语言。
 */
public enum CodeLanguage {
    PYTHON("python");

    /**
     * Wire form of the language, which differs from the constant name (PYTHON gives "python").
     */
    private final String value;

    CodeLanguage(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
