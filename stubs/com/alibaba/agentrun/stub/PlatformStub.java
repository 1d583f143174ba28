/*
 * Stand-in for the cloud platform, for the tests and the README's example. It is not the platform:
 * one small HTTP server on this machine that serves the control-plane paths of the control APIs and
 * the data-plane paths of DataApiClient and SandboxDataApi, keeps everything in memory, gives each
 * sandbox a folder and an access token of its own, and runs sandbox code with the local python3.
 */
package com.alibaba.agentrun.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;

public final class PlatformStub {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** A control-plane resource kind, kept in memory under its key field, in creation order. */
    private static final class Kind {
        final String keyField;
        final String idField;
        final String uniqueField;
        final boolean hasStatus;
        final Map<String, Map<String, Object>> items = new LinkedHashMap<>();

        Kind(String keyField, String idField, String uniqueField, boolean hasStatus) {
            this.keyField = keyField;
            this.idField = idField;
            this.uniqueField = uniqueField;
            this.hasStatus = hasStatus;
        }
    }

    /** An error answer. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Kind templates = new Kind("templateName", null, "templateName", true);
    private final Kind sandboxes = new Kind("sandboxId", "sandboxId", null, true);
    private final Map<String, Kind> kinds = Map.of("templates", templates, "sandboxes", sandboxes,
            "agent-runtimes", new Kind("agentRuntimeId", "agentRuntimeId", "agentRuntimeName", true),
            "credentials", new Kind("credentialName", "credentialId", "credentialName", false));
    private final Map<String, String> tokens = new HashMap<>();
    private final Path root;
    private final HttpServer server;

    /**
     * Starts the stand-in on this machine's loopback address.
     *
     * @param port the port, 0 for a free one
     */
    public PlatformStub(int port) throws IOException {
        root = Files.createTempDirectory("agentrun-stub");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PlatformStub stub = new PlatformStub(Integer.parseInt(args[0]));
        System.out.println("Stand-in platform listening on " + stub.getUrl());
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * The handler is synchronized, so every request waits for the one before it, including a code
     * run that can take up to 60 seconds; the cloud platform, unlike this stub, serves requests
     * concurrently.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = route(exchange);
        } catch (Failure e) {
            status = e.status;
            reply = Map.of("message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = Map.of("message", String.valueOf(e));
        }
        byte[] out = (reply instanceof byte[]) ? (byte[]) reply : JSON.writeValueAsBytes(reply);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/", 3);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }

        if (path.length == 3 && path[0].equals("sandboxes")) {
            if (path[2].equals("accessToken")) {
                return Map.of("accessToken", tokenOf(path[1]));
            }
            return dataPlane(exchange, method, path[1], path[2], query);
        }
        Kind kind = kinds.get(path[0]);
        if (kind == null || path.length > 2) {
            throw new Failure(404, "No such path: " + exchange.getRequestURI().getPath());
        }
        if (path.length == 1 && method.equals("POST")) {
            return create(kind, readJson(exchange));
        }
        if (path.length == 1 && method.equals("GET")) {
            return list(kind, query);
        }
        Map<String, Object> item = kind.items.get(path[1]);
        if (item == null) {
            throw new Failure(404, "Not found: " + path[1]);
        }
        switch (method) {
            case "GET":
                return item;
            case "PUT":
                item.putAll(readJson(exchange));
                return item;
            case "DELETE":
                kind.items.remove(path[1]);
                tokens.remove(path[1]);
                return Map.of();
            default:
                throw new Failure(405, "Method not allowed: " + method);
        }
    }

    /**
     * Creation answers CREATING; the item reads READY from then on, except that a sandbox reads
     * as its template stands.
     */
    private Object create(Kind kind, Map<String, Object> item) throws IOException {
        if (kind.idField != null) {
            item.put(kind.idField, UUID.randomUUID().toString());
        }
        Object unique = (kind.uniqueField != null) ? item.get(kind.uniqueField) : null;
        if (unique != null && kind.items.values().stream().anyMatch(i -> unique.equals(i.get(kind.uniqueField)))) {
            throw new Failure(409, "Already exists: " + unique);
        }
        String key = (String) item.get(kind.keyField);
        if (key == null) {
            throw new Failure(400, "Missing " + kind.keyField);
        }
        if (kind == sandboxes) {
            if (!templates.items.containsKey(item.get("templateName"))) {
                throw new Failure(404, "No such template: " + item.get("templateName"));
            }
            tokens.put(key, UUID.randomUUID().toString().replace("-", ""));
            Files.createDirectories(root.resolve(key));
        }
        kind.items.put(key, item);
        if (!kind.hasStatus) {
            return item;
        }
        item.put("status", kind == sandboxes ? templates.items.get(item.get("templateName")).get("status") : "READY");
        Map<String, Object> created = new LinkedHashMap<>(item);
        created.put("status", "CREATING");
        return created;
    }

    /** Query fields filter by equality, except pageNumber and pageSize, which page the result. */
    private List<Map<String, Object>> list(Kind kind, Map<String, String> query) {
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", String.valueOf(Integer.MAX_VALUE)));
        int pageNumber = Integer.parseInt(query.getOrDefault("pageNumber", "1"));
        query.remove("pageSize");
        query.remove("pageNumber");
        return kind.items.values().stream()
                .filter(item -> query.entrySet().stream()
                        .allMatch(e -> e.getValue().equals(String.valueOf(item.get(e.getKey())))))
                .skip((long) (pageNumber - 1) * pageSize)
                .limit(pageSize)
                .collect(Collectors.toList());
    }

    private String tokenOf(String sandboxId) {
        String token = tokens.get(sandboxId);
        if (token == null) {
            throw new Failure(404, "No such sandbox: " + sandboxId);
        }
        return token;
    }

    private Object dataPlane(HttpExchange exchange, String method, String sandboxId, String operation,
            Map<String, String> query) throws Exception {
        if (!tokenOf(sandboxId).equals(exchange.getRequestHeaders().getFirst("Agentrun-Access-Token"))) {
            throw new Failure(401, "Wrong or missing access token");
        }
        Path folder = root.resolve(sandboxId);
        switch (method + " " + operation) {
            case "POST contexts/execute":
                return execute(folder, (String) readJson(exchange).get("code"));
            case "POST files": {
                Map<String, Object> body = readJson(exchange);
                Path file = fileIn(folder, (String) body.get("path"));
                if (Boolean.TRUE.equals(body.get("createDir"))) {
                    Files.createDirectories(file.getParent());
                }
                Files.writeString(file, (String) body.get("content"));
                return Map.of("path", body.get("path"));
            }
            case "GET files":
                return Map.of("path", query.get("path"),
                        "content", Files.readString(existingFileIn(folder, query.get("path"))));
            case "DELETE files":
                Files.delete(existingFileIn(folder, query.get("path")));
                return Map.of();
            case "POST filesystem/upload":
                return upload(exchange, folder);
            case "GET filesystem/download":
                return Files.readAllBytes(existingFileIn(folder, query.get("path")));
            default:
                throw new Failure(404, "No such operation: " + method + " " + operation);
        }
    }

    /** A sandbox path, absolute or not, resolved inside the sandbox's folder. */
    private static Path fileIn(Path folder, String path) {
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(folder) || file.equals(folder)) {
            throw new Failure(400, "Path outside the sandbox: " + path);
        }
        return file;
    }

    private static Path existingFileIn(Path folder, String path) {
        Path file = fileIn(folder, path);
        if (!Files.isRegularFile(file)) {
            throw new Failure(404, "No such file: " + path);
        }
        return file;
    }

    private Map<String, Object> upload(HttpExchange exchange, Path folder) throws IOException {
        MediaType type = MediaType.get(exchange.getRequestHeaders().getFirst("Content-Type"));
        String target = null;
        byte[] content = null;
        try (MultipartReader reader = new MultipartReader(
                ResponseBody.create(exchange.getRequestBody().readAllBytes(), type))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = part.headers().get("Content-Disposition");
                byte[] bytes = part.body().readByteArray();
                if (disposition.contains("name=\"path\"")) {
                    target = new String(bytes, StandardCharsets.UTF_8);
                } else if (disposition.contains("name=\"file\"")) {
                    content = bytes;
                }
            }
        }
        if (target == null || content == null) {
            throw new Failure(400, "Upload needs a path and a file");
        }
        Path file = fileIn(folder, target);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return Map.of("path", target, "size", content.length);
    }

    private Map<String, Object> execute(Path folder, String code) throws Exception {
        Path stdout = Files.createTempFile(root, "stdout", ".txt");
        Path stderr = Files.createTempFile(root, "stderr", ".txt");
        Process process = new ProcessBuilder("python3", "-c", code)
                .directory(folder.toFile())
                .redirectOutput(stdout.toFile())
                .redirectError(stderr.toFile())
                .start();
        // A run still going after 60 seconds is killed, and its exit value and whatever output it
        // wrote up to then are still returned with status 200, so a timeout gives no error answer
        // of its own in this stub.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        Map<String, Object> result = Map.of("stdout", Files.readString(stdout),
                "stderr", Files.readString(stderr), "exitCode", process.exitValue());
        Files.delete(stdout);
        Files.delete(stderr);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        return JSON.readValue(exchange.getRequestBody(), LinkedHashMap.class);
    }
}
