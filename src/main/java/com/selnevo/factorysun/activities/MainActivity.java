/*
 * Shows the start menu and routes each pick: the site opens in DisplayUrl, a scan goes through
 * ScanQRCode, and any other row opens PurchaseBalance. A scan's result comes back through
 * onActivityResult. There a text code is taken as a reader ID and handed to Products, and anything
 * else brings up an invalid-QR dialog. The action bar colours and the site address come from the
 * same preferences file the other screens read.
 */
package com.selnevo.factorysun.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.selnevo.factorysun.R;

/**
 * Start menu: the site, start a reader (scan its QR code), buy balance
 * */
public class MainActivity extends AppCompatActivity {

    /**
     * Passed to startActivityForResult and checked again in onActivityResult, so only the
     * scanner's answer is handled there.
     */
    private final static int SCAN_REQUEST = 1;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_menu_list);

        // The file name is the packageName resource plus ".save", the same file PaymentOptions
        // opens, so the colours, site and number stored there are shared.
        prefs = getSharedPreferences(getString(R.string.packageName) + ".save", MODE_PRIVATE);

        // An empty string means no colour was stored, and the theme's defaults stay.
        String topBarColor = prefs.getString("AppTopBarColor", "");

        String textColor = prefs.getString("AppTextColor", "");

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            if (topBarColor.length() > 0) {
                // Color.parseColor throws IllegalArgumentException on a string it can't read, so
                // the stored value has to be a colour such as "#RRGGBB".
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(topBarColor)));
            }

            if (textColor.length() > 0) {
                // The stored colour is put unquoted into a font tag, and the title is rendered as
                // HTML to get coloured text.
                ab.setTitle(HtmlCompat.fromHtml("<font color=" + textColor + ">" + getString(R.string.tvAppHeadlineStart) + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                ab.setTitle(getString(R.string.tvAppHeadlineStart));
            }
        } else {
            // Without a support action bar, the window title carries the headline instead.
            setTitle(getString(R.string.tvAppHeadlineStart));
        }

        ListView lvStartMenu = findViewById(R.id.lvStartMenu);

        // The row order in the start_menu array has to match the positions tested below: 0 for the
        // site, 1 for the scan, 2 and up for balance.
        lvStartMenu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.start_menu)));

        lvStartMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    String site = prefs.getString("site", "");

                    if (site.length() <= 0) {
                        site = getString(R.string.siteUrl);
                    }

                    Intent intent = new Intent(MainActivity.this, DisplayUrl.class);

                    intent.putExtra("url", "https://" + site + "/");

                    // The tapped row's text becomes the page title.
                    intent.putExtra("title", (String) parent.getItemAtPosition(position));

                    startActivity(intent);
                } else if (position == 1) {
                    // The scanner's answer arrives in onActivityResult under SCAN_REQUEST.
                    startActivityForResult(new Intent(MainActivity.this, ScanQRCode.class), SCAN_REQUEST);
                } else {
                    // Every position other than 0 and 1 lands here.
                    startActivity(new Intent(MainActivity.this, PurchaseBalance.class));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Other request codes and a cancelled camera are ignored silently, with no dialog.
        if (requestCode != SCAN_REQUEST || resultCode != RESULT_OK) {
            return;
        }

        // 7: text result, the reader's ID
        if (intent != null && intent.getIntExtra("Type", 0) == 7 && intent.getStringExtra("Text").length() > 0) {
            // The scanned text is passed on unchanged as the "ID" extra.
            Intent products = new Intent(this, Products.class);

            products.putExtra("ID", intent.getStringExtra("Text"));

            startActivity(products);
        } else {
            // Reached for a link (Type 8), and for a null result when the picture held no code.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.invalidQR));
            builder.setMessage(getString(R.string.somethingWrong));
            builder.setPositiveButton("Ok", null);
            builder.create().show();
        }
    }
}
