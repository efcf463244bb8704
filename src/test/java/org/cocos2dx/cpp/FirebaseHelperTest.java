/*
 * Tests FirebaseHelper after launching the game activity, whose onCreate initializes the
 * singleton. Dynamic Links results arrive asynchronously through listeners that store into
 * one-element arrays, and awaitCallback polls those arrays while pumping the main looper. Firebase
 * instances are cleared before each test so every launch starts fresh.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperTest {

    private static final Uri DEEP_LINK = Uri.parse("https://game.test/invite?uid=7");

    private final String[] answer = new String[1];
    private final Exception[] failure = new Exception[1];
    private final OnSuccessListener<String> success = new OnSuccessListener<String>() {
        @Override
        public void onSuccess(String s) {
            answer[0] = s;
        }
    };
    private final OnFailureListener fail = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            failure[0] = e;
        }
    };

    @Before
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    private static FirebaseHelper launch(Intent intent) {
        Robolectric.buildActivity(DominoQQ97AppActivity.class, intent).setup();
        return FirebaseHelper.getInstance();
    }

    /**
     * Waits at most 200 × 50 ms = 10 s and stops as soon as either array is filled; on timeout it
     * returns quietly and leaves the asserts to fail.
     */
    private void awaitCallback() throws InterruptedException {
        for (int i = 0; i < 200 && answer[0] == null && failure[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void buildDeepLinkCarriesTheInviteParameters() {
        FirebaseHelper helper = launch(null);
        helper.setSocialParam("Ayo main", "Kartu gratis", "https://game.test/icon.png");
        helper.setUrl("https://invite.game.test");
        // The long link keeps the host given to setUrl and carries the deep link and the three
        // social values as the link, st, sd and si query parameters.
        Uri link = helper.buildDeepLink(DEEP_LINK);
        assertEquals("invite.game.test", link.getHost());
        assertEquals(DEEP_LINK.toString(), link.getQueryParameter("link"));
        assertEquals("Ayo main", link.getQueryParameter("st"));
        assertEquals("Kartu gratis", link.getQueryParameter("sd"));
        assertEquals("https://game.test/icon.png", link.getQueryParameter("si"));
        // apn and amv come from the helper itself, not from the setters called in this test.
        assertEquals("org.cocos2dx.cpp", link.getQueryParameter("apn"));
        assertEquals("84", link.getQueryParameter("amv"));
    }

    /**
     * The test environment has no Play services, so shortening cannot succeed and the helper
     * reports the string "0" through the success listener.
     */
    @Test
    public void shortDeepLinkAnswersZeroWithoutPlayServices() throws InterruptedException {
        FirebaseHelper helper = launch(null);
        helper.setUrl("https://invite.game.test");
        helper.buildShortDeepLink(Uri.parse("https://invite.game.test/?link=" + Uri.encode(DEEP_LINK.toString())), success);
        awaitCallback();
        assertEquals("0", answer[0]);
    }

    @Test
    public void getDataUrlReadsTheLinkFromTheLaunchIntent() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DominoQQ97AppActivity.class);
        // Stores serialized DynamicLinkData under the extra key the Dynamic Links library reads,
        // so the launch looks like one opened from a dynamic link.
        SafeParcelableSerializer.serializeToIntentExtra(
                new DynamicLinkData("https://invite.game.test/abc", DEEP_LINK.toString(), 84, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        launch(intent).getDataUrl(success, fail);
        awaitCallback();
        assertEquals(DEEP_LINK.toString(), answer[0]);

        // The arrays are fields shared by both launches, so answer is reset; with no link data,
        // answer stays null and the failure listener receives an exception.
        answer[0] = null;
        launch(null).getDataUrl(success, fail);
        awaitCallback();
        assertEquals(null, answer[0]);
        assertNotNull(failure[0]);
    }
}
