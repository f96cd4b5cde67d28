package com.uu.shield;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxDownloader;
import org.cocos2dx.lib.Cocos2dxEditBox;
import org.cocos2dx.lib.EditBoxRefresh;
import org.cocos2dx.lib.ManifestHttp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Does the host's part once, as the README shows; its name keeps it out of `mvn test`. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Echoes Android log calls to the console, including the downloader lines that finishes()
        // counts.
        ShadowLog.stream = System.out;
        String site = System.getProperty("site");
        // Without a site property no server starts here, so requests go to whatever already
        // listens on 9079.
        HttpServer server = site == null ? null : GameServer.start(9079, new File(site));
        while ("starting".equals(ShieldBridge.status())) Thread.sleep(100);
        System.out.println("status=" + ShieldBridge.status() + " endpointPort(8001)="
                + ShieldBridge.endpointPort(8001) + " endpointPort(9079)="
                + ShieldBridge.endpointPort(9079));

        int id = ShieldBridge.postImport(System.getProperty("body", ""));
        String reply;
        while ((reply = ShieldBridge.pollImport(id)).isEmpty()) Thread.sleep(100);
        System.out.println("pollImport: " + reply);

        File out = Files.createTempDirectory("example").toFile();
        Cocos2dxDownloader downloader = new Cocos2dxDownloader(1);
        int started = 0;
        for (String name : System.getProperty("files", "").split(",")) {
            if (name.isEmpty()) continue;
            File destination = new File(out, name);
            // Task ids rise only for accepted starts: after a refusal the next file reuses the
            // same id.
            boolean accepted = ManifestHttp.start(downloader, started + 1,
                    "http://127.0.0.1:9079/" + name, destination.getPath());
            System.out.println("start(" + name + ") returned " + accepted);
            if (!accepted) continue;
            started++;
            while (finishes() < started) Thread.sleep(100);
            System.out.println(!destination.isFile() ? "no file saved"
                    : name.endsWith(".manifest") ? "saved: " + new String(
                            Files.readAllBytes(destination.toPath()), "UTF-8")
                    : "saved " + destination.length() + " bytes");
        }

        Cocos2dxEditBox box = new Cocos2dxEditBox(RuntimeEnvironment.getApplication());
        box.requestFocus();
        box.setVisibility(View.INVISIBLE);
        System.out.println("edit box visible before: " + (box.getVisibility() == View.VISIBLE));
        new EditBoxRefresh(box).run();
        System.out.println("edit box visible after: " + (box.getVisibility() == View.VISIBLE));
        if (server != null) server.stop(0);
    }

    /**
     * Counts finish lines logged under the downloader's tag since the test began, one per ended
     * task whatever its error code.
     */
    private static int finishes() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxDownloader")) {
            if (item.msg.startsWith("finish")) count++;
        }
        return count;
    }
}
