/*
 * Stand-in for the crop library's activity, which no registry serves: it cuts the largest centred
 * part of the picture at IMAGE_PATH with the ASPECT_X:ASPECT_Y ratio, writes it back to that path
 * as PNG and returns RESULT_OK with IMAGE_PATH set. A picture it cannot read or write returns
 * RESULT_OK with no path.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        String path = getIntent().getStringExtra(IMAGE_PATH);
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture != null && writeCrop(picture, path)) {
            result.putExtra(IMAGE_PATH, path);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private boolean writeCrop(Bitmap picture, String path) {
        int aspectX = Math.max(1, getIntent().getIntExtra(ASPECT_X, 1));
        int aspectY = Math.max(1, getIntent().getIntExtra(ASPECT_Y, 1));
        int width = picture.getWidth();
        int height = width * aspectY / aspectX;
        if (height > picture.getHeight()) {
            height = picture.getHeight();
            width = height * aspectX / aspectY;
        }
        Bitmap crop = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                (picture.getHeight() - height) / 2, width, height);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return crop.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
