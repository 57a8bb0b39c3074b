/*
 * Helpers for sharing local files. They build content URIs, grant URI access to every activity
 * that can handle a share intent, and test paths against the external storage root.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.zt.shareextend.ShareExtendProvider;

import java.io.File;
import java.util.List;

public class ShareFiles {

    /**
     * 生成文件在应用内的URI
     */
    public static Uri getFileUri(Context context, File file) {
        // The authority is the app's package name plus ".shareextend.fileprovider", and the file
        // is passed by its absolute path.
        return ShareExtendProvider.d(context.getPackageName() + ".shareextend.fileprovider", file.getAbsolutePath());
    }

    /**
     * 获取将要分享到的应用列表
     * 赋予这些应用读写文件的权限
     * 拥有该权限的应用才能读取URI对应的文件
     */
    public static void grantUriPermissions(Context context, List<Uri> uris, Intent intent) {
        try {
            for (Uri uri : uris) {
                // Handlers are queried again for every URI. An empty list of URIs or of handlers
                // grants nothing.
                for (ResolveInfo granted : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    context.grantUriPermission(granted.activityInfo.packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
            }
        } catch (Exception e) {
        }
    }


    public static boolean isExternalPath(String path) {
        if (isInExternalStorage(path)) return true;
        return false;
    }

    public static boolean anyExternalPath(List<String> paths) {
        for (String path : paths) {
            // Returns true on the first external path. An empty list gives false.
            if (isExternalPath(path)) return true;
        }
        return false;
    }


    public static boolean isInExternalStorage(String path) {
        // This is a plain string prefix test, for example "/storage/emulated/0/a.png" against
        // "/storage/emulated/0". A null path throws.
        return path.startsWith(
                Environment.getExternalStorageDirectory().getAbsolutePath()
        );
    }
}
