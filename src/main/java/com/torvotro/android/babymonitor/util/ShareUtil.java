/*
 * Builds ACTION_SEND intents that share a file URI under a MIME type from Type, and starts them
 * from the given activity. getIntent can narrow the target to one app by matching an App substring
 * against the lowercased package or class names of the resolved activities. Both public methods
 * pass no app, so the system chooses the handler.
 */
package com.torvotro.android.babymonitor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class ShareUtil {

    public enum Type {
        /**
         * Each name is the MIME type passed to setType; the wildcard subtypes let any image or
         * video handler match.
         */
        Text("text/plain"), Image("image/*"), Video("video/*");
        String name;

        Type(String str) {
            name = str;
        }
    }

    public enum App {
        FB("facebook"), Twitter("twitter"), YouTube("youtube");
        String name;

        App(String str) {
            name = str;
        }
    }

    public static void shareVideo(Activity context, File file) {
        // startActivity throws ActivityNotFoundException if no installed app accepts the intent.
        Intent intent = getIntent(context, null, Type.Video, Uri.fromFile(file));
        context.startActivity(intent);
    }

    public static void shareImage(Activity context, File file) {
        Intent intent = getIntent(context, null, Type.Image, Uri.fromFile(file));
        context.startActivity(intent);
    }

    @SuppressLint("DefaultLocale")
    private static Intent getIntent(Context context, App app, Type type, Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type.name);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        if (app != null) {
            // The first match pins the intent to that package; if nothing matches, the
            // unrestricted intent is returned.
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(app.name)
                        || info.activityInfo.name.toLowerCase().contains(app.name)) {
                    share.setPackage(info.activityInfo.packageName);
                    return share;
                }
            }
        }
        return share;
    }
}
