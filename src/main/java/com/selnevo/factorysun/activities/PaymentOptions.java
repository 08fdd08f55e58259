/*
 * Shows the price it is given and offers one button per payment way. A tap builds the site's
 * payment URL from the way, the balance event and the stored mobile number, then opens it in
 * DisplayUrl. Every extra of the incoming intent is forwarded to that page, with url, title and
 * backUrl set on top.
 */
package com.selnevo.factorysun.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.selnevo.factorysun.R;

import java.util.Locale;

/**
 * The picked product's price and the ways to pay; a choice opens the site's payment page
 * with the purchase's extras and backUrl, so that back there returns here
 * */
public class PaymentOptions extends AppCompatActivity {

    /**
     * Read in onCreate and again in each click listener, for "site" and "number".
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_options);

        // This is the same "<packageName>.save" file that MainActivity reads.
        prefs = getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);

        String topBarColor = prefs.getString("AppTopBarColor", "");

        String textColor = prefs.getString("AppTextColor", "");

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            if (topBarColor.length() > 0) {
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(topBarColor)));
            }

            if (textColor.length() > 0) {
                ab.setTitle(HtmlCompat.fromHtml("<font color=" + textColor + ">" + getString(R.string.tvAppHeadlinePaymentOptions) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                ab.setTitle(getString(R.string.tvAppHeadlinePaymentOptions));
            }
        } else {
            setTitle(getString(R.string.tvAppHeadlinePaymentOptions));
        }

        // With no "price" extra, the price shows as 0.00.
        float price = getIntent().getFloatExtra("price", 0.0f);

        ((TextView) findViewById(R.id.tvPrice)).setText(String.format(Locale.getDefault(), "%.2f %s", price, getString(R.string.currency)));

        // The string given to pay becomes a path segment of the payment URL, so it has to match
        // what the site expects.
        findViewById(R.id.btnSwish).setOnClickListener(pay("Swish"));

        findViewById(R.id.btnCard).setOnClickListener(pay("Card"));
    }

    /**
     * Builds a listener that captures paymentOption. The URL is computed at click time, so later
     * preference changes are picked up.
     */
    private View.OnClickListener pay(final String paymentOption) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                String site = prefs.getString("site", "");

                if (site.length() <= 0) {
                    site = getString(R.string.siteUrl);
                }

                String url = "https://" + site + "/mobile-page/payment/" + paymentOption + "/event/" + getIntent().getIntExtra("balanceEvent", 0) + "/mobile/" + Uri.encode(prefs.getString("number", ""));

                Intent intent = new Intent(PaymentOptions.this, DisplayUrl.class);

                // price, supplierId, supplierName, balanceEvent, discount, showVat, vat, agAbm
                intent.putExtras(getIntent());

                // These puts come after putExtras, so they override any url or title copied from
                // the incoming intent.
                intent.putExtra("url", url);

                // The tapped button's label becomes the page title.
                intent.putExtra("title", ((Button) v).getText().toString());

                intent.putExtra("backUrl", url);

                startActivity(intent);
            }
        };
    }
}
