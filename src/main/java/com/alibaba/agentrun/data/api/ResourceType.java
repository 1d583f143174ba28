/*
 * Kinds of data-plane resource; SANDBOX is the only one.
 */
package com.alibaba.agentrun.data.api;

/**
 * 数据面资源类型。
 */
public enum ResourceType {
    SANDBOX
}
