/*
 * Checks with the server whether a just-made payment went through and shows the outcome. onCreate
 * styles the action bar and reads the registered phone number. It also reads the pending ticket
 * order ID, but only if it was stored within the last five minutes. When online, it shows a
 * progress dialog and, five seconds later, starts AsyncJsonRequest against the checkmobilepayment
 * resource. If the response carries UncertainStatus 1, the request is repeated every five seconds
 * until tries reaches maxTries. Otherwise the progress dialog is dismissed and a non-cancelable
 * dialog shows the server's title and message, a balance-increase summary or an error, with Ok
 * starting MainActivity. The progress dialog is an activity field shared by onCreate and every
 * task run, and onResume resets the retry count.
 */
package com.selnevo.factorysun.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.classes.InputStreamToString;
import com.selnevo.factorysun.activities.classes.TestInternetConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt extends AppCompatActivity {

    private SharedPreferences prefs;
    private String filename = null;
    /**
     * Created in onCreate and left open across every retry; only onPostExecute dismisses it, once
     * the last response arrives or no object came back.
     */
    private AlertDialog selnevoProgressDialog;
    /**
     * Registered phone number; empty means the user is not registered and the activity goes
     * straight to MainActivity.
     */
    private String phoneNumber = null;
    /**
     * Stays null unless a ticket order ID was stored less than five minutes ago; sent as-is in
     * every check request.
     */
    private String ticketOrderID;
    /**
     * tries counts repeat requests caused by an uncertain status; maxTries caps them at 4, so at
     * most five requests are made.
     */
    private int tries, maxTries = 4;

    /**
     * Does not call super, so back does not finish this activity; it starts MainActivity instead.
     */
    @Override
    public void onBackPressed() {

        // Force start activity

        Intent intent = new Intent(Receipt.this, MainActivity.class);
        startActivity(intent);

    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reuses the start_menu_list layout; this activity shows its results only through dialogs.
        setContentView(R.layout.start_menu_list);

        // Same preferences file name as PurchaseBalance, so both read the same stored values.
        filename = getString(R.string.packageName) + ".save";
        prefs = getSharedPreferences(filename, MODE_PRIVATE);
        String appTopBarColor = prefs.getString("AppTopBarColor", "");
        ActionBar ab = getSupportActionBar();
        String appTextColor = prefs.getString("AppTextColor", "");

        if (ab != null) {

            if (appTopBarColor.length() > 0) {

                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(appTopBarColor)));

            }

            if (appTextColor.length() > 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineStart) + "</font>", Html.FROM_HTML_MODE_LEGACY));

                } else {

                    ab.setTitle(Html.fromHtml("<font color=" + appTextColor + ">" + getString(R.string.tvAppHeadlineStart) + "</font>"));

                }

            } else {

                ab.setTitle(getString(R.string.tvAppHeadlineStart));

            }

        } else {

            setTitle(getString(R.string.tvAppHeadlineStart));

        }

        phoneNumber = prefs.getString("number", "");
        String _ticketOrderID = prefs.getString("TicketOrderID", "");
        // The date is stored as a millisecond timestamp string. The default "0" lies far in the
        // past, so a missing date always fails the age check below.
        String _ticketOrderIDDate = prefs.getString("TicketOrderIDDate", "0");
        // Long.parseLong requires the stored date to be a plain decimal number. The cutoff is now
        // minus 300000 ms: with now 1200000, a stored 1000000 is at least 900000 and is accepted,
        // while 800000 is rejected.
        if (_ticketOrderID.length() > 0 && _ticketOrderIDDate.length() > 0 && Long.parseLong(_ticketOrderIDDate) >= (Calendar.getInstance().getTimeInMillis() - (5 * 60 * 1000))) {

            // Five minutes allowed

            ticketOrderID = _ticketOrderID;

        }

        // Logs "null" when no recent ticket order ID was found.
        Log.d("Receipt - TicketOrderID", String.valueOf(ticketOrderID));

        if (phoneNumber.length() > 0) {

            // User has registered

            TestInternetConnection tictest = new TestInternetConnection();
            if (tictest.isConnected(Receipt.this)) {

                // Create and show the AsyncTask progress dialog

                selnevoProgressDialog = new AlertDialog.Builder(Receipt.this)
                        .setTitle(getString(R.string.receipt_checking_payment))
                        .setView(R.layout.selnevo_progress_dialog)
                        .create();
                selnevoProgressDialog.setCancelable(false);
                selnevoProgressDialog.show();

                // Wait five seconds before calling server

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        // Check payment

                        String site = prefs.getString("site", "");

                        // An empty "site" preference falls back to the siteUrl resource host.
                        if (site.length() <= 0) {

                            site = getResources().getString(R.string.siteUrl);

                        }

                        // The phone number is URL-encoded but the ticket order ID is appended
                        // unchanged. The payment option and dynamic flag are fixed values.
                        new AsyncJsonRequest().execute("https://" + site + "/api/mobile.php?resource=checkmobilepayment&mobile=" + Uri.encode(phoneNumber) + "&paymentoption=Swish&dynamic=true&ticketorderid=" + ticketOrderID);

                    }
                }, 5000);

            } else {

                // Uses the framework AlertDialog, unlike the androidx progress dialog above; Ok is
                // the only way out since it is non-cancelable.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Receipt.this);
                builder.setTitle(getString(R.string.internetAccessRequiredForTask));
                builder.setMessage(getString(R.string.closingApplication));
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Force start activity

                                Intent intent = new Intent(Receipt.this, MainActivity.class);
                                startActivity(intent);

                            }
                        });

                android.app.AlertDialog alert = builder.create();

                alert.show();

            }

        } else {

            // Force start activity

            Intent intent = new Intent(Receipt.this, MainActivity.class);
            startActivity(intent);

        }

    }

    /**
     * Resets the retry count whenever the activity resumes. This runs after onCreate, before the
     * delayed first request fires.
     */
    protected void onResume() {
        super.onResume();
        tries = 0;
    }

    /**
     * One check of the payment status. onPostExecute either schedules a fresh task for another
     * check or ends the sequence with a result dialog; a new instance is needed each time because
     * an AsyncTask can be executed only once.
     */
    private class AsyncJsonRequest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            super.onPostExecute(jsonObject);

            // Handle response

            if (jsonObject != null) {

                // Each field stays null if the server omits its key, and uncertainStatus stays 0,
                // which ends the retry loop.
                String error = null, supplier = null, amount = null, newtotal = null, title = null, message = null;
                int uncertainStatus = 0;

                try {

                    // Keys are read only when present, so an absent key never throws; getString
                    // also turns a non-string value into its text.
                    if (jsonObject.has("error")) {

                        error = jsonObject.getString("error");

                    }

                    if (jsonObject.has("Supplier")) {

                        supplier = jsonObject.getString("Supplier");

                    }

                    if (jsonObject.has("NewTotal")) {

                        newtotal = jsonObject.getString("NewTotal");

                    }

                    if (jsonObject.has("Amount")) {

                        amount = jsonObject.getString("Amount");

                    }

                    if (jsonObject.has("Title")) {

                        title = jsonObject.getString("Title");

                    }

                    if (jsonObject.has("Message")) {

                        message = jsonObject.getString("Message");

                    }

                    if (jsonObject.has("UncertainStatus")) {

                        // getInt throws JSONException when the value cannot be read as a number,
                        // which lands in the catch below.
                        uncertainStatus = jsonObject.getInt("UncertainStatus");

                    }

                } catch (JSONException e) {
                    // After starting MainActivity, execution continues below with whatever fields
                    // were read before the exception.
                    e.printStackTrace();

                    // Force start activity

                    Intent intent = new Intent(Receipt.this, MainActivity.class);
                    startActivity(intent);

                }

                // Response is handled

                if (uncertainStatus == 1 && tries < maxTries) {

                    // Check payment again

                    tries++;

                    // Same five-second delay and the same URL as the first check.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            // Check payment

                            String site = prefs.getString("site", "");

                            if (site.length() <= 0) {

                                site = getResources().getString(R.string.siteUrl);

                            }

                            new AsyncJsonRequest().execute("https://" + site + "/api/mobile.php?resource=checkmobilepayment&mobile=" + Uri.encode(phoneNumber) + "&paymentoption=Swish&dynamic=true&ticketorderid=" + ticketOrderID);

                        }
                    }, 5000);

                } else {

                    // Close the task dialog

                    selnevoProgressDialog.dismiss();

                    // A server-supplied title and message take priority over the balance summary.
                    if (title != null && title.length() > 0 && message != null && message.length() > 0) {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Receipt.this);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Force start activity

                                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                                        startActivity(intent);

                                    }
                                });

                        android.app.AlertDialog alert = builder.create();

                        alert.show();

                    } else if (supplier != null && supplier.length() > 0 && newtotal != null && newtotal.length() > 0 && amount != null && amount.length() > 0) {

                        // Reached only when supplier, new total and amount are all non-empty.
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Receipt.this);

                        // Message

                        if (newtotal.equals(amount)) {

                            // newtotal and amount are compared as strings. Example: amount "100"
                            // with newtotal "100" gives the short message; newtotal "150" gives
                            // the longer one that also states the new total.
                            builder.setMessage(getString(R.string.balanceIncreasePart1) + " " + supplier + " " + getString(R.string.balanceIncreasePart4) + " " + amount + " " + getString(R.string.currency) + ".");

                        } else {

                            builder.setMessage(getString(R.string.balanceIncreasePart1) + " " + supplier + " " + getString(R.string.balanceIncreasePart2) + " " + amount + " " + getString(R.string.currency) + getString(R.string.balanceIncreasePart3) + " " + newtotal + " " + getString(R.string.currency) + ".");

                        }

                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Force start activity

                                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                                        startActivity(intent);

                                    }
                                });

                        android.app.AlertDialog alert = builder.create();

                        alert.show();

                    } else if (title != null && title.length() > 0 && message != null && message.length() > 0) {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Receipt.this);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Force start activity

                                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                                        startActivity(intent);

                                    }
                                });

                        android.app.AlertDialog alert = builder.create();

                        alert.show();

                    } else {

                        // Error message

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Receipt.this);
                        // Fallback when no title/message pair or balance fields arrived; error may
                        // be null, in which case the dialog shows only the title.
                        builder.setTitle(getString(R.string.unsuccessfulPurchase));
                        builder.setMessage(error);
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Force start activity

                                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                                        startActivity(intent);

                                    }
                                });

                        android.app.AlertDialog alert = builder.create();

                        alert.show();

                    }

                }

            } else {

                // No answer: close the task dialog

                selnevoProgressDialog.dismiss();

            }

        }

        /**
         * Fetches and parses like the loader in PurchaseBalance, using only params[0]. On a parse
         * error, a read error, a malformed URL or an I/O failure, it also starts MainActivity
         * directly. It returns null in those cases, and onPostExecute then only dismisses the
         * progress dialog.
         */
        @Override
        protected JSONObject doInBackground(String... params) {

            String input = params[0];
            JSONObject jObj = null;

            if (input != null && input.length() >= 1) {

                try {
                    URL url = new URL(input);
                    URLConnection urlConnection = url.openConnection();
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    try {

                        String json = null;
                        InputStreamToString converter = new InputStreamToString();
                        json = converter.convertStreamToString(in);
                        // The stream is closed once its whole content has been read into json.
                        in.close();

                        if (json == null) {

                            // Output is empty
                            return null;

                        } else {

                            // try to create JSON object from JSON
                            try {
                                // JSONObject requires a top-level object; anything else throws and
                                // leaves jObj null.
                                jObj = new JSONObject(json);
                            } catch (JSONException e) {
                                Log.e("JSON Parser", "Error parsing data " + e.toString());

                                // Force start activity

                                Intent intent = new Intent(Receipt.this, MainActivity.class);
                                startActivity(intent);

                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Force start activity

                        Intent intent = new Intent(Receipt.this, MainActivity.class);
                        startActivity(intent);

                        return null;
                    }

                } catch (MalformedURLException e) {

                    // Falls through to return jObj, still null, after starting MainActivity.
                    e.printStackTrace();

                    // Force start activity

                    Intent intent = new Intent(Receipt.this, MainActivity.class);
                    startActivity(intent);

                } catch (IOException e) {

                    // Covers connection and read failures, including an HTTP error status on an
                    // https connection; falls through to return null.
                    e.printStackTrace();

                    // Force start activity

                    Intent intent = new Intent(Receipt.this, MainActivity.class);
                    startActivity(intent);

                }

            } else {

                // Do nothing

                return null;

            }

            return jObj;

        }

    }

}
