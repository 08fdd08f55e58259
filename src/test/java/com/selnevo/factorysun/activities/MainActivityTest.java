/*
 * Tests MainActivity's menu against the stub site. The site row opens DisplayUrl at the stored
 * site, and the balance row opens PurchaseBalance. The scan row starts ScanQRCode, whose answer is
 * then fed back by hand. A text result has to reach Products with its text as "ID", and a link
 * result has to show the invalid-QR dialog.
 */
package com.selnevo.factorysun.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.selnevo.factorysun.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    @Test
    public void menuStartsTheSiteAReaderScanAndBuyBalance() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView menu = main.findViewById(R.id.lvStartMenu);
        // Three rows, matching positions 0 to 2 that onItemClick handles.
        assertEquals(3, menu.getAdapter().getCount());

        shadowOf(menu).performItemClick(0);
        Intent page = waitForStarted(main);
        assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
        assertEquals("https://" + site + "/", page.getStringExtra("url"));
        // The title is the first menu row's own text.
        assertEquals("Webbplatsen", page.getStringExtra("title"));

        shadowOf(menu).performItemClick(2);
        assertEquals(PurchaseBalance.class.getName(), waitForStarted(main).getComponent().getClassName());

        shadowOf(menu).performItemClick(1);
        // The scan is started for a result, so it is read from the for-result queue, not through
        // waitForStarted.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanQRCode.class.getName(), scan.intent.getComponent().getClassName());

        // The scanned text is the reader's ID
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("Type", 7).putExtra("Text", "1001"));
        Intent products = waitForStarted(main);
        assertEquals(Products.class.getName(), products.getComponent().getClassName());
        assertEquals("1001", products.getStringExtra("ID"));

        // A link is no reader
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("Type", 8).putExtra("Url", "http://x/"));
        AlertDialog dialog = waitForDialog(AlertDialog.class);
        assertEquals(main.getString(R.string.invalidQR), shadowOf(dialog).getTitle());
    }
}
