/*
 * Checks that EditBoxRefresh shows a hidden edit box only when that box holds focus.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditBoxRefreshTest {
    @Test
    public void showsAHiddenBoxOnlyWhileItHasFocus() {
        Cocos2dxEditBox focused = new Cocos2dxEditBox(RuntimeEnvironment.getApplication());
        // Asserting focus first keeps this case meaningful: the unfocused box below stays
        // invisible after the same refresh.
        assertTrue(focused.requestFocus());
        focused.setVisibility(View.INVISIBLE);
        // run() is called directly on the test thread, so its effect is checked with no waiting.
        new EditBoxRefresh(focused).run();
        assertEquals(View.VISIBLE, focused.getVisibility());

        Cocos2dxEditBox unfocused = new Cocos2dxEditBox(RuntimeEnvironment.getApplication());
        unfocused.setVisibility(View.INVISIBLE);
        new EditBoxRefresh(unfocused).run();
        assertEquals(View.INVISIBLE, unfocused.getVisibility());
    }
}
