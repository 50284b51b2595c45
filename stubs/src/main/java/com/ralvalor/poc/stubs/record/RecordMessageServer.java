/*
 * Stub server (not part of the SDK): a small stand-in for the MIS record-message server that
 * IRecordApi (RecordBusiness) talks to. It keeps talk-group voice messages in memory, per group,
 * and answers IRecordApi's four POST paths with {"code":0|n,"msg":..,"data":..}:
 *   ...createtalkgroupmessagefromddserver/global   {groupUri, owner, fileUrl, fileSize} -> new id
 *   ...removetalkgroupmessagebyidfromddserver/global  {talkGroupMessageId} -> deletes it
 *   ...canceltalkgroupmessagebygroupurifromddserver/global {talkGroupMessageId} -> withdraws it
 *   ...gettalkgroupmessagebysynctimeandorderfromddserver/global {groupUri, syncTime, page,
 *        pageSize} -> the group's messages created at or before syncTime (0: now), newest first.
 * Run: java -cp <classes>:<gson jar> com.ralvalor.poc.stubs.record.RecordMessageServer <port>
 */
package com.ralvalor.poc.stubs.record;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.poc.stubs.StubHttpServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes a request by checking for POST and a JSON object body (404 or 400 otherwise), cutting the
 * operation name from between PREFIX and SUFFIX, and running its handler under this object's lock,
 * so groups and idCounter change one request at a time. Each handler's code/msg/data map goes out
 * as JSON with HTTP 200, even when code is 1 or 2. Ids run msg1, msg2 and so on; cancel only sets
 * a flag that sync skips, while remove takes the message out of its group. Sync walks a group
 * backwards, newest added first, and clamps the window: page 0 becomes 1, and pageSize 0 gives 20,
 * so page 2 covers matches 20 to 39.
 */
public class RecordMessageServer extends StubHttpServer {

    private static final String PREFIX = "/mis/talk.talkgroupmessage.";
    private static final String SUFFIX = "fromddserver/global";
    public static final int CODE_OK = 0;
    public static final int CODE_BAD_REQUEST = 1;
    public static final int CODE_NOT_FOUND = 2;
    private static final int DEFAULT_PAGE_SIZE = 20;

    private static class Message {
        String talkGroupMessageId;
        String groupUri;
        String owner;
        String fileUrl;
        String fileSize;
        String createTime;
        transient long createMillis;
        transient boolean canceled;
    }

    private final Gson gson = new Gson();
    /** groupUri -> its messages, oldest first. */
    private final Map<String, List<Message>> groups = new HashMap<>();
    private long idCounter;

    public static void main(String[] args) throws IOException {
        RecordMessageServer mis = new RecordMessageServer();
        mis.start(args.length > 0 ? Integer.parseInt(args[0]) : 8190);
        System.out.println("record-message server on port " + mis.getPort());
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (!"POST".equals(ex.getRequestMethod()) || !path.startsWith(PREFIX) || !path.endsWith(SUFFIX)) {
                send(ex, 404, "not found");
                return;
            }
            JsonObject req;
            try {
                req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, "bad json");
                return;
            }
            String op = path.substring(PREFIX.length(), path.length() - SUFFIX.length());
            Object answer;
            synchronized (this) {
                switch (op) {
                    case "createtalkgroupmessage":
                        answer = create(req);
                        break;
                    case "removetalkgroupmessagebyid":
                        answer = remove(req);
                        break;
                    case "canceltalkgroupmessagebygroupuri":
                        answer = cancel(req);
                        break;
                    case "gettalkgroupmessagebysynctimeandorder":
                        answer = sync(req);
                        break;
                    default:
                        send(ex, 404, "not found");
                        return;
                }
            }
            send(ex, 200, gson.toJson(answer));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> create(JsonObject req) {
        Message m = new Message();
        m.groupUri = str(req, "groupUri");
        m.owner = str(req, "owner");
        m.fileUrl = str(req, "fileUrl");
        m.fileSize = str(req, "fileSize");
        if (m.groupUri == null || m.owner == null || m.fileUrl == null) {
            return result(CODE_BAD_REQUEST, "groupUri, owner and fileUrl are required", null);
        }
        m.talkGroupMessageId = "msg" + (++idCounter);
        m.createMillis = System.currentTimeMillis();
        m.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(m.createMillis));
        groups.computeIfAbsent(m.groupUri, k -> new ArrayList<>()).add(m);
        return result(CODE_OK, "success", m.talkGroupMessageId);
    }

    private Map<String, Object> remove(JsonObject req) {
        Message m = find(str(req, "talkGroupMessageId"));
        if (m == null) {
            return result(CODE_NOT_FOUND, "no such message", null);
        }
        groups.get(m.groupUri).remove(m);
        return result(CODE_OK, "success", null);
    }

    private Map<String, Object> cancel(JsonObject req) {
        Message m = find(str(req, "talkGroupMessageId"));
        if (m == null || m.canceled) {
            return result(CODE_NOT_FOUND, "no such message", null);
        }
        m.canceled = true;
        return result(CODE_OK, "success", null);
    }

    private Map<String, Object> sync(JsonObject req) {
        String groupUri = str(req, "groupUri");
        if (groupUri == null) {
            return result(CODE_BAD_REQUEST, "groupUri is required", null);
        }
        long syncTime = req.has("syncTime") ? req.get("syncTime").getAsLong() : 0;
        int page = req.has("page") ? req.get("page").getAsInt() : 1;
        int pageSize = req.has("pageSize") ? req.get("pageSize").getAsInt() : 0;
        if (syncTime <= 0) {
            syncTime = System.currentTimeMillis();
        }
        page = Math.max(page, 1);
        pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
        List<Message> matching = new ArrayList<>();
        List<Message> all = groups.getOrDefault(groupUri, new ArrayList<>());
        for (int i = all.size() - 1; i >= 0; i--) {
            Message m = all.get(i);
            if (!m.canceled && m.createMillis <= syncTime) {
                matching.add(m);
            }
        }
        int from = Math.min((page - 1) * pageSize, matching.size());
        int to = Math.min(from + pageSize, matching.size());
        return result(CODE_OK, "success", new ArrayList<>(matching.subList(from, to)));
    }

    private Message find(String id) {
        if (id == null) {
            return null;
        }
        for (List<Message> list : groups.values()) {
            for (Message m : list) {
                if (id.equals(m.talkGroupMessageId)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> result(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("data", data);
        return map;
    }

    private static String str(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }
}
