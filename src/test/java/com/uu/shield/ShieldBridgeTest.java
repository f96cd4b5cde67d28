package com.uu.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShieldBridgeTest {
    /** Waits for the start that the application from the manifest began. */
    static void awaitShieldStart() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("YuncaiShieldStart")) thread.join(10000);
        }
    }

    @Test
    public void applicationStartsTheShield() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ShieldApplication);
        awaitShieldStart();
        assertEquals("ready", ShieldBridge.status());
        assertEquals(8001, ShieldBridge.endpointPort(8001));
        assertEquals(9079, ShieldBridge.endpointPort(9079));
    }
}
