/*
 * Clears every Firebase app first, so a non-empty app list after launching the game activity can
 * only come from that launch.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertFalse;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DominoQQ97AppActivityTest {

    @Test
    public void launchInitializesDefaultFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.buildActivity(DominoQQ97AppActivity.class).setup();
        assertFalse(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
