/*
 * Wraps Firebase Dynamic Links as a lazily created singleton. It builds long links, shortens a
 * link and opens a share chooser, and reads any incoming link from the activity's intent. init
 * must come first: the activity it stores is the context for startup, the owner of the task
 * listeners and the starter of the share intent. The setters configure the prefix, social preview
 * and message text that later builds read. Results go back as strings through
 * OnSuccessListener<String>.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.topfun.tool.LogUtils;

public class FirebaseHelper {

    private static final String TAG = "FirebaseHelper";
    private static FirebaseHelper instance;

    public DominoQQ97AppActivity mContext = null;

    private DynamicLink.SocialMetaTagParameters socialParam = null;
    /**
     * Domain prefix for long links, while shortUrl is the prefix for short ones. setUrl always
     * sets both to the same value.
     */
    private String url = "https://links.example"; // Deep Link url
    private String shortUrl = "https://links.example"; // Deep Link url

    /**
     * Used as both the chooser title and the shared subject.
     */
    private String selectTitle = "Invite Friend";
    /**
     * Placed before the link in the shared text, which reads as editContent, a newline, then the
     * link. Because it starts empty, the default message begins with a newline.
     */
    private String editContent = "";

    static FirebaseHelper getInstance() {
        if (null == instance) {
            instance = new FirebaseHelper();
        }
        return instance;
    }

    // need first call init
    public void init(DominoQQ97AppActivity context) {
        mContext = context;
        // Initialises Firebase for this context before any FirebaseDynamicLinks.getInstance call.
        FirebaseApp.initializeApp(context);
    }

    /**
     * Replaces the whole social preview on each call. Until it is called, socialParam stays null
     * and buildDeepLink passes null.
     */
    public void setSocialParam(String sTitle, String sDesc, String sImgUrl) {
        DynamicLink.SocialMetaTagParameters.Builder builder = new DynamicLink.SocialMetaTagParameters.Builder();
        builder.setDescription(sDesc);
        builder.setTitle(sTitle);
        builder.setImageUrl(Uri.parse(sImgUrl));
        socialParam = builder.build();
    }

    public void setUrl(String sUrl) {
        url = sUrl;
        shortUrl = sUrl;
    }

    public void setEditContent(String content) {
        editContent = content;
    }

    /**
     * Assembles the long link locally, with no network call, from the url prefix, the social
     * preview and deepLink. The Android minimum version code of 84 sends users on older installs
     * to update the app.
     */
    public Uri buildDeepLink(Uri deepLink) {
        getVersionCode();
        FirebaseDynamicLinks dynamicLinks = FirebaseDynamicLinks.getInstance();
        DynamicLink.Builder builder = dynamicLinks.createDynamicLink()
                .setDomainUriPrefix(url) // Deep Link url
                .setSocialMetaTagParameters(socialParam)
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().setMinimumVersion(84).build())
                .setLink(deepLink);
        DynamicLink dynamicLink = builder.buildDynamicLink();
        LogUtils.LogD(TAG, "getDynamicLink buildDeepLink: " + dynamicLink.getUri());
        return dynamicLink.getUri();
    }

    /**
     * Shortening needs the network. On success, successCb gets "1" and then the share chooser
     * opens with the short link; on failure it gets "0" and nothing is shared.
     */
    public void buildShortDeepLink(Uri deepLink, final OnSuccessListener<String> successCb) {
        // create FirebaseDynamicLinks
        FirebaseDynamicLinks dynamicLinks = FirebaseDynamicLinks.getInstance();
        DynamicLink.Builder builder = dynamicLinks.createDynamicLink()
                .setLongLink(deepLink)
                .setDomainUriPrefix(shortUrl);

        builder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(mContext, new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        if (task.isSuccessful()) {
                            // get short Link
                            Uri shortLink = task.getResult().getShortLink();
                            LogUtils.LogD(TAG, "getDynamicLink createLink success:"+ shortLink.toString());
                            if (successCb != null) {
                                successCb.onSuccess("1");
                            }
                            // share content
                            shareDeepLink(shortLink.toString());
                        } else {
                            // error handler
                            LogUtils.LogD(TAG, "getDynamicLink onComplete-error! Msg:" + task.getException().toString());
                            if (successCb != null) {
                                successCb.onSuccess("0");
                            }
                        }
                    }
                });
    }

    /**
     * Shares the link as plain text through a chooser. An empty title falls back to the default
     * text.
     */
    private void shareDeepLink(String deepLink) {
        LogUtils.LogD(TAG, "deepLink = " + deepLink);

        String title = selectTitle;
        if (title == "") {
            title = "Invite Friend";
        }
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, editContent + "\n" + deepLink);
        mContext.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Reads any dynamic link carried by the activity's current intent. Success always reports a
     * string, which is empty when no link is pending. Failures are forwarded, and either callback
     * may be null.
     */
    public void getDataUrl(OnSuccessListener<String> successCb, OnFailureListener failCb) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(mContext.getIntent())
                .addOnSuccessListener(mContext, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                            LogUtils.LogD(TAG, "getDynamicLink onSuccess: "+ deepLink);
                        } else {
                            LogUtils.LogD(TAG, "getDynamicLink onSuccess: have no deepLinkData");
                        }
                        if (successCb != null) {
                            successCb.onSuccess((deepLink == null) ? "" : deepLink.toString());
                        }
                    }
                })
                .addOnFailureListener(mContext, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtils.LogD(TAG, "getDynamicLink:onFailure" + e);
                        if (failCb != null) {
                            failCb.onFailure(e);
                        }
                    }
                });
    }

    /**
     * Returns 0 if the package lookup throws.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
