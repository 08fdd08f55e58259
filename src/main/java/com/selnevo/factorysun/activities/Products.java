/*
 * Shows the products of one reader, whose id comes from the "ID" intent extra, and starts that
 * reader for the user. The first onResume checks the connection and sends a scanreader request.
 * Its JSON reply sets the title, may open a quantity web page and fills the product list. A
 * startreader request then goes out, either at once or when the user taps a product, and its reply
 * leads to a payment web page, a ProductsDialog or an alert that returns to MainActivity. The
 * preferences, the colours read in onCreate, the mobile number and device id set in onResume, and
 * the adapter are shared by both inner tasks.
 */
package com.selnevo.factorysun.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.adapters.ProductSlashMinuteListAdapter;
import com.selnevo.factorysun.activities.classes.InputStreamToString;
import com.selnevo.factorysun.activities.classes.ProductSlashMinute;
import com.selnevo.factorysun.activities.classes.ProductsDialog;
import com.selnevo.factorysun.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends AppCompatActivity {

    /**
     * Opened from the file named after the packageName string plus ".save". Keys read here are
     * AppTopBarColor, AppTextColor, number, site and hexcode.
     */
    private SharedPreferences prefs;

    private ActionBar bar;

    /**
     * Colour text given to Color.parseColor and to an HTML font tag; an empty value leaves the
     * theme's colour in place.
     */
    private String appTopBarColor;

    private String appTextColor;

    private String filename = null;

    /**
     * Read on each resume; it falls back to "Couldn't load data" when the "number" key is absent.
     */
    private String mobileNr = null;

    /**
     * Taken from the "ID" extra and URI-encoded into every request URL.
     */
    private String deviceID = null;

    private String design = null;

    /**
     * Set from the scanreader reply's Name; used as the title and passed to DisplayUrl.
     */
    private String readerName = null;

    /**
     * Picks the startreader URL form: 0 adds quantity and extra parameters, 1 sends only mobile
     * and device. Only 0 lets the reader name replace the title.
     */
    private int productList = 0;

    /**
     * Null until the first onResume; once it is set, later resumes return early, so the scan is
     * sent once per instance.
     */
    private ProductSlashMinuteListAdapter adpt;

    private ListView lvProducts;

    /**
     * Starts MainActivity instead of calling super, so the back key does not finish this activity
     * by itself.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(Products.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sunbed);

        RelativeLayout layout = findViewById(R.id.RelativeLayoutSunbed);
        // The background colour comes from a resource, while the bar colours come from
        // preferences.
        layout.setBackgroundColor(ContextCompat.getColor(this,R.color.appBackgroundcolor));

        filename = getString(R.string.packageName)+".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        appTopBarColor = prefs.getString("AppTopBarColor","");

        bar = getSupportActionBar();
        appTextColor = prefs.getString("AppTextColor","");
        if (bar != null) {
            // An empty preference means no stored colour, and the theme's bar stays as it is.
            if(appTopBarColor.length() > 0) {
                bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));
            }
            if(appTextColor.length() > 0) {
                // From API 24 the two-argument Html.fromHtml is used with the legacy mode flag;
                // older versions only have the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The colour string goes straight into the tag, e.g. "#FFFFFF" gives <font
                    // color=#FFFFFF>title</font>, which colours the title text.
                    bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineProducts) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                } else {
                    bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineProducts) + "</font>"));
                }
            } else {
                bar.setTitle(getString(R.string.tvAppHeadlineProducts));
            }
        } else {
            // Without a support action bar, the activity title is set instead.
            setTitle(getString(R.string.tvAppHeadlineProducts));
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        filename = getString(R.string.packageName)+".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        // Re-read on every resume so that a number changed elsewhere is used in the next request.
        mobileNr = prefs.getString("number", "Couldn't load data");

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // If the extras lack the "ID" key, deviceID becomes null.
            deviceID = extras.getString("ID");
        } else {
            Intent intent = new Intent(Products.this, MainActivity.class);
            startActivity(intent);
        }

        // The reader is scanned, and started, once: coming back to this screen does not start it again
        if (adpt != null) {
            return;
        }

        // Starts empty; AsyncScanReaderRequest.onPostExecute fills it through setItemList.
        adpt = new ProductSlashMinuteListAdapter(new ArrayList<ProductSlashMinute>(), this);
        lvProducts = findViewById(R.id.lvReaders);
        lvProducts.setAdapter(adpt);

        TestInternetConnection testInternetConnection = new TestInternetConnection();
        boolean connected = testInternetConnection.isConnected(Products.this);

        if(connected){
            // The "site" preference overrides the siteUrl resource only when it is non-empty.
            String site = prefs.getString("site","");
            if(!(site.length() > 0)){
                site = getResources().getString(R.string.siteUrl);
            }
            // Uri.encode percent-encodes the id and number, e.g. a "+" in the number becomes %2B,
            // so they cannot break the query string.
            new AsyncScanReaderRequest().execute("https://" + site + "/api/mobile.php?resource=scanreader&id=" + Uri.encode(deviceID) + "&mobile=" + Uri.encode(mobileNr) + "&json=true");
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Products.this);
            dialogBuilder.setTitle(getString(R.string.internetAccessRequiredForTask));
            dialogBuilder.setMessage(getString(R.string.returningStart));
            // Not cancelable, so Ok, which opens MainActivity, is the only way to leave the
            // dialog.
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    Intent intent = new Intent(Products.this, MainActivity.class);
                    startActivity(intent);
                }
            });

            AlertDialog connectionDialog = dialogBuilder.create();
            connectionDialog.show();
        }

    }

    /**
     * Fetches the reader's scan reply off the UI thread, then decides on the UI thread whether to
     * list products or start the reader at once.
     */
    private class AsyncScanReaderRequest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

            if (params[0] != null && params[0].length() >= 1) {
                try {
                    URL url = new URL(params[0]);
                    String inputString;
                    URLConnection connection = url.openConnection();
                    // Buffering cuts down the number of small reads done by the string conversion.
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                    try {
                        InputStreamToString converter = new InputStreamToString();
                        inputString = converter.convertStreamToString(inputStream);
                        inputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    if (inputString != null) {
                        JSONObject result = null;
                        try {
                            // On a parse error result stays null, the error is logged, and null is
                            // returned as for a network failure.
                            result = new JSONObject(inputString);
                        } catch (JSONException ex) {
                            Log.e("JSON Parser", "Error parsing data " + ex.toString());
                        }
                        return result;
                    } else {
                        return null;
                    }
                } catch (MalformedURLException ex) {
                    // Both catch blocks fall through to the final return null.
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);

            // success stays 0 unless the reply carries Success; any value other than 1 leads to
            // the error alert below.
            String title = "";
            String message = "";
            int success = 0;
            boolean selfPay = true;
            // Final because the click listener reads it later; it is the same list handed to the
            // adapter.
            final List<ProductSlashMinute> finalResult = new ArrayList<ProductSlashMinute>();

            if (result != null) {

                // The stored hex code identifies the user; the mobile number is the fallback
                String userCode = prefs.getString("hexcode","");
                if(userCode.length() < 1){
                    userCode = mobileNr;
                }

                try {
                    // Each key is optional, and a missing one keeps its default.
                    if (result.has("Title")) {
                        title = result.getString("Title");
                    }
                    if (result.has("Message")) {
                        message = result.getString("Message");
                    }
                    if (result.has("Success")) {
                        // A non-integer Success makes getInt throw; the catch below then skips
                        // every later key, and success stays 0.
                        success = result.getInt("Success");
                        if(success == 1){
                            selfPay = true;
                        }
                    }

                    if (result.has("Name")) {
                        readerName = result.getString("Name");
                        // An empty name keeps the products headline set in onCreate.
                        if(readerName.length() > 0 && productList == 0) {
                            if(bar != null) {
                                if (appTopBarColor.length() > 0) {
                                    int color = Color.parseColor(appTopBarColor);
                                    bar.setBackgroundDrawable(new ColorDrawable(color));
                                }
                                if(appTextColor.length() > 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + readerName + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                    } else {
                                        bar.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + readerName + "</font>"));
                                    }
                                } else {
                                    bar.setTitle(readerName);
                                }
                            } else {
                                setTitle(readerName);
                            }
                        }
                    }

                    // The reader offers a quantity choice; it is made on a web page
                    if (result.has("TimeOptions")) {
                        String url = "";
                        String site = "";
                        site = prefs.getString("site", "");
                        if(!(site.length()>0)){
                            site = getResources().getString(R.string.siteUrl);
                        }
                        // This page gets deviceID and mobileNr, not the hexcode, unlike the
                        // startreader calls.
                        url = "https://" + site + "/mobile-page/quantity-selection/reader/" + Uri.encode(deviceID) + "/mobile/" + Uri.encode(mobileNr);

                        Log.d("url", url);

                        Intent intent = new Intent(Products.this, DisplayUrl.class);
                        intent.putExtra("title", readerName);
                        intent.putExtra("url", url);
                        // The web page opens, but this method goes on, so the product keys are
                        // still parsed and the list shown behind it.
                        startActivity(intent);
                    }
                    if (result.has("Products")) {
                        JSONArray array = result.getJSONArray("Products");
                        // Each entry needs EventID, Name, YourPrice and FullPrice. A missing key
                        // throws, which ends parsing but keeps entries already added: three
                        // entries with the second lacking FullPrice leave a list of one.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            int eventId = obj.getInt("EventID");
                            String name = obj.getString("Name");
                            String yourPrice = obj.getString("YourPrice");
                            String fullPrice = obj.getString("FullPrice");

                            // Passes 0 and an empty string for the next two constructor arguments,
                            // followed by the selfPay flag.
                            finalResult.add(new ProductSlashMinute(eventId, name, yourPrice, fullPrice, 0,"",selfPay));
                        }
                    }
                    // A single Product gets event id 0 and is appended after any entries from the
                    // Products array.
                    if (result.has("Product")) {
                        JSONObject obj = result.getJSONObject("Product");
                        String name = obj.getString("Name");
                        String yourPrice = obj.getString("YourPrice");
                        String fullPrice = obj.getString("FullPrice");

                        finalResult.add(new ProductSlashMinute(0, name, yourPrice, fullPrice, 0,"",selfPay));
                    }
                } catch (Exception ex) {
                    // Parsing stops at the first failing key, but the success check below still
                    // runs with what was read.
                    ex.printStackTrace();
                }

                if (success == 1) {

                    // The list is only shown on success; on failure the adapter keeps its empty
                    // list.
                    adpt.setItemList(finalResult);
                    adpt.notifyDataSetChanged();

                    // With two or more products nothing starts until the user picks one.
                    if (finalResult.size() > 1) {
                        lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                // pos indexes finalResult, the list that was passed to setItemList
                                // just above.
                                ProductSlashMinute obj = finalResult.get(pos);
                                // Recomputed at tap time, so it uses the preference values current
                                // when the item is tapped.
                                String userCode = prefs.getString("hexcode","");
                                if(userCode.length() < 1){
                                    userCode = mobileNr;
                                }
                                String site = prefs.getString("site", "");
                                if (!(site.length() > 0)) {
                                    site = getResources().getString(R.string.siteUrl);
                                }
                                if(productList == 0) {
                                    // getFullPrice and getMinute are added to the URL without
                                    // encoding, unlike the user code and device id.
                                    new AsyncStartReaderRequest().execute("https://" + site + "/api/mobile.php?resource=startreader&mobile=" + Uri.encode(userCode) + "&device=" + Uri.encode(deviceID) + "&quantity=" + obj.getFullPrice() + "&extra=" + obj.getMinute());
                                } else if (productList == 1){
                                    new AsyncStartReaderRequest().execute("https://" + site + "/api/mobile.php?resource=startreader&mobile=" + Uri.encode(userCode) + "&device=" + Uri.encode(deviceID));
                                }

                            }
                        });

                    } else if (finalResult.size() == 1) {
                        ProductSlashMinute obj = finalResult.get(0);

                        String site = prefs.getString("site", "");
                        if (!(site.length() > 0)) {
                            site = getResources().getString(R.string.siteUrl);
                        }

                        if (productList == 0) {
                            new AsyncStartReaderRequest().execute("https://" + site + "/api/mobile.php?resource=startreader&mobile=" + Uri.encode(userCode) + "&device=" + Uri.encode(deviceID) + "&quantity=" + obj.getFullPrice() + "&extra=" + obj.getMinute());
                        } else if(productList == 1){
                            new AsyncStartReaderRequest().execute("https://" + site + "/api/mobile.php?resource=startreader&mobile=" + Uri.encode(userCode) + "&device=" + Uri.encode(deviceID));
                        }

                    } else {
                        // With no products, the reader is started without a quantity, unless
                        // TimeOptions has already sent the user to the quantity page.
                        if(!result.has("TimeOptions")){
                            String site = prefs.getString("site", "");
                            if(!(site.length()>0)){
                                site = getResources().getString(R.string.siteUrl);
                            }
                            new AsyncStartReaderRequest().execute("https://" + site + "/api/mobile.php?resource=startreader&mobile=" + Uri.encode(userCode) + "&device=" + Uri.encode(deviceID));
                        }
                    }
                } else {
                    // The server's Title and Message explain the failure; Ok returns to
                    // MainActivity.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Products.this);
                    dialogBuilder.setTitle(title);
                    dialogBuilder.setMessage(message);
                    dialogBuilder.setCancelable(false);

                    dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Products.this, MainActivity.class);
                            startActivity(intent);
                        }
                    });

                    AlertDialog connectionDialog = dialogBuilder.create();
                    connectionDialog.show();
                }
            } else {
                // A null reply, whether from a network, read or parse failure, still sends a plain
                // startreader request with no quantity.
                String userCode = prefs.getString("hexcode","");
                if(userCode.length() < 1){
                    userCode = mobileNr;
                }

                String site = prefs.getString("site", "");
                if (!(site.length() > 0)) {
                    site = getResources().getString(R.string.siteUrl);
                }
                new AsyncStartReaderRequest().execute("https://" + site + "/api/mobile.php?resource=startreader&mobile=" + Uri.encode(userCode) + "&device=" + Uri.encode(deviceID));
            }
        }
    }

    /**
     * Sends a startreader request behind a progress dialog, then turns the reply's payment fields
     * into a web page, a ProductsDialog or an alert.
     */
    private class AsyncStartReaderRequest extends AsyncTask<String, Void, JSONObject> {
        /**
         * Built in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it stays
         * up for the whole request.
         */
        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot return to the list while the request is running.
            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(Products.this).setTitle(getString(R.string.select_bay_start)).setView(R.layout.selnevo_progress_dialog).create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            if (params[0] != null && params[0].length() >= 1) {
                try {
                    URL url = new URL(params[0]);
                    String inputString;
                    URLConnection connection = url.openConnection();
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());

                    try {
                        InputStreamToString converter = new InputStreamToString();
                        inputString = converter.convertStreamToString(inputStream);
                        inputStream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    if (inputString != null) {
                        JSONObject result = null;
                        try {
                            result = new JSONObject(inputString);
                        } catch (JSONException ex) {
                            Log.e("JSON Parser", "Error parsing data " + ex.toString());
                        }
                        return result;
                    } else {
                        return null;
                    }
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Dismissed before the null check, so a failed request leaves the user on the product
            // list with no message.
            selnevoProgressDialog.dismiss();

            String title = "";
            String message = "";
            String swishUrl = "";
            String directPayment = "";
            String buyBalance = "";
            String createAccount = "";
            String login = "";
            // Becomes true only when Options is exactly 1.
            boolean dialog = false;

            if (result != null) {
                // The whole reply is logged at debug level before it is parsed.
                Log.d("result",result.toString());

                try {
                    if (result.has("Title")) {
                        title = result.getString("Title");
                    }
                    if (result.has("Message")) {
                        message = result.getString("Message");
                    }
                    if (result.has("Options")) {
                        // A non-integer Options throws, and the catch at the end skips the rest,
                        // so nothing more is shown.
                        int dialogOption = result.getInt("Options");
                        if(dialogOption == 1){
                            dialog = true;
                        }
                    }
                    if(result.has("SwishWebPay")){
                        swishUrl = result.getString("SwishWebPay");
                    }
                    if(result.has("DirectPayment")){
                        directPayment = result.getString("DirectPayment");
                    }
                    if(result.has("BuyBalance")){
                        buyBalance = result.getString("BuyBalance");
                    }
                    if(result.has("CreateAccount")){
                        createAccount = result.getString("CreateAccount");
                    }
                    if(result.has("Login")){
                        login = result.getString("Login");
                    }

                    // Checked in order: with Options not 1 and a SwishWebPay link, that page opens
                    // without a title. Options 1 shows ProductsDialog with every link. Otherwise,
                    // e.g. Options 0 and no SwishWebPay, an alert with Title and Message appears.
                    if(dialog == false && swishUrl.length() > 0){
                        Intent intent = new Intent(Products.this, DisplayUrl.class);
                        intent.putExtra("url",swishUrl);
                        startActivity(intent);
                    } else if(dialog == true) {
                        // Gets all five links, including swishUrl, even when some are empty
                        // strings.
                        ProductsDialog dialogSelnevo = new ProductsDialog(Products.this, title, directPayment, buyBalance, createAccount, login, swishUrl);
                        dialogSelnevo.show();
                        // Runs after show and sets the dialog window to full screen width and to
                        // the height of its content.
                        dialogSelnevo.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    } else {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Products.this);
                        dialogBuilder.setTitle(title);
                        dialogBuilder.setMessage(message);
                        dialogBuilder.setCancelable(false);

                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Ok on this alert always returns to MainActivity.
                                Intent intent = new Intent(Products.this, MainActivity.class);
                                startActivity(intent);
                            }
                        });

                        AlertDialog connectionDialog = dialogBuilder.create();
                        connectionDialog.show();
                    }

                } catch (Exception ex) {
                    // Any failure here is only printed, and no dialog or page follows.
                    ex.printStackTrace();
                }

            }
        }
    }
}
