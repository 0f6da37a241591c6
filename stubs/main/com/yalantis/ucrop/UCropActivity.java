// Stand-in for uCrop's crop screen (see UCrop.java): cuts the largest centred area of the aspect
// ratio out of the input picture, writes it as JPEG to the output URI and returns that URI.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri input = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float x = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float y = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        try (InputStream source = isFile(input) ? new FileInputStream(input.getPath()) : getContentResolver().openInputStream(input)) {
            Bitmap bitmap = BitmapFactory.decodeStream(source);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (x > 0 && y > 0) {
                w = Math.min(w, Math.round(h * x / y));
                h = Math.min(h, Math.round(w * y / x));
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            try (OutputStream out = isFile(output) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                    .putExtra("com.yalantis.ucrop.ImageWidth", w).putExtra("com.yalantis.ucrop.ImageHeight", h));
        } catch (Exception e) {
            setResult(96, new Intent().putExtra("com.yalantis.ucrop.Error", e));
        }
        finish();
    }

    /** A file:// address is read and written as a file, as the content resolver would open it. */
    private static boolean isFile(Uri uri) {
        return "file".equals(uri.getScheme());
    }
}
