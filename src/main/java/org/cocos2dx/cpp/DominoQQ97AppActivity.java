/*
 * Game entry activity: at creation it hands itself to the FirebaseHelper singleton, and
 * webviewData holds the string the web page sends back.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

public class DominoQQ97AppActivity extends Activity {

    static public String webviewData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseHelper.getInstance().init(this);
    }
}
