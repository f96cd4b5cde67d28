/*
 * Checks the shield bridge as the app uses it: the manifest's application starts the shield on a
 * named thread, after which status is ready and endpointPort gives the ports back unchanged.
 * Imports go in as form text and come back by id through pollImport, which is empty until the
 * reply is in and empty again once it has been taken.
 */
package com.uu.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShieldBridgeTest {
    /** Waits for the start that the application from the manifest began. */
    static void awaitShieldStart() throws InterruptedException {
        // Joins the start thread for up to ten seconds; when it has already ended nothing matches
        // and this returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("YuncaiShieldStart")) thread.join(10000);
        }
    }

    static JSONObject awaitImport(int id) throws Exception {
        // 200 tries 50 ms apart give the reply about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            String reply = ShieldBridge.pollImport(id);
            if (!reply.isEmpty()) return new JSONObject(reply);
            Thread.sleep(50);
        }
        throw new AssertionError("no import reply");
    }

    @Test
    public void applicationStartsTheShield() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ShieldApplication);
        awaitShieldStart();
        assertEquals("ready", ShieldBridge.status());
        assertEquals(8001, ShieldBridge.endpointPort(8001));
        assertEquals(9079, ShieldBridge.endpointPort(9079));
    }

    @Test
    public void importPostsTheFormToTheGameApiAndGivesTheReplyOnce() throws Exception {
        awaitShieldStart();
        HttpServer server = GameServer.start(9079, new File("."));
        try {
            int id = ShieldBridge.postImport("account=alice&token=t1");
            JSONObject reply = awaitImport(id);
            assertEquals(0, reply.getInt("code"));
            assertEquals("alice", reply.getString("account"));
            assertEquals("t1", reply.getString("token"));
            assertEquals("", ShieldBridge.pollImport(id));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void importWithNothingListeningGivesTheBridgesErrorReply() throws Exception {
        awaitShieldStart();
        // Nothing listens on 9079 in this test, so code 2 comes from the bridge, not the game's 0.
        JSONObject reply = awaitImport(ShieldBridge.postImport("account=alice&token=t1"));
        assertEquals(2, reply.getInt("code"));
    }
}
