/*
 * Drives the home screen under Robolectric from launch to the editor, by both the gallery path and
 * the camera path through the crop activity. It also covers the error toasts, the third button's
 * link, and back. Before each test, a MediaScanner provider is registered under the media
 * authority. crop() runs the crop activity on the home screen's request and returns its result.
 * openEditor() starts the editor from the home screen's next intent and hands back the photo it
 * shows. writePicture() makes pictures whose only green part is the centred square, so a square
 * crop shows green at both corners.
 */
package com.elrarix.instamoji.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrarix.instamoji.R;
import com.elrarix.instamoji.model.Category;
import com.elrarix.instamoji.other.InstamojiContext;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeViewControllerTest {

    /**
     * Positions of the three buttons inside the layout's root group, as used by click().
     */
    private static final int CAMERA_ROLL = 0, TAKE_PHOTO = 1, GIRLS = 2;

    /**
     * Stands in for the system's media provider: at target SDK 19 the platform scans the camera's
     * output file through it before the camera starts; the scan hands back the file's own Uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers the platform's media call by wrapping the given path as a file Uri under
         * EXTRA_STREAM. The other overrides fill ContentProvider's abstract methods with empty
         * answers.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void registerMediaScanner() {
        // Registered before every test so that the camera path has a media provider to call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @Test
    public void launcherIntentOpensHomeWithCatalogue() throws Exception {
        // The launch intent is resolved from the package manager rather than naming a class, so
        // this checks that the manifest's launcher entry is the home screen and that opening it
        // loads six categories with Stars selected.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(start, launch).setup().get();

        assertSame(HomeViewController.class, home.getClass());
        assertEquals(3, buttons(home).getChildCount());
        InstamojiContext instamoji = InstamojiContext.getInstance();
        assertEquals(6, instamoji.getCategoryList().size());
        Category stars = instamoji.getCategoryList().get(0);
        assertEquals("Stars", stars.getName());
        assertSame(stars, instamoji.getSelectedCategory());
    }

    @Test
    public void galleryPhotoReachesEditorCroppedSquare() throws Exception {
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();
        File picture = File.createTempFile("picture", ".png");
        // A 300×200 picture: the green square runs from x = 50 to 250, with red bands 50 px wide
        // on the left and right.
        writePicture(picture, 300, 200);

        click(home, CAMERA_ROLL);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(home);

        assertSquareGreenPhoto(openEditor(home));
    }

    @Test
    public void cameraPhotoReachesEditorCroppedSquare() throws Exception {
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();

        click(home, TAKE_PHOTO);
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera path reads from the EXTRA_OUTPUT file, so the picture is written there. It is
        // 200×300, red at top and bottom, and the result carries no data.
        writePicture(new File(output.getPath()), 200, 300);
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        crop(home);

        assertSquareGreenPhoto(openEditor(home));
    }

    @Test
    public void errorPathsShowTheirToastsAndCancelDoesNothing() throws Exception {
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();

        // With activity checking on, starting an activity that nothing resolves fails. The home
        // screen must catch this and show its toast for each button.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(home, CAMERA_ROLL);
        assertEquals(home.getString(R.string.errorNoImageChooserApplication), ShadowToast.getTextOfLatestToast());
        click(home, TAKE_PHOTO);
        assertEquals(home.getString(R.string.errorNoTakePhotoApplication), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        click(home, CAMERA_ROLL);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // A cancelled result starts nothing. The same chooser request is then answered with a Uri
        // to a file that does not exist, which must give the temp-file error and still start
        // nothing.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/missing.png"))));
        assertEquals(home.getString(R.string.errorCreateTempFile), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // The camera wrote nothing, so the crop cannot read the temp file.
        click(home, TAKE_PHOTO);
        Intent capture = shadowOf(home).getNextStartedActivity();
        // The camera's output file is deleted before the result comes back, so the crop has
        // nothing to read and must end in the empty-crop toast.
        new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        crop(home);
        assertEquals(home.getString(R.string.errorCropPhotoEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void girlsButtonOpensPromotionPage() {
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();

        click(home, GIRLS);

        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The third button opens a browser view of the page named by a string resource.
        assertEquals(Uri.parse(home.getString(R.string.whiterabbitPage)), browser.getData());
    }

    @Test
    public void backDeletesTempFileAndCloses() throws Exception {
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class).setup().get();
        click(home, TAKE_PHOTO);
        // The camera path creates the temp file; back must remove it as well as finish the
        // activity.
        Uri output = shadowOf(home).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File tempFile = new File(output.getPath());
        writePicture(tempFile, 10, 10);

        home.onBackPressed();

        assertFalse(tempFile.exists());
        assertTrue(home.isFinishing());
    }

    private static ViewGroup buttons(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void click(Activity activity, int button) {
        buttons(activity).getChildAt(button).performClick();
    }

    /** Runs the crop activity on the home screen's request and hands its result back. */
    private static void crop(HomeViewController home) {
        Intent request = shadowOf(home).getNextStartedActivity();
        ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImage.class, request).create().get());
        shadowOf(home).receiveResult(request, crop.getResultCode(), crop.getResultIntent());
    }

    private static Bitmap openEditor(HomeViewController home) {
        Intent edit = shadowOf(home).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(EditImageViewController.class, edit).setup().get();
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** A green picture with red bands along its longer sides' ends, which a square crop cuts off. */
    private static void writePicture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        int side = Math.min(width, height);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
        canvas.drawColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Both test pictures have a 200-px shorter side. Green at (0, 0) and (199, 199) shows that
     * neither red band survived the crop.
     */
    private static void assertSquareGreenPhoto(Bitmap photo) {
        assertEquals(200, photo.getWidth());
        assertEquals(200, photo.getHeight());
        assertEquals(Color.GREEN, photo.getPixel(0, 0));
        assertEquals(Color.GREEN, photo.getPixel(199, 199));
    }
}
