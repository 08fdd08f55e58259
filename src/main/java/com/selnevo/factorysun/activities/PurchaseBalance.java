/*
 * Lets the user pick a balance product to buy. onCreate styles the action bar from saved
 * preferences and shows an empty list. When a connection is available, it starts an
 * AsyncListViewLoader against the mobile API's product resource, filtered by supplier when one was
 * passed in. The loader shows a non-cancelable progress dialog and downloads and parses the
 * response off the UI thread. Back on the UI thread, it fills the adapter from the "Products"
 * array and installs a click listener that hands the chosen product to PaymentOptions. A missing
 * connection, a failed request, a parse error and an empty product list each end in a
 * non-cancelable dialog whose Ok button starts MainActivity.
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
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.adapters.PurchaseBalanceAdapter;
import com.selnevo.factorysun.activities.classes.InputStreamToString;
import com.selnevo.factorysun.activities.classes.ProductDynamic;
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

public class PurchaseBalance extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Name of the preferences file, built in onCreate from the packageName string resource plus
     * ".save".
     */
    private String filename = null;
    /**
     * Registered phone number from preferences, URL-encoded into every product request; empty when
     * none is stored.
     */
    private String mobile = "";
    /**
     * Supplier to filter products by, taken from the launching intent; 0 means no filter.
     */
    private int supplierID;
    private ListView lvProducts;
    /**
     * Adapter behind lvProducts; created empty in onCreate and refilled by the loader once the
     * server answers.
     */
    private PurchaseBalanceAdapter adpt;

    /**
     * Does not call super, so back does not finish this activity; it starts MainActivity instead.
     */
    @Override
    public void onBackPressed() {

        // Force start activity

        Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
        startActivity(intent);

    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_balance);

        // The same name pattern is used in Receipt, so both activities read one preferences file.
        filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        // Empty-string defaults mean "no custom colour"; the checks below test length() > 0 before
        // using them.
        String appTopBarColor = prefs.getString("AppTopBarColor", "");
        ActionBar ab = getSupportActionBar();
        String appTextColor = prefs.getString("AppTextColor", "");
        mobile = prefs.getString("number", "");

        if (ab != null) {

            if (appTopBarColor.length() > 0) {

                // Color.parseColor throws IllegalArgumentException on text it cannot parse, so the
                // stored value must be a colour string such as "#RRGGBB".
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));

            }

            if (appTextColor.length() > 0) {

                // Html.fromHtml(String, int) exists from API 24 (N); older devices use the
                // single-argument form. The font tag colours the title, e.g. "#FFFFFF" gives white
                // text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineAddSunTime) + "</font>", Html.FROM_HTML_MODE_LEGACY));

                } else {

                    ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineAddSunTime) + "</font>"));

                }

            } else {

                ab.setTitle(getString(R.string.tvAppHeadlineAddSunTime));

            }

        } else {

            // Without a support action bar, the plain window title is set instead.
            setTitle(getString(R.string.tvAppHeadlineAddSunTime));

        }

        // The adapter starts with an empty list so the ListView can be attached at once; the
        // loader swaps in the real items later.
        adpt = new PurchaseBalanceAdapter(new ArrayList<ProductDynamic>(), PurchaseBalance.this);

        lvProducts = findViewById(R.id.lvReaders);
        lvProducts.setAdapter(adpt);

        // Yields 0 when the extra is absent, which selects the unfiltered request below.
        supplierID = getIntent().getIntExtra("supplierID", 0);

        // Check that Internet access is available

        TestInternetConnection tictest = new TestInternetConnection();
        if (tictest.isConnected(PurchaseBalance.this)) {

            // Fetching prices from server

            String site = prefs.getString("site", "");

            if (site.length() <= 0) {

                site = getResources().getString(R.string.siteUrl);

            }

            if (supplierID != 0) {

                new AsyncListViewLoader().execute("https://" + site + "/api/mobile.php?resource=product&json=true&supplier=" + supplierID + "&mobile=" + Uri.encode(mobile));

            } else {

                new AsyncListViewLoader().execute("https://" + site + "/api/mobile.php?resource=product&json=true&mobile=" + Uri.encode(mobile));

            }

        } else {

            // The dialog cannot be cancelled, so Ok, which starts MainActivity, is the only way
            // out of it.
            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseBalance.this);
            builder.setTitle(getString(R.string.internetAccessRequired));
            builder.setMessage(getString(R.string.returningStart));
            builder.setCancelable(false);

            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Force start activity

                            Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                            startActivity(intent);

                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();

        }

        // Runs on both branches, after the request has been started or the offline dialog shown.
        RelativeLayout mainLayout = findViewById(R.id.RelativeLayoutPurchaseBalance);
        mainLayout.setBackgroundColor(ContextCompat.getColor(PurchaseBalance.this, R.color.appBackgroundcolor));

    }

    /**
     * Three-step task: onPreExecute shows the progress dialog on the UI thread, doInBackground
     * fetches and parses on a worker thread, and onPostExecute dismisses the dialog and fills the
     * list. The dialog field belongs to each task instance, so every execute() creates and
     * dismisses its own dialog.
     */
    private class AsyncListViewLoader extends AsyncTask<String, Void, JSONObject> {

        private androidx.appcompat.app.AlertDialog selnevoProgressDialog;

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            super.onPostExecute(jsonObject);
            // Dismissed before any branch below, so a result dialog never opens on top of the
            // progress dialog.
            selnevoProgressDialog.dismiss();

            // A null object means the URL was empty, the request or read failed, or the body was
            // not a JSON object.
            if (jsonObject != null) {

                final List<ProductDynamic> result = new ArrayList<ProductDynamic>();

                try {

                    // A missing "Products" key is handled like an empty array: the no-products
                    // dialog.
                    if (jsonObject.has("Products")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Products");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                // getString throws JSONException if any of the five keys is
                                // missing. That jumps to the catch below before setItemList, so a
                                // single malformed entry discards the whole list and shows the
                                // no-products dialog.
                                result.add(new ProductDynamic(json.getString("EventID"),
                                        json.getString("Big"),
                                        json.getString("Small"),
                                        json.getString("Price"),
                                        json.getString("Discount")));
                            }

                            // notifyDataSetChanged is needed so the ListView redraws with the new
                            // items.
                            adpt.setItemList(result);
                            adpt.notifyDataSetChanged();

                            // The listener reads result by the clicked position, so the rows shown
                            // by the adapter must stay in the same order as result.
                            lvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                //  Adding a click-listener to enable purchase of a balance
                                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                    Intent intent = new Intent(PurchaseBalance.this, PaymentOptions.class);
                                    // Price, event ID and discount are passed on as the strings
                                    // the server sent. supplierId is the intent value, 0 when
                                    // unfiltered, and supplierName is sent empty.
                                    intent.putExtra("price", result.get(position).getPrice());
                                    intent.putExtra("supplierId", supplierID);
                                    intent.putExtra("supplierName", "");
                                    intent.putExtra("balanceEvent", result.get(position).getEventID());
                                    intent.putExtra("discount", result.get(position).getDiscount());
                                    startActivity(intent);
                                }
                            });

                        } else {
                            // The "Products" array exists but holds no entries.
                            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseBalance.this);
                            builder.setTitle(getString(R.string.noBalanceProducts));
                            builder.setMessage(getString(R.string.returningStart));
                            builder.setCancelable(false);

                            builder.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Force start activity

                                            Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                                            startActivity(intent);

                                        }
                                    });

                            AlertDialog alert = builder.create();

                            alert.show();

                        }
                    }
                    else {

                        // This event do not have any balance products.

                        AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseBalance.this);
                        builder.setTitle(getString(R.string.noBalanceProducts));
                        builder.setMessage(getString(R.string.returningStart));
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Force start activity

                                        Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                                        startActivity(intent);

                                    }
                                });

                        AlertDialog alert = builder.create();

                        alert.show();

                    }

                } catch (JSONException e) {

                    // Reached when "Products" is not an array or a product entry lacks a field.
                    e.printStackTrace();

                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseBalance.this);
                    builder.setTitle(getString(R.string.noBalanceProducts));
                    builder.setMessage(getString(R.string.returningStart));
                    builder.setCancelable(false);

                    builder.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Force start activity

                                    Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                                    startActivity(intent);

                                }
                            });

                    AlertDialog alert = builder.create();

                    alert.show();

                }

            } else {

                // This event do not have any balance products.

                AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseBalance.this);
                builder.setTitle(getString(R.string.noBalanceProducts));
                builder.setMessage(getString(R.string.returningStart));
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Force start activity

                                Intent intent = new Intent(PurchaseBalance.this, MainActivity.class);
                                startActivity(intent);

                            }
                        });

                AlertDialog alert = builder.create();

                alert.show();

            }

        }

        /**
         * Runs on the UI thread before doInBackground. The dialog uses a custom progress layout
         * and is made non-cancelable so it stays up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Create and show the AsyncTask progress dialog

            selnevoProgressDialog = new androidx.appcompat.app.AlertDialog.Builder(PurchaseBalance.this)
                    .setTitle(getString(R.string.fetchingPrices))
                    .setView(R.layout.selnevo_progress_dialog)
                    .create();
            selnevoProgressDialog.setCancelable(false);
            selnevoProgressDialog.show();

        }

        /**
         * Runs on a worker thread and uses only params[0]. It returns the parsed object, or null
         * for an empty URL, a null body, a body that is not a JSON object, or a connection or read
         * failure.
         */
        @Override
        protected JSONObject doInBackground(String... params) {

            String input = params[0];
            JSONObject jObj = null;

            if (input != null && input.length() >= 1) {

                try {

                    URL url = new URL(input);
                    URLConnection urlConnection = url.openConnection();
                    // For an https URL, getInputStream sends the request and throws IOException on
                    // an HTTP error status, which the outer catch handles.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    try {

                        String json = null;
                        InputStreamToString converter = new InputStreamToString();
                        json = converter.convertStreamToString(in);
                        // The stream is closed once its whole content has been read into json.
                        in.close();

                        if (json == null) {
                            // Output is empty, do nothing else
                            return null;
                        } else {

                            // try to create JSON object from the response
                            try {
                                // JSONObject requires a top-level object; a top-level array or
                                // other text throws, is logged, and leaves jObj null.
                                jObj = new JSONObject(json);
                            } catch (JSONException e) {
                                Log.e("JSON Parser", "Error parsing data " + e.toString());
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Do nothing

                        return null;
                    }

                } catch (MalformedURLException e) {
                    // Both catches fall through to return jObj, which is still null at that point.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                return null;
            }

            return jObj;

        }

    }

}
