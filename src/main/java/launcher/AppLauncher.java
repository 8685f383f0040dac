package launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Starts another installed app from a web page link.
 */
public class AppLauncher {

    private AppLauncher() {
    }

    /**
     * Starts the launcher activity of the package, with the url as the intent's data.
     *
     * @throws ActivityNotFoundException when the package is not installed or has no launcher
     *                                    activity
     */
    public static void doStartAppWithPackName(String packageName, Activity activity, String url) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new ActivityNotFoundException("app not installed: " + packageName);
        }
        if (!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
