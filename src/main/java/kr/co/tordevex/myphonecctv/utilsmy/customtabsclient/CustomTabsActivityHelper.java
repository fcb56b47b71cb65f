package kr.co.tordevex.myphonecctv.utilsmy.customtabsclient;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens a page in a Custom Tab when a browser on the phone provides the Custom Tabs service,
 * otherwise hands the page to the caller's fallback.
 */
public class CustomTabsActivityHelper {

    /**
     * Fallback for phones with no Custom Tabs browser.
     */
    public interface CustomTabFallback {
        void openUri(Activity activity, Uri uri);
    }

    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        // null when no installed browser answers the Custom Tabs service intent; the default
        // browser is preferred when it does.
        String packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null) {
            if (fallback != null) fallback.openUri(activity, uri);
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }
}
