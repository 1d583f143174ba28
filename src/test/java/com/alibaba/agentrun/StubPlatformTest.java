package com.alibaba.agentrun;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.stub.PlatformStub;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Runs a test class against the stand-in platform, started in-process on a free port. */
public abstract class StubPlatformTest {
    protected static PlatformStub platform;
    /** Both endpoints at the stand-in, and no access token, so each sandbox's own is fetched. */
    protected static AgentRunConfig config;

    @BeforeAll
    static void startPlatform() throws Exception {
        platform = new PlatformStub(0);
        config = AgentRunConfig.builder()
                .controlEndpoint(platform.getUrl())
                .dataEndpoint(platform.getUrl())
                .build();
    }

    @AfterAll
    static void stopPlatform() throws Exception {
        platform.stop();
    }

    protected static String uniqueName(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }
}
