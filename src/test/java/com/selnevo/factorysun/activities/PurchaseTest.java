package com.selnevo.factorysun.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.selnevo.factorysun.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import site.StubSite;

public class PurchaseTest extends AppTest {

    /**
     * Stored under the "number" preference and expected back in the payment URLs and the not-found
     * message.
     */
    private static final String NUMBER = "0701234567";

    @Test
    public void balanceProductsListAndAPickOpensPaymentOptions() throws Exception {
        PurchaseBalance purchase = Robolectric.setupActivity(PurchaseBalance.class);
        ListView list = purchase.findViewById(R.id.lvReaders);
        // Two rows match StubSite's two balance products, events 101 and 102.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Position 1 is the second row, event 102.
        list.performItemClick(null, 1, 1);
        Intent options = waitForStarted(purchase);
        assertEquals(PaymentOptions.class.getName(), options.getComponent().getClassName());
        // The types that DisplayUrl reads back
        assertEquals(450f, (Float) options.getExtras().get("price"), 0);
        // Event 102 in StubSite costs 450 of a full price of 500, so the discount is 500 - 450 =
        // 50.
        assertEquals(50f, (Float) options.getExtras().get("discount"), 0);
        assertEquals(102, (int) (Integer) options.getExtras().get("balanceEvent"));
    }

    @Test
    public void noProductsShowsNoBalanceProducts() throws Exception {
        // Both of StubSite's balance products belong to supplier 1, so supplier 7 has an empty
        // product list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseBalance.class).putExtra("supplierID", 7);
        PurchaseBalance purchase = Robolectric.buildActivity(PurchaseBalance.class, intent).setup().get();
        assertEquals(purchase.getString(R.string.noBalanceProducts), shadowOf(waitForDialog(AlertDialog.class)).getTitle());
    }

    @Test
    public void paymentPageOpensWithBackUrlAndBackReturnsToPaymentOptions() throws Exception {
        // commit() writes synchronously, so the number is in place before PaymentOptions is
        // created.
        prefs().edit().putString("number", NUMBER).commit();
        // These are the extras the first test sees PurchaseBalance send for event 102, plus a
        // supplier.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentOptions.class)
                .putExtra("price", 450f).putExtra("balanceEvent", 102).putExtra("discount", 50f).putExtra("supplierId", 1).putExtra("supplierName", "");
        PaymentOptions options = Robolectric.buildActivity(PaymentOptions.class, intent).setup().get();

        options.findViewById(R.id.btnSwish).performClick();
        Intent page = waitForStarted(options);
        String url = "https://" + site + "/mobile-page/payment/Swish/event/102/mobile/" + NUMBER;
        assertEquals(url, page.getStringExtra("url"));
        // Both extras carry the same address; the back trip below checks that backUrl survives it.
        assertEquals(url, page.getStringExtra("backUrl"));
        assertTrue(get(url.substring(url.indexOf("/mobile-page"))).contains("callbackurl=factorysun%3A%2F%2Freceipt"));

        // Building DisplayUrl from the started intent gives it exactly the extras PaymentOptions
        // sent.
        DisplayUrl payment = Robolectric.buildActivity(DisplayUrl.class, page).setup().get();
        // Back must start PaymentOptions again with price, discount, event and backUrl carried
        // over.
        payment.onBackPressed();
        Intent back = waitForStarted(payment);
        assertEquals(PaymentOptions.class.getName(), back.getComponent().getClassName());
        assertEquals(450f, back.getFloatExtra("price", 0), 0);
        assertEquals(50f, back.getFloatExtra("discount", 0), 0);
        assertEquals(102, back.getIntExtra("balanceEvent", 0));
        assertEquals(url, back.getStringExtra("backUrl"));
    }

    /** The Swish app's return link, as the manifest routes it */
    private Receipt receipt() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(StubSite.CALLBACK));
        // Resolving through the package manager tests the manifest's intent filter instead of
        // naming Receipt directly; if nothing matched, resolveActivity would return null and the
        // test would fail on activityInfo.
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(Receipt.class.getName(), target);
        return Robolectric.buildActivity(Receipt.class, link).setup().get();
    }

    private String receiptMessage() throws Exception {
        // Advances the main looper by 5 s of virtual time so work scheduled up to that far ahead
        // runs before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(waitForDialog(AlertDialog.class)).getMessage().toString();
    }

    @Test
    public void receiptShowsTheBalanceIncrease() throws Exception {
        prefs().edit().putString("number", NUMBER).commit();
        get("/mobile-page/payment/Swish/event/102/mobile/" + NUMBER);
        get("/swish-app/pay/1");
        // StubSite numbers payments as list size + 1, so the first payment page fetched here is
        // paid by /swish-app/pay/1, crediting event 102's full price of 500.
        receipt();
        // Nothing was credited before, so the amount and the new total are both 500.
        assertEquals("Ditt saldo hos Solstudion har ökat till 500 kr.", receiptMessage());

        get("/mobile-page/payment/Swish/event/101/mobile/" + NUMBER);
        get("/swish-app/pay/2");
        // Payment 2 is event 101, whose full price of 200 is added: 500 + 200 = 700.
        receipt();
        assertEquals("Ditt saldo hos Solstudion har ökat med 200 kr, ditt nya saldo är 700 kr.", receiptMessage());
    }

    @Test
    public void receiptChecksAgainWhileThePaymentIsPending() throws Exception {
        prefs().edit().putString("number", NUMBER).commit();
        get("/mobile-page/payment/Swish/event/101/mobile/" + NUMBER);
        receipt();
        // This first check finds payment 1 unpaid, so StubSite answers with UncertainStatus 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first check finds it pending and asks again in 5 s
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        get("/swish-app/pay/1");
        // Paying credits 200 to the number; receiptMessage idles another 5 s, so the repeated
        // check finds the payment paid.
        assertEquals("Ditt saldo hos Solstudion har ökat till 200 kr.", receiptMessage());
    }

    @Test
    public void receiptWithoutPaymentShowsUnsuccessfulPurchase() throws Exception {
        prefs().edit().putString("number", NUMBER).commit();
        Receipt receipt = receipt();
        // No payment exists for the number, so StubSite's checkmobilepayment error text becomes
        // the dialog message.
        assertEquals("Ingen betalning hittades för " + NUMBER + ".", receiptMessage());
        assertEquals(receipt.getString(R.string.unsuccessfulPurchase), shadowOf(waitForDialog(AlertDialog.class)).getTitle());
    }

    @Test
    public void receiptClosesItsDialogWhenTheSiteDoesNotAnswer() throws Exception {
        prefs().edit().putString("number", NUMBER).commit();
        // Stopping the server first makes Receipt's request fail.
        server.stop(0);
        receipt();
        // Right after setup, the latest dialog is the progress dialog, which must still be showing
        // before the clock advances.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void receiptWithoutANumberGoesToStart() throws Exception {
        // This test stores no number, so Receipt is expected to start MainActivity.
        assertEquals(MainActivity.class.getName(), waitForStarted(receipt()).getComponent().getClassName());
    }
}
