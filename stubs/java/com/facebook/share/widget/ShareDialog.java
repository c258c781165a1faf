// Stand-in for the Facebook SDK's ShareDialog (the Facebook SDK is not served by any registry here); a sign-in service is not rebuilt, so the content goes to Android's own share chooser (ACTION_SEND).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    /**
     * Opens the system share chooser with a plain-text message: the title as subject, and the
     * title, description, link and hashtag, one a line, as text.
     */
    public static void show(Activity activity, ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        appendLine(text, content.getContentTitle());
        appendLine(text, content.getContentDescription());
        if (content.getContentUrl() != null) {
            appendLine(text, content.getContentUrl().toString());
        }
        if (content.getShareHashtag() != null) {
            appendLine(text, content.getShareHashtag().getHashtag());
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (content.getContentTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, content.getContentTitle()));
    }

    private static void appendLine(StringBuilder text, String line) {
        if (line == null || line.length() == 0) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }
}
