/*
 * Starts an Api client on a background thread and exposes its state. It also reports which local
 * TCP port the client maps for a given endpoint port, and sends an import request through one of
 * those ports. init must run first, since endpointPort returns 0 while client is null and
 * postImport fails fast until endpoint 9079 has a port. postImport and pollImport work as an
 * asynchronous pair: postImport returns an id at once, and a worker thread later stores a JSON
 * reply under it, which pollImport hands out a single time.
 */
package com.uu.shield;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import cn.ay.clinkapi.Api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class ShieldBridge {
    /**
     * Written once by the init thread and read by callers on other threads, hence volatile; it
     * stays null until init has created it.
     */
    private static volatile Api client;
    /**
     * Moves from "starting" to "ready" or to a string beginning "error:", and no shown code ever
     * resets it.
     */
    private static volatile String state = "starting";
    /**
     * Finished import replies keyed by request id; pollImport removes each entry as it hands it
     * out.
     */
    private static final ConcurrentHashMap<Integer, String> jobs = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, so ids start above 0.
     */
    private static final AtomicInteger next = new AtomicInteger();

    public static void init(final Application app) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long total = SystemClock.elapsedRealtime();
                    Log.i("UUShield", "SDK initialization begin");
                    String license = readAll(app.getAssets().open("yuncai-license.txt")).trim();
                    client = new Api();
                    client.dunSetAutoChangePort(1);
                    long startTime = SystemClock.elapsedRealtime();
                    int code = client.start(license);
                    Log.i("UUShield", "SDK initial start returned code=" + code
                            + " duration_ms=" + (SystemClock.elapsedRealtime() - startTime));
                    // Calls start up to 60 times, one second apart, so startup waits about a
                    // minute. Success needs code 150 and a mapped port for both 8001 and 9079.
                    for (int attempt = 0; attempt < 60; attempt++) {
                        if (code == 150 && endpointPort(8001) > 0 && endpointPort(9079) > 0) {
                            state = "ready";
                            Log.i("UUShield", "Yuncai SDK ready duration_ms="
                                    + (SystemClock.elapsedRealtime() - total)
                                    + " api=" + endpointPort(9079)
                                    + " hall=" + endpointPort(8001));
                            return;
                        }
                        // A code of 0, or 150 without both ports, means keep waiting; any other
                        // code aborts startup at once.
                        if (code != 0 && code != 150) {
                            throw new IOException("SDK start code " + code);
                        }
                        Thread.sleep(1000);
                        code = client.start(license);
                    }
                    throw new IOException("SDK startup timeout");
                } catch (Throwable error) {
                    state = "error:游戏连接失败，请检查网络后重开游戏";
                    Log.e("UUShield", "Yuncai startup failed", error);
                }
            }
        }, "YuncaiShieldStart").start();
    }

    public static String status() { return state; }

    /**
     * Asks the SDK for the port currently standing in for localPort on 127.0.0.1. A null client,
     * an out-of-range result or any exception all give 0, which callers treat as not ready.
     */
    public static int endpointPort(int localPort) {
        try {
            Api sdk = client;
            if (sdk == null) return 0;
            int port = sdk.dunGetCurrentTCPPort("127.0.0.1", localPort);
            return port > 0 && port <= 65535 ? port : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Reads to end of stream and decodes as UTF-8, always closing the stream. The 4 MiB cap is
     * checked after each chunk, so the buffer can overshoot it by up to 8 KiB before the
     * IOException.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            while (true) {
                int n = in.read(b);
                if (n == -1) break;
                out.write(b, 0, n);
                if (out.size() > 4 * 1024 * 1024) throw new IOException("Response too large");
            }
            return out.toString("UTF-8");
        } finally { in.close(); }
    }

    /**
     * Returns the job id at once. The reply appears later under that id: the raw JSON body on
     * success, or a fixed JSON error object with code 2 on any failure.
     */
    public static int postImport(final String body) {
        final int id = next.incrementAndGet();
        new Thread(new Runnable() {
            public void run() {
                try {
                    int port = endpointPort(9079);
                    if (port == 0) throw new IOException("Shield not ready");
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress("127.0.0.1", port), 15000);
                        socket.setSoTimeout(20000);
                        byte[] payload = body.getBytes("UTF-8");
                        // HTTP/1.0 with Connection: close makes the server end the stream after
                        // its reply, so readAll's read-to-EOF captures the whole response.
                        String request = "POST /api/auth/mobile_import HTTP/1.0\r\n"
                                + "Host: 127.0.0.1\r\n"
                                + "Content-Type: application/x-www-form-urlencoded\r\n"
                                + "Content-Length: " + payload.length + "\r\n"
                                + "Connection: close\r\n\r\n";
                        OutputStream out = socket.getOutputStream();
                        out.write(request.getBytes("US-ASCII"));
                        out.write(payload);
                        out.flush();
                        String response = readAll(socket.getInputStream());
                        // The status line is the text before the first CRLF. For example,
                        // "HTTP/1.1 200 OK" passes, while "HTTP/1.1 404 Not Found" or a reply with
                        // no blank line after the headers throws.
                        int headerEnd = response.indexOf("\r\n\r\n");
                        String status = headerEnd < 0 ? "" : response.substring(0,
                                response.indexOf("\r\n"));
                        if (headerEnd < 0 || !status.matches("HTTP/1\\.[01] 200.*"))
                            throw new IOException("HTTP error");
                        String responseBody = response.substring(headerEnd + 4);
                        // Parsed only to check that the body is valid JSON; a malformed body
                        // throws and is replaced by the error object.
                        new JSONObject(responseBody);
                        jobs.put(id, responseBody);
                    }
                } catch (Throwable error) {
                    jobs.put(id, "{\"code\":2,\"message\":\"本服绑定接口连接失败，请稍后重试\"}");
                    Log.w("UUShield", "Import request failed: "
                            + error.getClass().getSimpleName());
                }
            }
        }, "YuncaiShieldImport").start();
        return id;
    }

    /**
     * Returns and removes the stored reply. Gives "" while the job is still running, and also for
     * an unknown or already-polled id.
     */
    public static String pollImport(int id) {
        String value = jobs.remove(id);
        return value == null ? "" : value;
    }
}
