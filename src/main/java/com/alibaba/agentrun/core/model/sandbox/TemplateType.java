/*
 * Kinds of sandbox template; Jackson writes each by its constant name, for example
 * CODE_INTERPRETER.
 */
package com.alibaba.agentrun.core.model.sandbox;

/**
 * 模板类型。
 */
public enum TemplateType {
    CODE_INTERPRETER
}
