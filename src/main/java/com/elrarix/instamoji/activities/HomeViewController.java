/*
 * Home screen that gets a photo, crops it and opens the editor. The gallery chooser and the camera
 * both leave the image in tempFile, and onActivityResult then starts the crop screen on that file.
 * When the crop succeeds, tempFile is decoded into a bitmap, stored in InstamojiContext, and
 * EditImageViewController is started. A launch without saved state restarts InstamojiContext, and
 * onCreate places tempFile on external storage when it is mounted and in the app's files directory
 * otherwise.
 */
package com.elrarix.instamoji.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elrarix.instamoji.R;
import com.elrarix.instamoji.other.InstamojiContext;
import com.elrarix.instamoji.other.Util;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HomeViewController extends ActivityBase {

    private static final String TAG = HomeViewController.class.getName();

    /**
     * Request codes route the three activity results in onActivityResult and must stay distinct.
     */
    private final static int REQUEST_CODE_CROP = 1;

    private final static int REQUEST_CODE_TAKE_PHOTO = 2;

    private final static int REQUEST_CODE_CAMERA_ROLL = 3;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("boxing")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "protected void onCreate(Bundle savedInstanceState) savedInstanceState=" + savedInstanceState);

        // Only a fresh launch resets the shared context; a recreation with saved state keeps the
        // existing one.
        if (savedInstanceState == null) {
            InstamojiContext.shutdown();
            InstamojiContext.start(this);
        }

        setContentView(R.layout.home_view);

        String state = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means read-write external storage; in any other state the file goes to the
        // app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            tempFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.tempFilename));
        } else {
            tempFile = new File(getFilesDir(), getString(R.string.tempFilename));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "protected void onResume()");
    }

    /**
     * Downloads and decodes an image from a URL with an 8192-byte buffer; any failure is printed
     * and null is returned. Closing bis also closes the wrapped is, so the second close has no
     * further effect.
     */
    private Bitmap loadBitmap(String url) {
        Bitmap bm = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is, 8192);
            bm = BitmapFactory.decodeStream(bis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setError(String title, String description) {
        // This screen has no error display, so any call throws with both texts in the message.
        throw new UnsupportedOperationException("Operation not supported. title='" + title + "', description='" + description + "'");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAll(View view) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void overrideFinishTransition() {
        // Exit animation that the base class applies after finish when a cancellable progress
        // dialog is cancelled.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * The one working file for the whole flow. It receives the picked or captured image, its path
     * goes to the crop screen, and the cropped bitmap is decoded from it. It is assigned in
     * onCreate, which the click handlers depend on.
     */
    private File tempFile;

    /**
     * Any app that supplies images can answer through the chooser, and its content Uri returns
     * under REQUEST_CODE_CAMERA_ROLL. If no such app exists, only a toast is shown.
     */
    public void onCameraRollClicked(View view) {
        Log.v(TAG, "public void onCameraRollClicked(View view)");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.photoChooserTitle)), REQUEST_CODE_CAMERA_ROLL);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Error while creating image chooser.", e);
            Toast.makeText(HomeViewController.this, this.getString(R.string.errorNoImageChooserApplication), Toast.LENGTH_LONG).show();
        }
    }

    public void onTakePhotoClicked(View view) {
        Log.v(TAG, "public void onTakePhotoClicked(View view)");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size photo into tempFile, so the result handler crops
        // that file and never reads the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("return-data", true);
        try {
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Error while image capture.", e);
            Toast.makeText(HomeViewController.this, this.getString(R.string.errorNoTakePhotoApplication), Toast.LENGTH_LONG).show();
        }
    }

    public void onGirlsClicked(View view) {
        Log.v(TAG, "public void onGirlsClicked(View view)");
        Util.gotoHboGirlsPage(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored for all three requests, leaving the user on this screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CROP: {
                    // Only the presence of the path is checked; the bitmap is decoded from
                    // tempFile, the file doCrop gave the crop screen.
                    String path = data.getStringExtra(CropImage.IMAGE_PATH);
                    if (path == null) {
                        Toast.makeText(HomeViewController.this, this.getString(R.string.errorCropPhotoEmpty), Toast.LENGTH_LONG).show();
                    } else {
                        Bitmap croppedImage = BitmapFactory.decodeFile(tempFile.getPath());
                        // The bitmap reaches the next screen through the shared context, since
                        // goToEditImageView adds no extras.
                        InstamojiContext.getInstance().setCroppedImageBitmap(croppedImage);
                        goToEditImageView();
                    }
                    break;
                }
                case REQUEST_CODE_TAKE_PHOTO: {
                    doCrop();
                    break;
                }
                case REQUEST_CODE_CAMERA_ROLL: {
                    boolean result = false;
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        // Copies the chosen content into tempFile so the crop screen gets a plain
                        // file path. Any exception, including a null result intent, shows a toast
                        // and skips the crop.
                        inputStream = getContentResolver().openInputStream(data.getData());
                        fileOutputStream = new FileOutputStream(tempFile);
                        Util.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                        result = true;
                    } catch (Exception e) {
                        Toast.makeText(HomeViewController.this, this.getString(R.string.errorCreateTempFile), Toast.LENGTH_LONG).show();
                    } finally {
                        // Closes what a failure left open; closing again after success does nothing.
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "The streams of the chosen image can not be closed.", e);
                        }
                    }
                    // result is true only when the copy and both closes inside the try succeeded.
                    if (result) {
                        doCrop();
                    }
                    break;
                }
            }
        }
    }

    private void goToEditImageView() {
        Intent intent = new Intent();
        intent.setClass(this.getApplicationContext(), EditImageViewController.class);
        startActivity(intent);
    }

    /**
     * Starts the crop screen on tempFile with scaling on and equal aspect values, giving a 1:1
     * ratio; its result returns as REQUEST_CODE_CROP.
     */
    private void doCrop() {
        Intent intent = new Intent(HomeViewController.this, CropImage.class);
        intent.putExtra(CropImage.IMAGE_PATH, tempFile.getPath());
        intent.putExtra(CropImage.SCALE, true);
        intent.putExtra(CropImage.ASPECT_X, 2);
        intent.putExtra(CropImage.ASPECT_Y, 2);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by back deletes the working file, so no picked or captured image is left behind.
        tempFile.delete();
        finish();
    }

}
