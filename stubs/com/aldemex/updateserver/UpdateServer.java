/*
 * Stand-in for the update server (the maker's update service is not reachable here): a small
 * working HTTP server of our own on this machine's loopback, started by tests and by the start
 * run; the app reaches it through the system property mcc.update.server.
 */
package com.aldemex.updateserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints (POST bodies are JSON, answers are {"ret":0,"errorCode":0,"msg":...,"data":...}):
 * <ul>
 * <li>appservice/appVersion/checkUpdate: the newest release above appVersion for appId and
 * envType, with appUrl, pkgMD5 and pkgFileSize taken from its file; else data.updated false.</li>
 * <li>appVersion/getVersionInfoList: releases for appId and envType, by "versions" (a list),
 * "beginVersion"/"endVersion" (a range, both ends included) or "version" (all after it).</li>
 * <li>appservice/appVersion/reportGrayTagsInfo: keeps UDID, alias and tags, and echoes them.</li>
 * <li>packages/NAME: the package file NAME, with its size as Content-Length; a Range request
 * gets the rest from its start.</li>
 * </ul>
 * Start: {@code new UpdateServer(dir).start(0)} then {@code System.setProperty(DOMAIN_PROPERTY,
 * server.getDomain())}; or, as its own process, {@code main(port, dir)} with dir/releases.json
 * (a JSON array of UpdateRelease).
 */
public class UpdateServer {
    /** The system property the update plug-in reads for the server address. */
    public static final String DOMAIN_PROPERTY = "mcc.update.server";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File packageDir;
    private final List<UpdateRelease> releases = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> grayTags = new ConcurrentHashMap<>();
    private HttpServer server;

    public UpdateServer(File packageDir) {
        this.packageDir = packageDir;
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[1]));
        byte[] list = Files.readAllBytes(new File(args[1], "releases.json").toPath());
        server.releases.addAll(JSON.parseArray(new String(list, StandardCharsets.UTF_8), UpdateRelease.class));
        server.start(Integer.parseInt(args[0]));
        System.out.println("update server: " + server.getDomain() + " (-D" + DOMAIN_PROPERTY + "=" + server.getDomain() + ")");
    }

    /** Adds a release whose package is the file of that name in the package folder. */
    public UpdateRelease addRelease(String appId, String envType, String version, String pkgType, String file) {
        UpdateRelease release = new UpdateRelease();
        release.appId = appId;
        release.envType = envType;
        release.version = version;
        release.pkgType = pkgType;
        release.file = file;
        release.info = appId + " " + version;
        release.updateHints = "版本 " + version;
        releases.add(release);
        return release;
    }

    /** What reportGrayTagsInfo kept for this device, or null. */
    public JSONObject getGrayTags(String udid) {
        return grayTags.get(udid);
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public UpdateServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/appservice/appVersion/checkUpdate", new JsonHandler() {
            @Override
            Object answer(JSONObject body) throws IOException {
                return checkUpdate(body);
            }
        });
        server.createContext("/appVersion/getVersionInfoList", new JsonHandler() {
            @Override
            Object answer(JSONObject body) throws IOException {
                return versionInfoList(body);
            }
        });
        server.createContext("/appservice/appVersion/reportGrayTagsInfo", new JsonHandler() {
            @Override
            Object answer(JSONObject body) {
                JSONObject tags = new JSONObject();
                tags.put("UDID", body.getString("UDID"));
                tags.put("alias", body.getString("alias"));
                tags.put("tags", body.getString("tags"));
                grayTags.put(String.valueOf(body.getString("UDID")), tags);
                return tags;
            }
        });
        server.createContext("/packages/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/packages/".length());
                File file = new File(packageDir, name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                    send(exchange, 404, new byte[0]);
                } else {
                    // "Range: bytes=FROM-" or "bytes=FROM-END" resumes: 206 with the bytes from FROM
                    // on; an end below the start makes the range invalid, and it is ignored.
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                    if (range.matches() && (range.group(2).isEmpty() || Long.parseLong(range.group(2)) >= Long.parseLong(range.group(1)))) {
                        int from = (int) Math.min(Long.parseLong(range.group(1)), bytes.length);
                        send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length));
                    } else {
                        send(exchange, 200, bytes);
                    }
                }
            }
        });
        server.start();
        return this;
    }

    /** The address to give the app, ending with "/". */
    public String getDomain() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private JSONObject checkUpdate(JSONObject body) throws IOException {
        UpdateRelease newest = null;
        for (UpdateRelease release : matching(body)) {
            if (compare(release.version, body.getString("appVersion")) > 0
                    && (newest == null || compare(release.version, newest.version) > 0)) {
                newest = release;
            }
        }
        if (newest == null) {
            JSONObject none = new JSONObject();
            none.put("updated", false);
            return none;
        }
        return describe(newest);
    }

    private JSONArray versionInfoList(JSONObject body) throws IOException {
        JSONArray versions = body.getJSONArray("versions");
        String begin = body.getString("beginVersion");
        String end = body.getString("endVersion");
        String after = body.getString("version");
        List<UpdateRelease> found = new ArrayList<>();
        for (UpdateRelease release : matching(body)) {
            String v = release.version;
            if (versions != null ? versions.contains(v)
                    : begin != null || end != null ? (begin == null || compare(v, begin) >= 0) && (end == null || compare(v, end) <= 0)
                    : after != null && compare(v, after) > 0) {
                found.add(release);
            }
        }
        found.sort((a, b) -> compare(a.version, b.version));
        JSONArray list = new JSONArray();
        for (UpdateRelease release : found) {
            list.add(describe(release));
        }
        return list;
    }

    private List<UpdateRelease> matching(JSONObject body) {
        List<UpdateRelease> list = new ArrayList<>();
        for (UpdateRelease release : releases) {
            if (release.appId.equals(body.getString("appId")) && release.envType.equals(body.getString("envType"))) {
                list.add(release);
            }
        }
        return list;
    }

    /** A release as the app reads it; MD5 and size are read from its file now. */
    private JSONObject describe(UpdateRelease release) throws IOException {
        File file = new File(packageDir, release.file);
        JSONObject data = new JSONObject();
        data.put("updated", true);
        data.put("id", String.valueOf(releases.indexOf(release) + 1));
        data.put("version", release.version);
        data.put("pkgType", release.pkgType);
        data.put("appUrl", getDomain() + "packages/" + release.file);
        data.put("pkgMD5", md5(file));
        data.put("pkgFileSize", file.length());
        data.put("method", release.method);
        data.put("completeTrigger", release.completeTrigger);
        data.put("networkRequire", release.networkRequire);
        data.put("strategyTrigger", release.strategyTrigger);
        data.put("info", release.info);
        data.put("updateHints", release.updateHints);
        return data;
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Numeric comparison of dotted versions, "1.0.10" > "1.0.9"; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a JSON body and wraps the answer; a bad body gets ret 1. */
    private abstract static class JsonHandler implements HttpHandler {
        abstract Object answer(JSONObject body) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            JSONObject reply = new JSONObject();
            int code = 200;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject body = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                reply.put("ret", 0);
                reply.put("errorCode", 0);
                reply.put("msg", "success");
                reply.put("data", answer(body == null ? new JSONObject() : body));
            } catch (RuntimeException e) {
                code = 400;
                reply.put("ret", 1);
                reply.put("errorCode", 400);
                reply.put("msg", String.valueOf(e.getMessage()));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, code, reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
