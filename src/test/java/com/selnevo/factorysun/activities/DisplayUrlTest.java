/*
 * Tests DisplayUrl's link handling against the stub site. The open helper starts the page with an
 * optional url. The click helper feeds a link to the page's WebViewClient as if the user tapped
 * it. Each test then checks the activity that starts, the dialog that shows, the preference that
 * is stored or the URL the WebView loaded last.
 */
package com.selnevo.factorysun.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import com.selnevo.factorysun.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class DisplayUrlTest extends AppTest {

    /**
     * Starts DisplayUrl titled "Sidan". A null url leaves out the "url" extra entirely.
     */
    private DisplayUrl open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayUrl.class).putExtra("title", "Sidan");
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(DisplayUrl.class, intent).setup().get();
    }

    /** A link followed on the page */
    private void click(DisplayUrl page, String url) {
        WebView web = page.findViewById(R.id.wvInformation);
        // Calls shouldOverrideUrlLoading directly, as the WebView would for a followed link, so
        // the routing runs without loading any page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private String lastLoaded(DisplayUrl page) {
        return shadowOf((WebView) page.findViewById(R.id.wvInformation)).getLastLoadedUrl();
    }

    @Test
    public void pageLoadsAndPanelHidesWhenDone() {
        DisplayUrl page = open("https://" + site + "/");
        assertEquals("https://" + site + "/", lastLoaded(page));
        assertEquals("Sidan", page.getSupportActionBar().getTitle());

        WebView web = page.findViewById(R.id.wvInformation);
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingPanel).getVisibility());
        // Calls onPageFinished by hand, since Robolectric's WebView never finishes a load by
        // itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, lastLoaded(page));
        assertEquals(View.GONE, page.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void noUrlShowsDialogAndGoesBackToStart() throws Exception {
        // A page opened with no url shows an internetAccessRequired dialog, and its OK button
        // leads back to MainActivity.
        DisplayUrl page = open(null);
        AlertDialog dialog = waitForDialog(AlertDialog.class);
        assertEquals(page.getString(R.string.internetAccessRequired), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(page).getComponent().getClassName());
    }

    @Test
    public void registerMobileStoresNumberAndFollowsRedirect() throws Exception {
        DisplayUrl page = open("https://" + site + "/");
        // The number segment of the link is stored as the "number" preference, and the
        // Redirect/BackToApp part then returns to MainActivity.
        click(page, "https://" + site + "/RegisterMobile/0701234567/Redirect/BackToApp");
        assertEquals("0701234567", prefs().getString("number", ""));
        assertEquals(MainActivity.class.getName(), waitForStarted(page).getComponent().getClassName());
    }

    @Test
    public void swishOpensTheAppWhenInstalledElseOffersItsStorePage() throws Exception {
        DisplayUrl page = open("https://" + site + "/");
        // With no Swish app installed, a swish: link brings up the downloadSwish dialog, and OK
        // opens the app's store page.
        click(page, "swish://paymentrequest?token=1");
        AlertDialog dialog = waitForDialog(AlertDialog.class);
        assertEquals(page.getString(R.string.downloadSwish), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=se.bankgirot.swish", waitForStarted(page).getDataString());

        // Once a fake package is installed, the same link starts the app itself, with the package
        // set and the swish: URI kept unchanged as data.
        PackageInfo swish = new PackageInfo();
        swish.packageName = "se.bankgirot.swish";
        swish.applicationInfo = new ApplicationInfo();
        swish.applicationInfo.packageName = swish.packageName;
        shadowOf(page.getPackageManager()).installPackage(swish);
        click(page, "swish://paymentrequest?token=1");
        Intent app = waitForStarted(page);
        assertEquals("se.bankgirot.swish", app.getPackage());
        assertEquals("swish://paymentrequest?token=1", app.getDataString());
    }

    @Test
    public void outsideLinksLeaveTheApp() throws Exception {
        DisplayUrl page = open("https://" + site + "/");
        click(page, "https://play.google.com/store/apps/details?id=com.bankid.bus");
        assertEquals("market://details?id=com.bankid.bus", waitForStarted(page).getDataString());
        click(page, "https://play.google.com/store/apps");
        assertEquals("market://details?", waitForStarted(page).getDataString());

        // A mailto: link becomes an ACTION_SEND intent with the address in EXTRA_EMAIL.
        click(page, "mailto:info@example.com");
        Intent mail = waitForStarted(page);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // PDF links are sent out to an online viewer, with the PDF address passed as the url
        // parameter.
        click(page, "https://" + site + "/receipt/12.pdf");
        assertTrue(waitForStarted(page).getDataString().startsWith("http://docs.google.com/viewer?url="));
    }

    @Test
    public void inAppLinksOpenTheirActivities() throws Exception {
        // The stored LoginUrl "/login/" is appended to the site, giving the login page's full
        // address.
        prefs().edit().putString("LoginUrl", "/login/").commit();
        DisplayUrl page = open("https://" + site + "/");

        click(page, "https://" + site + "/BuyBalance/");
        assertEquals(PurchaseBalance.class.getName(), waitForStarted(page).getComponent().getClassName());

        click(page, "https://" + site + "/Login/");
        Intent login = waitForStarted(page);
        assertEquals("https://" + site + "/login/", login.getStringExtra("url"));
        assertEquals(page.getString(R.string.login), login.getStringExtra("title"));

        click(page, "https://" + site + "/BackToApp/");
        assertEquals(MainActivity.class.getName(), waitForStarted(page).getComponent().getClassName());

        // A link without a scheme
        click(page, "/BackToApp/");
        // A bare path is routed the same way as the full link above.
        assertEquals(MainActivity.class.getName(), waitForStarted(page).getComponent().getClassName());
    }

    @Test
    public void scannedCodesAreFollowedAndAMissingOneIsLogged() throws Exception {
        DisplayUrl page = open("https://" + site + "/");
        click(page, "app:///ScanQR/");
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ScanQRCode.class.getName(), scan.intent.getComponent().getClassName());

        // A Type 8 answer opens its Url in a new page through the "url" extra.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("Type", 8)
                .putExtra("Url", "https://" + site + "/login/").putExtra("UrlDisplayValue", "").putExtra("UrlRawValue", "").putExtra("Url_Title", "Login"));
        Intent link = waitForStarted(page);
        assertEquals("https://" + site + "/login/", link.getStringExtra("url"));

        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("Type", 7).putExtra("Text", "abc"));
        // A Type 7 answer loads the site's scanned path with the text appended. The expected
        // string keeps the double slash exactly as the page builds it.
        assertEquals("https://" + site + "//scanned/abc", lastLoaded(page));

        prefs().edit().putString("number", "0701234567").commit();
        // A null answer makes the page send a log line, starting with the stored number, to the
        // stub. It also shows an invalidQR dialog.
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, null);
        // The log is filled by a request in the background, so the test waits for it.
        waitFor(() -> !stub.log.isEmpty());
        assertEquals("0701234567: Skanning klar, intent saknas.", stub.log.get(0));
        assertEquals(page.getString(R.string.invalidQR), shadowOf(waitForDialog(AlertDialog.class)).getTitle());
    }
}
