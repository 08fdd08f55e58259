/*
 * Asks the camera app for a photo, then decodes a QR code from the thumbnail it returns with
 * ZXing. Type 8 carries the link fields, Type 7 carries the plain text, and a photo without a code
 * gets RESULT_OK with no data. Any non-OK camera result is passed back as RESULT_CANCELED, and the
 * activity finishes after answering either way.
 */
package com.selnevo.factorysun.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Takes a picture with the camera app and answers with the QR code in it:
 * Type 8 (Url, UrlDisplayValue, UrlRawValue, Url_Title) for a link, Type 7 (Text) for anything else,
 * no data when the picture holds no code, RESULT_CANCELED when the camera was cancelled.
 * */
public class ScanQRCode extends AppCompatActivity {

    /**
     * Has its own number space, separate from the codes the callers use to start this activity.
     */
    private final static int CAMERA_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state means the activity was recreated, for example after rotation, while the
        // camera was already open. Starting the camera again would open a second one.
        if (savedInstanceState == null) {
            // Without EXTRA_OUTPUT the camera app returns only a small thumbnail, as a Bitmap in
            // the "data" extra, and that is what gets decoded.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // A null intent or a missing thumbnail both leave picture null.
        Bitmap picture = intent == null ? null : (Bitmap) intent.getParcelableExtra("data");

        // A null data intent tells the caller that no code was read. MainActivity shows its
        // invalid-QR dialog for that case.
        setResult(RESULT_OK, picture == null ? null : decode(picture));
        finish();
    }

    private Intent decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // Holds one ARGB int per pixel, row by row, with the stride equal to the width. For
        // example, 160×120 gives 19200 entries.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        Result result;
        try {
            // HybridBinarizer turns the luminance into black and white, and QRCodeReader looks
            // only for QR codes.
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            // Covers ZXing's not-found, checksum and format failures alike, all treated as no
            // code.
            return null;
        }

        Intent answer = new Intent();
        // ResultParser sorts the raw text into types, and only a URI result is treated as a link.
        ParsedResult parsed = ResultParser.parseResult(result);

        if (parsed instanceof URIParsedResult) {
            URIParsedResult uri = (URIParsedResult) parsed;
            answer.putExtra("Type", 8);
            answer.putExtra("Url", uri.getURI());
            answer.putExtra("UrlDisplayValue", uri.getDisplayResult());
            answer.putExtra("UrlRawValue", result.getText());
            // A null title is stored as "", so readers of Url_Title never get null.
            answer.putExtra("Url_Title", uri.getTitle() == null ? "" : uri.getTitle());
        } else {
            answer.putExtra("Type", 7);
            answer.putExtra("Text", result.getText());
        }

        return answer;
    }
}
