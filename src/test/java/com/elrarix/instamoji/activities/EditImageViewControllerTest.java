/*
 * Drives the photo editor activity under Robolectric, each test starting from a fresh shared
 * context that holds a 200×200 green cropped photo. The tests cover the emoji tabs and pager,
 * emoji taps, touch gestures on the image view, the header's layer buttons, save and share, the
 * back confirmation, the image view's refresh thread, restoring saved state, and time-locked
 * emojis. They read layer matrices and the selected layer straight from the model that bind()
 * takes from the CustomImageView. Helpers idle the main looper after each click so that posted
 * work has run before anything is checked.
 */
package com.elrarix.instamoji.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.elrarix.instamoji.R;
import com.elrarix.instamoji.model.Category;
import com.elrarix.instamoji.model.EditPhotoModel;
import com.elrarix.instamoji.model.Emoji;
import com.elrarix.instamoji.model.EmojiTimeLocked;
import com.elrarix.instamoji.model.Layer;
import com.elrarix.instamoji.model.Page;
import com.elrarix.instamoji.other.CustomImageView;
import com.elrarix.instamoji.other.CustomSlidingDrawer;
import com.elrarix.instamoji.other.InstamojiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditImageViewControllerTest {

    /**
     * Child positions inside the header's button group, as read by header(); they are indices, not
     * view ids, so they depend on the layout's button order.
     */
    private static final int MOVE_DOWN = 0, DUPLICATE = 1, FLIP = 2, TRASH = 3;
    /**
     * Colour the test expects at the centre of the first Stars emoji's bitmap, and at the same
     * spot in the saved picture.
     */
    private static final int STAR = Color.rgb(255, 193, 7);

    /**
     * These four are reassigned by bind() each time a test builds a new activity, so the helpers
     * act on the activity bound last.
     */
    private ActivityController<EditImageViewController> controller;
    private EditImageViewController editor;
    private CustomImageView imageView;
    private EditPhotoModel model;

    @Before
    public void openEditorWithCroppedPhoto() {
        // Shutting down first means each test gets a new context instead of categories, selection
        // or change flags left over from the previous one.
        InstamojiContext.shutdown();
        InstamojiContext.start(RuntimeEnvironment.getApplication());
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // Set before setup() so the editor finds the photo when it is created; the first test
        // checks that the image view shows it green.
        InstamojiContext.getInstance().setCroppedImageBitmap(photo);
        // setup() runs the whole create, start, resume and visible sequence; bind() then idles so
        // that posted layout work is done.
        controller = Robolectric.buildActivity(EditImageViewController.class).setup();
        bind(controller.get());
    }

    @Test
    public void opensWithPhotoWatermarkAndStarsPagesAndSwitchesTabs() {
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(Color.GREEN, shown.getPixel(100, 100));
        assertEquals(1, model.getLayersSize());
        float[] watermark = values(model.getLayer(0));
        // Matrix value 2 is translate x. The watermark's left edge sits 130 px inside the right
        // edge, e.g. 350 on a 480-wide view. Value 5 is translate y, 60 dp above the bottom, which
        // is 60 px at density 1.
        assertEquals(imageView.getWidth() - 120 - 10, watermark[2], 0.01f);
        assertEquals(imageView.getHeight() - 60 * editor.getResources().getDisplayMetrics().density, watermark[5], 0.01f);
        assertTrue(editor.findViewById(R.id.tabStars).isSelected());
        assertPagerShows("Stars");

        int[] tabs = {R.id.tabStars, R.id.tabPeople, R.id.tabNature, R.id.tabPlaces, R.id.tabObjects, R.id.tabSymbols};
        String[] names = {"Stars", "People", "Nature", "Places", "Objects", "Symbols"};
        for (int i = tabs.length - 1; i >= 0; i--) {
            editor.findViewById(tabs[i]).performClick();
            idle();
            for (int tab : tabs) {
                // After each click, only the tab just clicked reports selected.
                assertEquals(tab == tabs[i], editor.findViewById(tab).isSelected());
            }
            assertPagerShows(names[i]);
        }
    }

    @Test
    public void tappingAnEmojiAddsItCentredAndSelectedAndClosesTheDrawer() {
        CustomSlidingDrawer drawer = (CustomSlidingDrawer) editor.findViewById(R.id.slidingDrawer);
        drawer.findViewById(R.id.handle).performClick();
        // Idling for two seconds of looper time lets the drawer's opening animation finish before
        // isOpened() is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer.isOpened());
        // The flag is cleared first, so the assertion at the end proves that the tap set it.
        InstamojiContext.getInstance().setEditingImageChangedFromLastSave(false);

        Layer layer = tapEmoji(0, 0);

        assertEquals(2, model.getLayersSize());
        assertSame(layer, model.getSelectedLayer());
        assertEquals(STAR, layer.bitmap.getPixel(48, 48));
        float[] position = values(layer);
        // A 96-px emoji is centred. On a 384-wide view, (384 − 96) / 2 gives translate x 144. The
        // division is integer division, so an odd width rounds down.
        assertEquals((imageView.getWidth() - 96) / 2, position[2], 0.01f);
        assertEquals((imageView.getHeight() - 96) / 2, position[5], 0.01f);
        assertFalse(drawer.isOpened());
        assertTrue(InstamojiContext.getInstance().isEditingImageChangedFromLastSave());
    }

    @Test
    public void touchSelectsDragsRotatesAndScales() {
        Layer watermark = model.getLayer(0);
        float[] start = values(watermark);
        float x = start[2] + 60, y = start[5] + 16;

        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        assertNull(model.getSelectedLayer());
        assertFalse(header(MOVE_DOWN).isEnabled());

        touch(MotionEvent.ACTION_DOWN, x, y);
        assertSame(watermark, model.getSelectedLayer());
        assertTrue(header(TRASH).isEnabled());
        touch(MotionEvent.ACTION_MOVE, x - 10, y - 5);
        touch(MotionEvent.ACTION_MOVE, x - 40, y - 20);
        touch(MotionEvent.ACTION_UP, x - 40, y - 20);
        // The two moves total (−40, −20), but the layer moves only (−30, −15), the distance
        // between the two MOVE events. So the first move after a down sets the reference point and
        // does not translate.
        assertEquals(start[2] - 30, values(watermark)[2], 0.01f);
        assertEquals(start[5] - 15, values(watermark)[5], 0.01f);

        // Two fingers turn a quarter and spread to twice their distance.
        touch(MotionEvent.ACTION_DOWN, x - 50, y - 20);
        // The masked action marks pointer index 1 as going down. The two fingers are 20 px apart
        // horizontally. The next MOVE repeats those positions to set the gesture's baseline.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 50, y - 20, x - 30, y - 20);
        touch(MotionEvent.ACTION_MOVE, x - 50, y - 20, x - 30, y - 20);
        // The fingers move to 40 px apart vertically: a quarter turn, with twice the spacing.
        touch(MotionEvent.ACTION_MOVE, x - 40, y - 40, x - 40, y);
        float[] turned = values(watermark);
        // For rotation θ at scale s, value 0 is s·cosθ and value 1 is −s·sinθ. A quarter turn
        // makes value 0 equal 0, and their hypotenuse gives s = 2.
        assertEquals(0, turned[0], 0.01f);
        assertEquals(2, Math.hypot(turned[0], turned[1]), 0.01f);
    }

    @Test
    public void layerActionsChangeTheSelectedLayer() {
        Layer watermark = model.getLayer(0);
        Layer emoji = tapEmoji(0, 0);

        assertChanges(MOVE_DOWN);
        assertEquals(0, model.getIndex(emoji));
        assertSame(watermark, model.getLayer(1));

        // The emoji is shifted (7, 9) before duplicating. The copy's translate x is still the
        // centred value, so the copy is placed centred rather than at the original's position.
        emoji.matrix.postTranslate(7, 9);
        assertChanges(DUPLICATE);
        Layer copy = model.getSelectedLayer();
        assertNotSame(emoji, copy);
        assertEquals(3, model.getLayersSize());
        assertEquals((imageView.getWidth() - 96) / 2, values(copy)[2], 0.01f);

        float[] before = values(copy);
        assertChanges(FLIP);
        float[] flipped = values(copy);
        assertEquals(-1, flipped[0], 0.01f);
        // A flip sets scale x to −1 and moves translate x right by the 96-px width, so the
        // mirrored layer covers the same box on screen.
        assertEquals(before[2] + 96, flipped[2], 0.01f);

        assertChanges(TRASH);
        assertEquals(2, model.getLayersSize());
        // Trash removes the selected copy and leaves nothing selected. That disables the layer
        // buttons again, as the FLIP check shows.
        assertNull(model.getSelectedLayer());
        assertFalse(header(FLIP).isEnabled());
    }

    @Test
    public void saveWritesThePictureWithLayersAndNoBorder() throws Exception {
        Layer emoji = tapEmoji(0, 0);
        int left = (int) values(emoji)[2], top = (int) values(emoji)[5];

        clickInSaveDialog(R.id.save);

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Instamoji");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // The file name must be "instamoji_", eight digits, an underscore, six digits, and ".png".
        assertTrue(saved[0].getName().matches("instamoji_\\d{8}_\\d{6}\\.png"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(Color.GREEN, picture.getPixel(imageView.getWidth() / 2, 10));
        assertEquals(STAR, picture.getPixel(left + 48, top + 48));
        // A pixel on the emoji's top edge, just inside its left corner, is the photo's green. This
        // shows that no selection border around the layer is drawn into the saved picture.
        assertEquals(Color.GREEN, picture.getPixel(left + 2, top));
        assertEquals(editor.getString(R.string.editPhotoSavingSuccess), ShadowToast.getTextOfLatestToast());
        assertFalse(InstamojiContext.getInstance().isEditingImageChangedFromLastSave());

        // A file where the folder should be makes the write fail.
        assertTrue(saved[0].delete() && dir.delete() && dir.createNewFile());
        // Saving again with a plain file where the folder should be must produce the error toast.
        clickInSaveDialog(R.id.save);
        assertEquals(editor.getString(R.string.editPhotoSavingError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePictureAndOkClearsTheChange() {
        // Clicking duplicate marks the editing as changed. The share must leave that flag set
        // until the chooser comes back with RESULT_OK.
        header(DUPLICATE).performClick();
        clickInSaveDialog(R.id.share);

        // The shared copy goes to instamoji.png at the root of external storage and is sent as a
        // file Uri in EXTRA_STREAM. The ACTION_SEND intent is wrapped in a chooser.
        File file = new File(Environment.getExternalStorageDirectory(), "instamoji.png");
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(InstamojiContext.getInstance().isEditingImageChangedFromLastSave());

        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(InstamojiContext.getInstance().isEditingImageChangedFromLastSave());
    }

    @Test
    public void backAsksOnlyWhileChangesAreUnsaved() {
        assertFalse(InstamojiContext.getInstance().isEditingImageChangedFromLastSave());
        header(DUPLICATE).performClick();
        editor.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(editor.isFinishing());

        cancelButton().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());

        openEditorWithCroppedPhoto();
        // Clearing the shadow's record first means a dialog from earlier in this test cannot
        // satisfy the assertNull that follows.
        ShadowAlertDialog.reset();
        editor.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void closingTheEditorStopsTheViewsRefreshThread() throws Exception {
        // Counting before destroying and expecting one fewer afterwards makes the check hold
        // whatever other refresh threads are alive. Polling allows up to 50 × 20 ms = 1 s for the
        // thread to end.
        int running = refreshThreads();
        controller.pause().stop().destroy();
        for (int i = 0; i < 50 && refreshThreads() == running; i++) {
            Thread.sleep(20);
        }
        assertEquals(running - 1, refreshThreads());
    }

    /**
     * Counts live threads that have a CustomImageView$RefreshViewTask frame anywhere on their
     * stack. The break counts each thread once, even when that class shows up in several frames.
     */
    private static int refreshThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("CustomImageView$RefreshViewTask")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void recreatedEditorRestoresTheContextAndRunsOn() {
        Bundle state = new Bundle();
        // The saved Bundle is written to a Parcel and read back, so its contents are really
        // serialized and deserialized. The data position must be reset to 0 before reading.
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader is passed so the app's classes in the bundle can be resolved
        // when it is read.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // The context is shut down before the new activity is built, so the six categories and the
        // Stars selection can only come from the restored bundle.
        InstamojiContext.shutdown();

        bind(Robolectric.buildActivity(EditImageViewController.class).setup(restored).get());

        assertEquals(6, InstamojiContext.getInstance().getCategoryList().size());
        assertPagerShows("Stars");
        tapEmoji(0, 1);
        assertEquals(2, model.getLayersSize());
    }

    @Test
    public void timeLockedEmojisJoinStarsAndOnlyTheirDateUnlocksThem() throws Exception {
        Category stars = InstamojiContext.getInstance().getCategoryList().get(0);
        List<Page> pages = stars.getPageList();
        int perPage = pages.get(0).getEmojiList().size();
        EmojiTimeLocked passed = null, ahead = null;
        for (Page page : pages) {
            assertTrue(page.getEmojiList().size() <= perPage);
            for (Emoji emoji : page.getEmojiList()) {
                if (emoji instanceof EmojiTimeLocked) {
                    if ("kiss".equals(emoji.getImageName())) passed = (EmojiTimeLocked) emoji;
                    if ("secret".equals(emoji.getImageName())) ahead = (EmojiTimeLocked) emoji;
                }
            }
        }
        assertNotNull(passed);
        assertNotNull(ahead);

        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        idle();
        GridView grid = grid(1);
        // Both emojis are looked up on grid 1 only. indexOf fails with the emoji's image name if
        // either is not there.
        int aheadPosition = indexOf(grid, ahead), passedPosition = indexOf(grid, passed);
        ImageView aheadIcon = (ImageView) grid.getChildAt(aheadPosition).findViewById(R.id.emojiImageView);
        ImageView passedIcon = (ImageView) grid.getChildAt(passedPosition).findViewById(R.id.emojiImageView);
        assertEquals(Color.rgb(66, 66, 66), shownIcon(aheadIcon).getPixel(24, 24));
        assertEquals(Color.rgb(0, 150, 136), shownIcon(passedIcon).getPixel(24, 24));

        tapEmoji(1, aheadPosition);
        assertEquals(1, model.getLayersSize());
        assertEquals(editor.getString(R.string.editPhotoEmojiTimeLockedTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        tapEmoji(1, passedPosition);
        assertEquals(2, model.getLayersSize());
    }

    /**
     * Idles before looking up views so that posted layout and adapter work has run. The model is
     * taken from the image view, which is why every check sees the editor's live layers.
     */
    private void bind(EditImageViewController activity) {
        idle();
        editor = activity;
        imageView = (CustomImageView) editor.findViewById(R.id.imageView);
        model = imageView.getEditPhotoModel();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matrix values come back in row order: index 0 is scale x, 1 is skew x, 2 is translate x, and
     * 5 is translate y.
     */
    private static float[] values(Layer layer) {
        float[] values = new float[9];
        layer.matrix.getValues(values);
        return values;
    }

    private View header(int button) {
        return ((ViewGroup) editor.findViewById(R.id.edit_image_header)).getChildAt(button);
    }

    private View cancelButton() {
        // The cancel button is the first child of the header's parent; clickInSaveDialog uses the
        // third child of the same parent.
        return ((ViewGroup) editor.findViewById(R.id.edit_image_header).getParent()).getChildAt(0);
    }

    /**
     * The change flag is cleared before the click, so the assertion proves that this button, and
     * not an earlier action, set it.
     */
    private void assertChanges(int button) {
        InstamojiContext.getInstance().setEditingImageChangedFromLastSave(false);
        header(button).performClick();
        assertTrue(InstamojiContext.getInstance().isEditingImageChangedFromLastSave());
    }

    private GridView grid(int page) {
        return (GridView) ((ViewPager) editor.findViewById(R.id.pager)).getChildAt(page);
    }

    /**
     * The pager must hold one page per category page and stand at item 0. It keeps the current
     * page plus one neighbour, so it has min(2, pages) children: 2 for a category with three pages
     * and 1 for a single page. The first grid shows the first page's Emoji objects, compared by
     * identity.
     */
    private void assertPagerShows(String categoryName) {
        Category category = InstamojiContext.getInstance().getSelectedCategory();
        assertEquals(categoryName, category.getName());
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        assertEquals(category.getPageList().size(), pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Math.min(2, category.getPageList().size()), pager.getChildCount());
        GridView first = grid(0);
        assertEquals(category.getPageList().get(0).getEmojiList().size(), first.getChildCount());
        assertSame(category.getPageList().get(0).getEmojiList().get(0), first.getItemAtPosition(0));
    }

    /** Waits for the image loader to show the icon. */
    private static Bitmap shownIcon(ImageView icon) throws InterruptedException {
        // Polls up to 200 × 20 ms = 4 s, idling the main looper each round so the loader's posted
        // callback can set the drawable.
        for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    private static int indexOf(GridView grid, Emoji emoji) {
        for (int i = 0; i < grid.getCount(); i++) {
            // Compares by identity, so only the same Emoji instance from the catalogue matches.
            if (grid.getItemAtPosition(i) == emoji) return i;
        }
        throw new AssertionError(emoji.getImageName());
    }

    /** Taps the emoji at this position of this page of the panel; returns the selected layer. */
    private Layer tapEmoji(int page, int position) {
        GridView grid = grid(page);
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        idle();
        return model.getSelectedLayer();
    }

    /**
     * The third child of the header's parent opens the save dialog. After idling, the button with
     * the given id inside that dialog is clicked.
     */
    private void clickInSaveDialog(int button) {
        ((ViewGroup) editor.findViewById(R.id.edit_image_header).getParent()).getChildAt(2).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        idle();
    }

    private void touch(int action, float... xy) {
        // Each (x, y) pair becomes one pointer, with ids 0, 1 … in order. For example, four floats
        // make pointer 0 at (xy[0], xy[1]) and pointer 1 at (xy[2], xy[3]). Down time and event
        // time are both now, and the event goes straight to the image view.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
