/*
 * Stub server (not part of the SDK): a small stand-in for the FastDFS-style file store that
 * FdfsService uploads voice records to. It keeps real files in a directory and speaks what
 * FdfsService speaks:
 *   POST /trunkupload?userid=&ts=&sign=  headers filename, filesize, optional fileid; body = one
 *        chunk. Checks the user, the signature (HMAC-SHA256 hex of userid + ts, keyed with the
 *        user's secret) and the expiry (ts is a deadline). Appends the chunk to the file named by
 *        the fileid header, or to a new file; answers {"size":<bytes held>,"fileid":"<id>"}.
 *   GET  /info/<fileid>  answers the same JSON for a stored file (404 when unknown).
 *   GET  /<fileid>       serves the stored bytes back (the download URL is <base url>/<fileid>).
 * Run: java -cp <classes> com.ralvalor.poc.stubs.fdfs.FileStoreServer <port> [appId secret [dir]]
 */
package com.ralvalor.poc.stubs.fdfs;

import com.ralvalor.poc.sdk.utils.IPHost;
import com.ralvalor.poc.stubs.StubHttpServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FileStoreServer extends StubHttpServer {

    /** The text FdfsService looks for in an error answer to tell an expired link. */
    public static final String MSG_EXPIRED = "链接已过期";

    private final String appId;
    private final String secret;
    private final File dir;
    private int fileCounter;
    /** How far this store's clock runs ahead of the machine's, in ms. */
    private volatile long clockSkewMillis;

    public FileStoreServer(String appId, String secret, File dir) {
        this.appId = appId;
        this.secret = secret;
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8189;
        String appId = args.length > 2 ? args[1] : IPHost.getFastDfsAppId();
        String secret = args.length > 2 ? args[2] : IPHost.getFastDfsSecret();
        File dir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("filestore").toFile();
        FileStoreServer store = new FileStoreServer(appId, secret, dir);
        store.start(port);
        System.out.println("file store on port " + store.getPort() + ", files in " + dir);
    }

    @Override
    public synchronized void start(int port) throws IOException {
        dir.mkdirs();
        super.start(port);
    }


    public void setClockSkewMillis(long clockSkewMillis) {
        this.clockSkewMillis = clockSkewMillis;
    }

    /** The stored file for an id, or null. */
    public File getFile(String fileId) {
        File file = new File(dir, fileId);
        return file.isFile() ? file : null;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            // The body is always read to its end, so the client sees the answer, not a broken pipe.
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && "/trunkupload".equals(path)) {
                upload(ex, body);
            } else if ("GET".equals(method) && path.startsWith("/info/")) {
                String info = null;
                synchronized (this) {
                    File file = getFile(path.substring("/info/".length()));
                    if (file != null) {
                        info = answer(file);
                    }
                }
                send(ex, info == null ? 404 : 200, info == null ? "no such file" : info);
            } else if ("GET".equals(method)) {
                byte[] bytes = null;
                synchronized (this) {
                    File file = getFile(path.substring(1));
                    if (file != null) {
                        bytes = Files.readAllBytes(file.toPath());
                    }
                }
                if (bytes == null) {
                    send(ex, 404, "no such file");
                } else {
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, bytes.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(bytes);
                    }
                }
            } else {
                send(ex, 404, "not found");
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, byte[] chunk) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String userId = query.get("userid");
        String ts = query.get("ts");
        String sign = query.get("sign");
        if (!appId.equals(userId)) {
            send(ex, 401, "unknown user");
            return;
        }
        long deadline;
        try {
            deadline = Long.parseLong(ts);
        } catch (NumberFormatException e) {
            send(ex, 400, "bad ts");
            return;
        }
        if (sign == null || !sign.equals(sign(secret, userId + ts))) {
            send(ex, 403, "bad sign");
            return;
        }
        if (deadline < System.currentTimeMillis() + clockSkewMillis) {
            send(ex, 403, MSG_EXPIRED);
            return;
        }
        String fileId = ex.getRequestHeaders().getFirst("fileid");
        File file;
        synchronized (this) {
            if (fileId == null || fileId.isEmpty()) {
                String name = ex.getRequestHeaders().getFirst("filename");
                name = name == null ? "" : URLDecoder.decode(name, "UTF-8");
                int dot = name.lastIndexOf('.');
                String ext = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
                file = new File(dir, String.format("f%06d_%d%s", ++fileCounter, System.nanoTime() & 0xffffff, ext));
                file.createNewFile();
            } else {
                file = getFile(fileId);
                if (file == null) {
                    send(ex, 404, "no such file");
                    return;
                }
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(chunk);
            }
        }
        send(ex, 200, answer(file));
    }

    private String answer(File file) {
        return "{\"size\":" + file.length() + ",\"fileid\":\"" + file.getName() + "\"}";
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
