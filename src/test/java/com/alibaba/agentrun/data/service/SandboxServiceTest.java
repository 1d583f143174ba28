package com.alibaba.agentrun.data.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.agentrun.StubPlatformTest;
import com.alibaba.agentrun.core.exception.ClientError;
import com.alibaba.agentrun.core.exception.ResourceAlreadyExistError;
import com.alibaba.agentrun.core.exception.ResourceNotExistError;
import com.alibaba.agentrun.core.model.sandbox.ExecutionResult;
import com.alibaba.agentrun.core.model.sandbox.TemplateInput;
import com.alibaba.agentrun.core.model.sandbox.TemplateType;
import com.alibaba.agentrun.data.api.DataApiClient;
import com.alibaba.agentrun.data.api.ResourceType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the sandbox service end to end: templates, sandbox lifecycle and ownership, cleanup when a
 * sandbox cannot become ready, code execution, file text and binary round trips, the live-view
 * URL, and raw data-plane calls. Sandboxes made by create or newSandbox are deleted by close,
 * while one obtained by get is deleted only by delete. The shared config has no access token, so
 * data-plane calls use the sandbox's own token.
 */
class SandboxServiceTest extends StubPlatformTest {

    private static SandboxService newSandbox() throws Exception {
        // Makes a fresh template name for each sandbox so tests never collide on a taken name.
        return SandboxService.create(TemplateType.CODE_INTERPRETER, uniqueName("template"), config);
    }

    private static TemplateInput templateInput(String name) {
        return TemplateInput.builderWithDefaults(TemplateType.CODE_INTERPRETER).templateName(name).build();
    }

    @Test
    void createMakesAReadySandboxThatCloseDeletes() throws Exception {
        String sandboxId;
        try (SandboxService sandbox = newSandbox()) {
            sandboxId = sandbox.getSandboxId();
            // create has already waited for readiness, since the sandbox is READY right away.
            assertTrue(sandbox.getSandbox().isReady());
            assertEquals(sandboxId, SandboxService.get(sandboxId, config).getSandboxId());
        }
        // The sandbox id was read before close; close deleted it, so get now fails with 404.
        assertThrows(ResourceNotExistError.class, () -> SandboxService.get(sandboxId, config));
    }

    @Test
    void getRefreshesAnExistingSandboxThatCloseLeavesAndDeleteRemoves() throws Exception {
        String templateName = uniqueName("template");
        SandboxService.createTemplate(templateInput(templateName), config);
        // The service returned here is not closed, so the sandbox stays until delete below.
        String sandboxId = SandboxService.createFromTemplate(templateName, config).getSandboxId();

        SandboxService fetched = SandboxService.get(sandboxId, config);
        assertEquals(templateName, fetched.refresh().getSandbox().getTemplateName());
        // close on a fetched instance must not delete it, as the following get shows.
        fetched.close();
        assertEquals(sandboxId, SandboxService.get(sandboxId, config).getSandboxId());

        fetched.delete();
        assertThrows(ResourceNotExistError.class, () -> SandboxService.get(sandboxId, config));
    }

    @Test
    void aSandboxThatFailsToGetReadyIsDeletedBeforeTheErrorReachesTheCaller() throws Exception {
        String templateName = uniqueName("template");
        SandboxService.createTemplate(templateInput(templateName), config);
        HttpClient http = HttpClient.newHttpClient();
        // Marks the template FAILED by a raw PUT to the platform, bypassing the client, so no
        // sandbox built from it can become ready.
        http.send(HttpRequest.newBuilder(URI.create(platform.getUrl() + "/templates/" + templateName))
                .PUT(HttpRequest.BodyPublishers.ofString("{\"status\":\"FAILED\"}")).build(), BodyHandlers.discarding());

        // Any unchecked exception passes, then listing sandboxes for the template must give "[]",
        // proving the failed sandbox was deleted.
        assertThrows(RuntimeException.class, () -> SandboxService.createFromTemplate(templateName, config));
        assertEquals("[]", http.send(HttpRequest.newBuilder(URI.create(platform.getUrl() + "/sandboxes?templateName="
                + templateName)).build(), BodyHandlers.ofString()).body());
    }

    @Test
    void templateNamesAreTakenUntilDeleted() throws Exception {
        String templateName = uniqueName("template");
        assertEquals(templateName, SandboxService.createTemplate(templateInput(templateName), config).getTemplateName());
        assertThrows(ResourceAlreadyExistError.class,
                () -> SandboxService.createTemplate(templateInput(templateName), config));

        SandboxService.deleteTemplate(templateName, config);
        // Once the template is deleted, creating a sandbox from it gets a 404, labelled as a
        // missing template.
        assertThrows(ResourceNotExistError.class, () -> SandboxService.createFromTemplate(templateName, config));
    }

    @Test
    void executeGivesTheScriptsOutputAndExitCode() throws Exception {
        try (SandboxService sandbox = newSandbox()) {
            ExecutionResult ok = sandbox.getContext().execute("print(6 * 7)");
            // print adds a newline, so stdout is "42\n" and not "42".
            assertEquals("42\n", ok.getStdout());
            assertEquals(0, ok.getExitCode());

            // sys.exit with a string writes it to stderr and exits with status 1.
            ExecutionResult failed = sandbox.getContext().execute("import sys; sys.exit('boom')");
            assertTrue(failed.getStderr().contains("boom"), failed.getStderr());
            assertNotEquals(0, failed.getExitCode());
        }
    }

    @Test
    void filesAreWrittenReadAndDeleted() throws Exception {
        try (SandboxService sandbox = newSandbox()) {
            // A non-ASCII character and an embedded newline check that text comes back unchanged;
            // the path also includes a directory.
            sandbox.getFile().write("/notes/today.txt", "héllo\nworld");
            assertEquals("héllo\nworld", sandbox.getFile().read("/notes/today.txt"));

            sandbox.getFile().delete("/notes/today.txt");
            ClientError error = assertThrows(ClientError.class, () -> sandbox.getFile().read("/notes/today.txt"));
            // assertThrows accepts subclasses, and the check needs only the 404 code.
            assertEquals(404, error.getCode());
        }
    }

    @Test
    void uploadThenDownloadGivesTheSameBytes(@TempDir Path dir) throws Exception {
        // The bytes include zero, values above 127, and line-ending bytes 10 and 13, so any text
        // decoding or newline conversion would alter the copy.
        byte[] bytes = {0, 1, (byte) 0xff, (byte) 0xc3, 10, 13, 42};
        Path local = Files.write(dir.resolve("in.bin"), bytes);
        Path copy = dir.resolve("out.bin");
        try (SandboxService sandbox = newSandbox()) {
            sandbox.getFile().upload(local.toString(), "/data/in.bin");
            sandbox.getFile().download("/data/in.bin", copy.toString());
        }
        // The check runs after close, because download has already written the local copy.
        assertArrayEquals(bytes, Files.readAllBytes(copy));
    }

    @Test
    void vncUrlIsTheLiveviewWebSocketWithTheSandboxToken() throws Exception {
        try (SandboxService sandbox = newSandbox()) {
            String sandboxId = sandbox.getSandboxId();
            String token = sandbox.getControlApi().getAccessToken(sandboxId);
            assertEquals(platform.getUrl().replace("http://", "ws://") + "/sandboxes/" + sandboxId
                    + "/ws/liveview?token=" + token, sandbox.getVncUrl());
        }
    }

    @Test
    void rawDataPlaneCallsNeedTheSandboxToken() throws Exception {
        try (SandboxService sandbox = newSandbox()) {
            String sandboxId = sandbox.getSandboxId();
            // A client built directly on the base path "sandboxes/<id>"; since the config has no
            // token, one is set explicitly on the next line.
            DataApiClient client = new DataApiClient(sandboxId, ResourceType.SANDBOX, config, "sandboxes/" + sandboxId);
            client.setAccessToken(sandbox.getControlApi().getAccessToken(sandboxId));

            client.post("files", Map.of("path", "raw.txt", "content", "raw"));
            assertEquals("raw", client.get("files", Map.of("path", "raw.txt")).get("content"));
            // After the delete, the same get must return a 404.
            client.delete("files", Map.of("path", "raw.txt"), null);
            assertEquals(404, assertThrows(ClientError.class,
                    () -> client.get("files", Map.of("path", "raw.txt"))).getCode());

            DataApiClient withoutToken =
                    new DataApiClient(sandboxId, ResourceType.SANDBOX, config, "sandboxes/" + sandboxId);
            // A second client without setAccessToken is refused with 401, showing that the token
            // is required.
            assertEquals(401, assertThrows(ClientError.class,
                    () -> withoutToken.get("files", Map.of("path", "raw.txt"))).getCode());
        }
    }
}
