/*
 * Robolectric tests that play the camera app for ScanQRCode. scan() starts the activity, takes the
 * image-capture request it makes at setup, and answers it with a result code and an optional
 * bitmap that picture() draws from a ZXing QR code. Each test then reads the result ScanQRCode
 * set: type 8 with the URL fields for a link, and type 7 with the text for plain content. A
 * picture without a code gives OK with no intent, and a cancelled camera gives CANCELED.
 */
package com.selnevo.factorysun.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeTest {

    /** The camera app's answer to ScanQRCode; returns the scanner's own answer */
    private ScanQRCode scan(int cameraResult, Bitmap picture) {
        ScanQRCode scan = Robolectric.setupActivity(ScanQRCode.class);
        // ScanQRCode must ask for a capture while being set up; otherwise this returns null and
        // the test fails here.
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The bitmap goes in the "data" extra, where an image-capture result carries its
        // thumbnail; a null picture sends no intent, as after a cancel.
        shadowOf(scan).receiveResult(camera, cameraResult, picture == null ? null : new Intent().putExtra("data", picture));
        return scan;
    }

    private Bitmap picture(String code) throws Exception {
        int size = 200;
        int[] pixels = new int[size * size];
        // An empty code gives an all-clear matrix, and so a blank picture, since QRCodeWriter
        // rejects empty contents.
        BitMatrix matrix = code.isEmpty() ? new BitMatrix(size) : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        for (int i = 0; i < pixels.length; i++) {
            // Pixel i lies at column i % size, row i / size; for example, i = 201 is (1, 1). Set
            // modules become opaque black and the others opaque white.
            pixels[i] = matrix.get(i % size, i / size) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void linkCodeAnswersType8() throws Exception {
        Intent answer = shadowOf(scan(Activity.RESULT_OK, picture("http://localhost/page"))).getResultIntent();
        assertEquals(8, answer.getIntExtra("Type", 0));
        assertEquals("http://localhost/page", answer.getStringExtra("Url"));
        assertEquals("http://localhost/page", answer.getStringExtra("UrlRawValue"));
        assertEquals("", answer.getStringExtra("Url_Title"));
    }

    @Test
    public void textCodeAnswersType7() throws Exception {
        Intent answer = shadowOf(scan(Activity.RESULT_OK, picture("1001"))).getResultIntent();
        assertEquals(7, answer.getIntExtra("Type", 0));
        assertEquals("1001", answer.getStringExtra("Text"));
    }

    @Test
    public void noCodeAnswersOkWithoutDataAndCancelAnswersCanceled() throws Exception {
        ScanQRCode blank = scan(Activity.RESULT_OK, picture(""));
        assertEquals(Activity.RESULT_OK, shadowOf(blank).getResultCode());
        assertNull(shadowOf(blank).getResultIntent());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan(Activity.RESULT_CANCELED, null)).getResultCode());
    }
}
