/*
 * Shows pages of the configured site in a WebView and turns certain links into native actions.
 * onCreate themes the action bar from saved preferences, keeps payment extras for the back button,
 * and sends the starting "url" extra through handleUri. CustomWebViewClient passes every later
 * navigation to the same method. handleUri picks one branch by path, scheme, host or query: it
 * saves a phone number, hands links to other apps, opens PDFs, store pages, mail and intent links
 * outside the view, or starts other activities; anything unmatched is loaded in the WebView. The
 * QR scanner started from handleUri reports back to onActivityResult, which builds the next
 * address from lastHandledUrl or reports a failed scan to the site through
 * AsyncSimpleLoggingRequest.
 */
package com.selnevo.factorysun.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.classes.InputStreamToString;
import com.selnevo.factorysun.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Main purpose of this activity is to show externally hosted sites inside a webview
 * */
public class DisplayUrl extends AppCompatActivity {

    /**
     * Log tag used by most Log calls in this class.
     */
    public static final String TAG = "DisplayUrl";

    /**
     * Name of the private preferences file, built in onCreate from the package-name string plus
     * ".save".
     */
    private String filename = null;

    /**
     * Holds the theme colors, the site host, the login path and the "number" value that the
     * RegisterMobile branch writes.
     */
    private SharedPreferences prefs;

    private String siteUrl;

    /**
     * Last http or https address seen by handleUri; text scan results are appended to it. It stays
     * null until such an address passes through.
     */
    private String lastHandledUrl;

    /**
     * Set only when the starting intent carries "backUrl"; then onBackPressed returns this value
     * and the payment fields below to PaymentOptions instead of the main screen.
     */
    private String backUrl;

    /**
     * This and the following payment fields are read from the intent only in the backUrl case;
     * otherwise they keep Java defaults of 0 or null.
     */
    private int showVat;

    private int balanceEvent;

    private float price;

    private int supplierId;

    private String supplierName;

    /**
     * Defaults to 1.25f only when backUrl is present but the "vat" extra is missing; without
     * backUrl it stays 0.
     */
    private float vat;

    private float discount;

    /**
     * Loading overlay; this class only hides it, in onPageFinished.
     */
    private RelativeLayout rlLoadingPanel;

    private WebView internetWindow;

    /**
     * Request code that onActivityResult matches to recognise the scanner's result.
     */
    private final static int SCAN_REQUEST = 2;

    /**
     * Sets up the theme and title first, then the site host and payment extras, and only then
     * routes the starting address, so that handleUri can already use siteUrl and prefs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);

        Intent intent = getIntent();

        filename = getString(R.string.packageName) + ".save";

        prefs = getSharedPreferences(filename, MODE_PRIVATE);

        // An empty default means "no color saved"; the length checks below then skip that styling.
        String topBarColor = prefs.getString("AppTopBarColor", "");

        ActionBar ab = getSupportActionBar();

        String textColor = prefs.getString("AppTextColor", "");

        if (ab != null) {
            if (topBarColor.length() > 0) {
                // The saved value goes straight to Color.parseColor, so it must be in a form it
                // accepts, such as "#RRGGBB".
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(topBarColor)));
            }

            if (textColor.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The title is wrapped in a font tag so that Html.fromHtml colors it; API 24
                    // and later need the mode flag, older versions use the one-argument form.
                    ab.setTitle(Html.fromHtml("<font color=" + textColor + ">" + intent.getStringExtra("title") + "</font>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ab.setTitle(Html.fromHtml("<font color=" + textColor + ">" + intent.getStringExtra("title") + "</font>"));
                }
            } else {
                ab.setTitle(intent.getStringExtra("title"));
            }
        } else {
            // Without a support action bar the plain activity title is used, and no color is
            // applied.
            setTitle(intent.getStringExtra("title"));
        }

        internetWindow = findViewById(R.id.wvInformation);
        rlLoadingPanel = findViewById(R.id.loadingPanel);

        // A host saved in preferences overrides the one in the string resource.
        siteUrl = prefs.getString("site", "");

        if (siteUrl.length() <= 0) {
            siteUrl = getResources().getString(R.string.siteUrl);
        }

        if (intent.hasExtra("backUrl")) {
            backUrl = intent.getStringExtra("backUrl");

            showVat = intent.getIntExtra("showVat", 0);

            balanceEvent = intent.getIntExtra("balanceEvent", 0);

            price = intent.getFloatExtra("price", 0.0f);

            supplierId = intent.getIntExtra("supplierId", 0);

            supplierName = intent.getStringExtra("supplierName");

            vat = intent.getFloatExtra("vat", 1.25f);

            discount = intent.getFloatExtra("discount", 0.0f);
        }

        if (intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");

            Log.d(TAG, url);

            // The connection is checked before the WebView is set up; offline, only the dialog
            // below is shown and nothing is loaded.
            if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                // The client must be set before the first load so that every later navigation
                // reaches handleUri.
                internetWindow.setWebViewClient(new CustomWebViewClient());
                internetWindow.getSettings().setJavaScriptEnabled(true);

                if (url != null) {
                    Log.d(TAG, "URL is not null");
                    // The starting address goes through the same routing as clicked links, so a
                    // start address containing "/Login/" opens the login screen rather than the
                    // page itself.
                    handleUri(Uri.parse(url), internetWindow);
                } else {
                    Log.d(TAG, "URL is empty, going back to start");
                    startActivity(new Intent(DisplayUrl.this, MainActivity.class));
                }
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(DisplayUrl.this);
                builder.setTitle(getString(R.string.internetAccessRequired));
                builder.setMessage(getString(R.string.internetAccessRequiredForTask));
                builder.setCancelable(false);
                // The dialog cannot be cancelled, so this button is its only way out, and it leads
                // to MainActivity.
                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(DisplayUrl.this, MainActivity.class);

                                startActivity(intent);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // Without a "url" extra the same internet-access dialog is shown, and the WebView is
            // never configured.
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(DisplayUrl.this);
            builder.setTitle(getString(R.string.internetAccessRequired));
            builder.setMessage(getString(R.string.internetAccessRequiredForTask));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(DisplayUrl.this, MainActivity.class);

                            startActivity(intent);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished here; a new activity is started on
        // top of it with the payment values saved in onCreate.
        if (backUrl != null && backUrl.length() > 0) {
            Intent intent = new Intent(this, PaymentOptions.class);

            intent.putExtra("backUrl", backUrl);

            intent.putExtra("showVat", showVat);

            intent.putExtra("balanceEvent", balanceEvent);

            intent.putExtra("price", price);

            intent.putExtra("vat", vat);

            intent.putExtra("discount", discount);

            intent.putExtra("supplierId", supplierId);

            intent.putExtra("supplierName", supplierName);

            intent.putExtra("agAbm", false);

            startActivity(intent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Builds a send intent with a single recipient; the message/rfc822 type limits the choice to
     * apps that handle mail messages.
     */
    private Intent emailIntent(Context context, String to) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        mail.setType("message/rfc822");
        return mail;
    }

    /**
     * Both overloads pass their address to handleUri and return its result as is: true stops the
     * WebView from loading the address, false lets it go on.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView web, String url) {
            Uri uri = Uri.parse(url);

            return handleUri(uri, web);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
            Uri uri = request.getUrl();

            return handleUri(uri, web);
        }

        @Override
        public void onPageFinished(WebView web, String url) {
            // Hides the loading overlay after each page has finished.
            rlLoadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * A single else-if chain, so the first matching test wins; e.g. a path with both "/receipt/"
     * and "/ScanQR/" goes to the PDF branch. Returns false for the mailto, intent and default
     * branches; the branches that end without a return reach the final true.
     */
    private boolean handleUri(Uri uri, WebView web) {
        String host = uri.getHost();
        String path = uri.getPath();
        String scheme = uri.getScheme();
        String query = uri.getQuery();

        // Only web addresses are stored, so a custom scheme never becomes the base for a scanned
        // text.
        if ("HTTP".equalsIgnoreCase(scheme) || "HTTPS".equalsIgnoreCase(scheme)) {
            lastHandledUrl = uri.toString();
        }

        Log.d("last handled URL", "" + lastHandledUrl);
        Log.d("host", "" + host);
        Log.d("path", "" + path);
        Log.d("schema", "" + scheme);
        Log.d("query", "" + query);

        // Mobilnummer: http://<URL>/RegisterMobile/<mobilnummer>
        if (path != null && path.contains("/RegisterMobile/")) {
            Uri replacement = null;

            String delims = "/";

            String[] tokens = path.split(delims);

            // Tokens come in key/value pairs after the empty token before the path's first "/"
            for (int i = 1; i + 1 < tokens.length; i++) {
                // "/RegisterMobile/" + mobilnummer
                if (tokens[i].equalsIgnoreCase("RegisterMobile")) {
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("number", tokens[i + 1]);

                    editor.apply();
                }
                // Omdirigera till adressen i nästa värde
                else if (tokens[i].equalsIgnoreCase("Redirect")) {
                    // A value without "http" is treated as a name and wrapped in the "APP" scheme;
                    // otherwise the value is parsed as an address of its own.
                    if (!tokens[i + 1].contains("http") && !tokens[i + 1].contains("https")) {
                        replacement = Uri.parse("APP:///" + tokens[i + 1] + "/");
                    } else {
                        replacement = Uri.parse(tokens[i + 1]);
                    }
                }

                // Hoppa över värdet
                i++;
            }

            if (replacement != null) {
                // The redirect goes back through handleUri, so the same rules decide what happens
                // to it.
                handleUri(replacement, internetWindow);
            }

            // Returns true even without a redirect, so the WebView never loads the RegisterMobile
            // address itself.
            return true;
        } else if (scheme != null && scheme.equals("swish")) {
            Log.d(TAG, "Scheme is \"swish\"");

            boolean appInstalled = false;

            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent; the
                // empty catch leaves appInstalled false.
                getPackageManager().getApplicationInfo("se.bankgirot.swish", 0);

                appInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (appInstalled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                // setPackage makes only that app able to receive the link.
                intent.setPackage("se.bankgirot.swish");

                startActivity(intent);
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.thirdPartyAppRequired));
                builder.setMessage(getString(R.string.downloadSwish));
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A market address opens the store page for the named package.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.bankgirot.swish"));
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

            return true;
        } else if (scheme != null && scheme.equals("bankid")) {
            Log.d(TAG, "Scheme is \"bankid\"");

            boolean appInstalled = false;

            try {
                // Same installed-check as above, for the other package.
                getPackageManager().getApplicationInfo("com.bankid.bus", 0);

                appInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (appInstalled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                intent.setPackage("com.bankid.bus");

                startActivity(intent);
            } else {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.thirdPartyAppRequired));
                builder.setMessage(getString(R.string.downloadBankID));
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bankid.bus"));
                                startActivity(intent);
                            }
                        });
                builder.setNegativeButton(
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

            return true;
        } else if (host != null && host.contains("play.google.com")) {
            Log.d(TAG, "Host contains \"play.google.com\"");

            String urlPath = query != null ? query : "";

            if (urlPath.contains("/jump/true/")) {
                Log.d(TAG, "Host also contains \"/jump/true/\"");

                urlPath = urlPath.replace("/jump/true/", "");
            }

            if (urlPath.contains("&jump=true")) {
                Log.d(TAG, "Host also contains \"&jump=true\"");

                urlPath = urlPath.replace("&jump=true", "");
            }

            String gotoMarket = "market://details?" + urlPath;

            // If no app handles market addresses, startActivity throws, and the original web
            // address is opened instead.
            try {
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(gotoMarket)
                        )
                );
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }

            return true;
        } else if (scheme != null && scheme.equals("mailto")) {
            Log.d(TAG, "Scheme is \"mailto\"");

            // MailTo.parse extracts only the recipient; any subject or body in the link is
            // dropped.
            startActivity(emailIntent(this, MailTo.parse(uri.toString()).getTo()));

            // Reload the WebView because it comes back to the WebView
            web.reload();

            return false;
        } else if (scheme != null && scheme.equals("intent")) {
            Log.d(TAG, "Scheme is \"intent\"");

            try {
                Context context = web.getContext();

                // Convert the URI
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);

                // The browsable category and the cleared component and selector keep the link from
                // naming a specific component; only apps that accept browsable links can match.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Stops the current load before either leaving the app or loading the fallback.
                web.stopLoading();

                // Look for an handler
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    // An handler is found, start the action
                    context.startActivity(intent);
                } else {
                    // Load the fallback URL of the intent in the WebView
                    web.loadUrl(intent.getStringExtra("browser_fallback_url"));
                }
            } catch (URISyntaxException e) {
                // Could not parse the URI
                Log.e("DisplayURL", "Can't resolve intent://", e);
            }

            return false;
        } else if (path != null && (path.contains("/receipt/") || path.contains("delivery-note") || path.contains(".pdf"))) {
            Log.d(TAG, "Path contains \"/receipt/\" OR \"delivery-note\" OR \".pdf\"");

            // isCallable decides between the PDF chooser and the online viewer.
            boolean isAppInstalled = isCallable("com.google.android.apps.docs");

            if (isAppInstalled) {
                Intent target = new Intent(Intent.ACTION_VIEW);

                target.setDataAndType(uri, "application/pdf");

                // The address is offered as application/pdf, with a chooser titled "PDF".
                target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Intent intent = Intent.createChooser(target, "PDF");

                try {
                    startActivity(intent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(uri.toString()))));
                }
            } else {
                // Use Google docs
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=" + Uri.encode(uri.toString()))));
            }

            return true;
        } else if ((path != null && (path.contains("jump/true") || path.contains("jump=true") || path.contains("swish-webpay"))) || (query != null && (query.contains("jump/true") || query.contains("jump=true")))) {
            Log.d(TAG, "(Path contains \"jump/true\" OR \"jump=true\" OR \"swish-webpay\") OR query contains \"jump/true\" OR \"jump=true\"");

            String urlPath = uri.toString();

            if (path.contains("jump/true")) {
                if (path.startsWith("/jump/") && path.length() > 11) {
                    urlPath = urlPath.replace("/jump/true", "");
                } else {
                    urlPath = urlPath.replace("/jump/true/", "");
                }
            }

            if (urlPath.contains("&jump=true")) {
                urlPath = urlPath.replace("&jump=true", "");
            }

            // The cleaned address is opened outside the WebView by an app accepting browsable
            // links; failures are only logged.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                intent.setData(Uri.parse(urlPath));

                startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }

            return true;
        } else if (host != null && host.contains("epayment.nets.eu")) {
            Log.d(TAG, "Host contains \"epayment.nets.eu\"");

            // Addresses on this payment host are always opened outside the WebView, and true keeps
            // the view from loading them.
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                intent.setData(uri);

                startActivity(intent);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }

            return true;
        } else if (path != null && path.contains("/ScanQR/")) {
            // The scanner's result comes back to onActivityResult under SCAN_REQUEST; this branch
            // then reaches the final return true.
            startActivityForResult(new Intent(this, ScanQRCode.class), SCAN_REQUEST);
        } else if (path != null && path.contains("/BackToApp/")) {
            Log.d(TAG, "Path contains \"/BackToApp/\"");

            startActivity(new Intent(this, MainActivity.class));
        } else if (path != null && (path.contains("/Login/") || path.contains("/CreateAccount/"))) {
            Log.d(TAG, "Path contains \"/Login/\" OR \"/CreateAccount/\"");

            // The saved login path is appended to the site host, and the address opens in a new
            // DisplayUrl; both paths load the same address, and only the title differs.
            String loginUrl = prefs.getString("LoginUrl", "");

            Intent intent = new Intent(this, DisplayUrl.class);

            intent.putExtra("url", "https://" + siteUrl + loginUrl);

            if (path.contains("/CreateAccount/")) {
                intent.putExtra("title", getString(R.string.create_account));
            } else {
                intent.putExtra("title", getString(R.string.login));
            }

            startActivity(intent);
        } else if (path != null && (path.contains("/BuyBalance/"))) {
            Log.d(TAG, "Path contains \"/BuyBalance/\"");

            // Opens the balance purchase screen; the WebView does not load the address.
            Intent intent = new Intent(this, PurchaseBalance.class);

            startActivity(intent);
        } else {
            Log.d(TAG, "There is nothing special about this URL");

            // Unmatched addresses are loaded in this WebView, and false is returned.
            internetWindow.loadUrl(uri.toString());

            return false;
        }

        return true;
    }

    /**
     * Only the stored intent changes; the page on display is not reloaded or rerouted.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Store the new intent in case the app gets destroyed and we need the state later
        setIntent(intent);
    }

    /**
     * Returns true only when the package is installed and enabled; the first lookup serves only to
     * throw NameNotFoundException when the package is missing.
     */
    private boolean isCallable(String packageName) {
        PackageManager pm = getPackageManager();

        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Handles only the scanner's request code; other codes and non-OK results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(TAG, "onActivityResult()");

        AlertDialog.Builder builder;

        switch(requestCode) {
            case SCAN_REQUEST:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        // A missing "Type" gives 0, which matches neither branch below, so nothing
                        // happens.
                        int type = intent.getIntExtra("Type", 0);

                        Log.d("Current URL", lastHandledUrl);

                        // 8: URL result, 7: text result
                        if (type == 8) {
                            String url = intent.getStringExtra("Url");

                            String displayValue = intent.getStringExtra("UrlDisplayValue");

                            String rawValue = intent.getStringExtra("UrlRawValue");

                            String title = intent.getStringExtra("Url_Title");

                            // The first non-empty value wins, in this order: Url, display value,
                            // raw value.
                            String goToUrl = "";

                            if (url.length() > 0) {
                                goToUrl = url;
                            } else if (displayValue.length() > 0) {
                                goToUrl = displayValue;
                            } else if (rawValue.length() > 0) {
                                goToUrl = rawValue;
                            }

                            if (goToUrl.length() > 0) {
                                // A found address opens a new DisplayUrl instead of loading in the
                                // current view.
                                Intent gotoIntent = new Intent(this, DisplayUrl.class);

                                gotoIntent.putExtra("url", goToUrl);

                                gotoIntent.putExtra("title", title);

                                startActivity(gotoIntent);
                            } else {
                                if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                                    try {
                                        new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + URLEncoder.encode(prefs.getString("number", ""), "utf-8") + "&message=" + URLEncoder.encode("Skanning klar, resultat saknar URL." + goToUrl, "utf-8"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.invalidQR));
                                builder.setMessage(getString(R.string.somethingWrong));
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        "Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        } else if (type == 7) {
                            String text = intent.getStringExtra("Text");

                            if (text.length() > 0) {
                                handleUri(
                                        Uri.parse(lastHandledUrl + "/scanned/" + text),
                                        internetWindow
                                );
                            } else {
                                if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                                    try {
                                        new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + URLEncoder.encode(prefs.getString("number", ""), "utf-8") + "&message=" + URLEncoder.encode("Skanning klar, resultat saknar text." + text, "utf-8"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                builder = new AlertDialog.Builder(this);
                                builder.setTitle(getString(R.string.invalidQR));
                                builder.setMessage(getString(R.string.somethingWrong));
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        "Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    } else {
                        // RESULT_OK without a result intent is reported to the site in the same
                        // way and gets the same dialog.
                        if (new TestInternetConnection().isConnected(DisplayUrl.this)) {
                            try {
                                new AsyncSimpleLoggingRequest().execute("https://" + siteUrl + "/api/mobile.php?resource=simplelogging&mobile=" + URLEncoder.encode(prefs.getString("number", ""), "utf-8") + "&message="  + URLEncoder.encode("Skanning klar, intent saknas.", "utf-8"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.invalidQR));
                        builder.setMessage(getString(R.string.somethingWrong));
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

                break;
        }
    }

    /**
     * Sends one GET request off the main thread; the response body goes to onPostExecute, which
     * logs it on the main thread.
     */
    private class AsyncSimpleLoggingRequest extends AsyncTask<String, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {
                Log.d("simple logging", result);
            }
        }

        @Override
        protected String doInBackground(String... uri) {
            // Only the first argument is used; a null or empty address returns null without a
            // request.
            if (uri[0] == null || uri[0].length() < 1) {
                return null;
            }

            try {
                URL url = new URL(uri[0]);

                URLConnection urlConnection = url.openConnection();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                InputStreamToString is = new InputStreamToString();

                String response;

                // Any error while reading or closing the stream gives null instead of a partial
                // response.
                try {
                    response =  is.convertStreamToString(in);

                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();

                    return null;
                }

                if (response == null) {
                    return null;
                }

                return response;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached after a malformed address or a connection failure; the result is then null,
            // and onPostExecute logs nothing.
            return null;
        }
    }
}
