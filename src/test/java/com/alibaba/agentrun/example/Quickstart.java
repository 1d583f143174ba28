package com.alibaba.agentrun.example;

import com.alibaba.agentrun.core.config.AgentRunConfig;
import com.alibaba.agentrun.core.model.sandbox.ExecutionResult;
import com.alibaba.agentrun.core.model.sandbox.TemplateType;
import com.alibaba.agentrun.data.service.SandboxService;

import java.util.UUID;

/**
 * The README's example: a sandbox from a new template, a file written and read, code run, the
 * sandbox closed. Settings come from the AGENTRUN_* environment variables.
 */
public class Quickstart {
    public static void main(String[] args) throws Exception {
        AgentRunConfig config = AgentRunConfig.fromEnvironment();
        String templateName = "quickstart-" + UUID.randomUUID();

        try (SandboxService sandbox = SandboxService.create(TemplateType.CODE_INTERPRETER, templateName, config)) {
            sandbox.getFile().write("/hello.txt", "Hello from the sandbox");
            System.out.println("File: " + sandbox.getFile().read("/hello.txt"));

            ExecutionResult result = sandbox.getContext().execute("print(open('hello.txt').read().upper())");
            System.out.println("Code output: " + result.getStdout().trim() + " (exit code " + result.getExitCode() + ")");
        }
    }
}
