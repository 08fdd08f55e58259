/*
 * Tests Products against the stub site, which holds a balance per mobile number. Each test stores
 * the number, opens a reader ID and waits for the asynchronous outcome. That outcome is a list to
 * pick from, a start confirmed by a dialog with the balance charged, the site's own message, a
 * choice dialog when the balance is too low, or a quantity-selection page.
 */
package com.selnevo.factorysun.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.selnevo.factorysun.R;
import com.selnevo.factorysun.activities.classes.ProductsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ProductsTest extends AppTest {

    /**
     * The '+' shows up encoded as %2B in the quantity-selection path below.
     */
    private static final String NUMBER = "+46701234567";

    /**
     * The number is committed before the activity is built, so onCreate already sees it.
     */
    private Products reader(String id) {
        prefs().edit().putString("number", NUMBER).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Products.class).putExtra("ID", id);
        return Robolectric.buildActivity(Products.class, intent).setup().get();
    }

    @Test
    public void readerListsItsProductsAndAPickStartsIt() throws Exception {
        stub.balances.put(NUMBER, 500);
        Products products = reader("1001");
        ListView list = products.findViewById(R.id.lvReaders);
        // The list is filled asynchronously, so the test waits until both rows are there.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Solarium 1", products.getSupportActionBar().getTitle());

        // Picks the second row, at position 1.
        list.performItemClick(null, 1, 1);
        AlertDialog started = waitForDialog(AlertDialog.class);
        assertEquals("Solarium 1 startar", shadowOf(started).getTitle());
        assertEquals("12 minuter för 96 kr. Ditt saldo är 404 kr.", shadowOf(started).getMessage());
        // The balance drops from 500 to 404, which is the 96 charged for the pick.
        assertEquals(404, (int) stub.balances.get(NUMBER));
    }

    @Test
    public void aSingleProductStartsOnceThoughTheScreenComesBack() throws Exception {
        stub.balances.put(NUMBER, 500);
        prefs().edit().putString("number", NUMBER).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Products.class).putExtra("ID", "1002");
        ActivityController<Products> reader = Robolectric.buildActivity(Products.class, intent).setup();
        // Reader 1002 has a single product, which starts without a pick and charges 80, taking the
        // balance from 500 to 420.
        assertEquals("Solarium 2 startar", shadowOf(waitForDialog(AlertDialog.class)).getTitle());
        assertEquals(420, (int) stub.balances.get(NUMBER));

        // Runs the screen through stop and back to resumed, then idles for two seconds so any
        // repeated start would have time to reach the stub.
        reader.pause().stop().restart().start().resume();
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The balance is unchanged at 420, so the product was started only once.
        assertEquals(420, (int) stub.balances.get(NUMBER));
    }

    @Test
    public void unknownReaderShowsTheSitesMessage() throws Exception {
        // For an unknown ID, the dialog title is the site's own message, and OK returns to
        // MainActivity.
        Products products = reader("9999");
        AlertDialog dialog = waitForDialog(AlertDialog.class);
        assertEquals("Okänt solarium", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), waitForStarted(products).getComponent().getClassName());
    }

    @Test
    public void tooLittleBalanceOffersTheSitesChoices() throws Exception {
        // A balance of 10 is too little for reader 1002, so the site's choices appear and nothing
        // is charged.
        stub.balances.put(NUMBER, 10);
        Products products = reader("1002");
        ProductsDialog dialog = waitForDialog(ProductsDialog.class);
        assertEquals(10, (int) stub.balances.get(NUMBER));

        // The BuyBalance button opens the site's link in DisplayUrl and closes the dialog.
        dialog.findViewById(R.id.btnBuyBalance).performClick();
        Intent page = waitForStarted(products);
        assertEquals(DisplayUrl.class.getName(), page.getComponent().getClassName());
        assertEquals("https://" + site + "/BuyBalance/", page.getStringExtra("url"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void timeOptionsOpenTheQuantitySelectionPage() throws Exception {
        // Reader 1003 goes straight to a page, with no list or dialog.
        Products products = reader("1003");
        Intent page = waitForStarted(products);
        String path = "/mobile-page/quantity-selection/reader/1003/mobile/%2B46701234567";
        assertEquals("https://" + site + path, page.getStringExtra("url"));
        assertEquals("Solarium 3", page.getStringExtra("title"));
        // Fetches the same path as a browser would and checks that the page offers the 10-minute
        // option.
        assertTrue(get(path).contains("10 minuter"));
    }
}
