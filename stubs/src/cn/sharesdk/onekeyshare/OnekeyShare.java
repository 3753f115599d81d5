// Plain stand-in for ShareSDK (not served); see README.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Collects the text and image to share and passes them to the system share sheet.
 */
public class OnekeyShare {
    private String text;
    private String imagePath;

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Local path of an image file.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The system share sheet is always shown as a dialog, so there is nothing to switch.
     */
    public void setDialogMode() {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (imagePath != null) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent chooser = Intent.createChooser(send, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
