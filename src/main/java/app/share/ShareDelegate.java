/*
 * Builds one share intent from a Flutter method call and opens it in the system chooser. A text
 * share sends only the first list entry as plain text. Any other type turns every path into a URI
 * through ShareFiles, adds extraText if given, sets the read-grant flag and picks a MIME type from
 * the type argument. The chooser is started from the stored context with NEW_TASK.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开系统分享面板
 */
public class ShareDelegate {

    public final Context context;

    public ShareDelegate(Context context) {
        this.context = context;
    }

    public void share(MethodCall call) {
        List<String> list = call.argument("list");
        String type = call.argument("type");
        String sharePanelTitle = call.argument("sharePanelTitle");
        String subject = call.argument("subject");
        String extraText = call.argument("extraText");
        // A null or empty list is rejected before any intent is built, text shares included.
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Non-empty list expected");
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        ArrayList<Uri> uris = new ArrayList<>();
        if ("text".equals(type)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, list.get(0));
            shareIntent.setType("text/plain");
        } else {
            for (String path : list) {
                uris.add(ShareFiles.getFileUri(context, new File(path)));
            }
            // One URI goes as a single stream; two or more switch the action to
            // ACTION_SEND_MULTIPLE with the whole list.
            if (uris.size() == 1) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            if (extraText != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            }
            shareIntent.setType("image".equals(type) ? "image/*" : "video".equals(type) ? "video/*" : "application/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ShareFiles.grantUriPermissions(context, uris, shareIntent);
        }
        Intent chooser = Intent.createChooser(shareIntent, sharePanelTitle);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
