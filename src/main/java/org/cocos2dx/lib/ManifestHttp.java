/*
 * Downloads a URL to a file on a fixed pool of ten worker threads and reports progress and
 * completion to a Cocos2dxDownloader on the GL thread. Data goes to a temporary sibling file,
 * which is renamed to the destination only after the body checks out. A URL whose path ends in
 * /project.manifest is handled differently: it is buffered in memory under size and time caps and
 * must be JSON with assets and version. It is then rewritten so its package and manifest URLs
 * point at where it was fetched, and saved the same way. Success and caught failures both end in
 * one nativeOnFinish call.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ManifestHttp {
    private static final int PARALLEL_DOWNLOADS = 10;
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Caps only the in-memory manifest buffer; ordinary downloads have no size limit here.
     */
    private static final long MAX_MANIFEST_SIZE = 4L * 1024 * 1024;
    /**
     * Wall-clock limit for a manifest, measured from the task's start and checked only as each
     * chunk arrives. A stalled read is bounded instead by the 15 s read timeout.
     */
    private static final long MAX_MANIFEST_TIME_MS = 25000L;
    private static final ExecutorService workers =
            Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);

    /**
     * Returns false without queuing anything when the address is not a parseable http or https URI
     * or the destination is empty. Otherwise it returns true once the task is queued, and the
     * outcome arrives only through the owner's callbacks.
     */
    public static boolean start(final Cocos2dxDownloader owner, final int id,
            final String address, final String destinationPath) {
        try {
            URI uri = new URI(address);
            if (destinationPath.length() == 0) return false;
            String scheme = uri.getScheme();
            if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
        } catch (Exception ignored) {
            return false;
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                File temporaryFile = new File(destinationPath + ".http.tmp");
                // One-element arrays let the final GL-thread Runnable read values that the catch
                // block sets later; 0 means success and -1 failure.
                final int[] result = {0};
                final String[] detail = {null};
                long startedAt = System.nanoTime();
                try {
                    boolean manifest = new URI(address).getPath()
                            .endsWith("/project.manifest");
                    Log.i("UUManifest", "request begin " + address);
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(15000);
                    connection.setUseCaches(false);
                    int code = connection.getResponseCode();
                    if (code != 200) throw new IOException("HTTP " + code);
                    File output = new File(destinationPath);
                    File parent = output.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("Cannot create directory");
                    // Is -1 when the server sends no Content-Length, which turns off the
                    // completeness check below.
                    long expected = connection.getContentLength();
                    long completed = 0;
                    long lastProgress = 0;
                    ByteArrayOutputStream manifestData =
                            manifest ? new ByteArrayOutputStream() : null;
                    try (InputStream input = connection.getInputStream();
                            OutputStream fileOutput = manifest ? manifestData
                                    : new FileOutputStream(temporaryFile)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (manifest && manifestData.size() + read > MAX_MANIFEST_SIZE)
                                throw new IOException("Manifest too large");
                            if (manifest && (System.nanoTime() - startedAt) / 1_000_000
                                    > MAX_MANIFEST_TIME_MS)
                                throw new IOException("Manifest request timeout");
                            fileOutput.write(buffer, 0, read);
                            completed += read;
                            long now = System.nanoTime();
                            // Only non-manifest downloads report progress, at most once per 200
                            // ms. delta is just the latest chunk, not the bytes since the previous
                            // report.
                            if (!manifest && now - lastProgress >= 200_000_000L) {
                                long delta = read;
                                final long current = completed;
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    public void run() { owner.nativeOnProgress(
                                            Cocos2dxDownloader.accessId(owner), id, delta, current, expected); }
                                });
                                lastProgress = now;
                            }
                        }
                    }
                    // Catches a connection that closes early: with Content-Length 1000 and only
                    // 800 bytes read, the download fails.
                    if (expected >= 0 && completed != expected)
                        throw new IOException("Incomplete response");
                    // Sends one last report with delta 0 and the full byte count, because
                    // throttling may have skipped the final chunks.
                    if (!manifest) {
                        final long received = completed;
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            public void run() { owner.nativeOnProgress(
                                    Cocos2dxDownloader.accessId(owner), id, 0, received, expected); }
                        });
                    }
                    if (manifest) {
                        String text = manifestData.toString("UTF-8");
                        JSONObject object = new JSONObject(text);
                        if (!object.has("assets") || !object.has("version"))
                            throw new IOException("Invalid manifest");
                        object.put("packageUrl", address.substring(0,
                                address.lastIndexOf('/') + 1));
                        object.put("remoteManifestUrl", address);
                        object.put("remoteVersionUrl", "");
                        try (FileOutputStream fileOutput =
                                new FileOutputStream(temporaryFile)) {
                            fileOutput.write(object.toString().getBytes("UTF-8"));
                        }
                    }
                    // Only a complete, checked body reaches destinationPath; a failure before this
                    // point leaves only the temporary file, which the catch block deletes.
                    if (!temporaryFile.renameTo(output))
                        throw new IOException("Cannot save manifest");
                    Log.i("UUManifest", "request complete duration_ms="
                            + (System.nanoTime() - startedAt) / 1_000_000);
                } catch (Exception error) {
                    result[0] = -1;
                    detail[0] = error.toString();
                    temporaryFile.delete();
                    Log.e("UUManifest", "request failed duration_ms="
                            + (System.nanoTime() - startedAt) / 1_000_000 + " " + detail[0]);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                // Runs after success or a caught failure, and identifies the owner through
                // accessId just as the progress calls do.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() { owner.nativeOnFinish(Cocos2dxDownloader.accessId(owner), id,
                            result[0], detail[0], null); }
                });
            }
        });
        return true;
    }
}
