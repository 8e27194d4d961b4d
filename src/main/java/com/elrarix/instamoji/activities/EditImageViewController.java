/*
 * Screen where the user places emoji layers over a cropped photo and then saves or shares the
 * combined image. onCreate takes the cropped bitmap from the shared InstamojiContext, sets up a
 * paged emoji panel inside a sliding drawer, and adds a watermark layer. The per-layer buttons act
 * on the model's selected layer and set the context's changed-since-save flag. Saving, a
 * successful share and the initial setup clear that flag. Back navigation reads the flag to decide
 * whether to ask for confirmation, and doOnBackPressed tears the model down once before finishing.
 */
package com.elrarix.instamoji.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrarix.instamoji.R;
import com.elrarix.instamoji.model.Category;
import com.elrarix.instamoji.model.EditPhotoModel;
import com.elrarix.instamoji.model.Emoji;
import com.elrarix.instamoji.model.Layer;
import com.elrarix.instamoji.other.CustomImageView;
import com.elrarix.instamoji.other.CustomSlidingDrawer;
import com.elrarix.instamoji.other.InstamojiContext;
import com.elrarix.instamoji.other.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditImageViewController extends FragmentActivityBase {

  private static final String TAG = EditImageViewController.class.getName();

  /**
   * Request code that lets onActivityResult recognise the return from the share chooser.
   */
  private static final int SHARE_CHOOSER_REQUEST_KEY = 1;

  /**
   * Timestamp to the second in saved file names, so saves made in different seconds get distinct
   * files.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

  // Used to indicate if the super.onBackPressed was invoked yet
  private boolean onBackPressedCalled = false;
  private CustomImageView imageView;
  private CustomSlidingDrawer slidingDrawer;
  private ViewPager viewPager;
  private EmojiPanelPagerAdapter viewPagerAdapter;
  private ProgressDialog progressDialog;
  private EditPhotoViewSelectedEmojiChangeListener selectedEmojiChangeListener;
  /**
   * Measured size of the image view, filled in only by the watermark's pre-draw listener.
   */
  private int imageViewWidth;
  private int imageViewHeight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v(TAG, "protected void onCreate(Bundle savedInstanceState)");

    // setup view
    setContentView(R.layout.edit_image_view);
    AdView mAdView = (AdView) findViewById(R.id.adView);
    // Create an ad request.
    AdRequest adRequest = new AdRequest.Builder().build();

    mAdView.loadAd(adRequest);

    // find views
    imageView = (CustomImageView) findViewById(R.id.imageView);

    slidingDrawer = (CustomSlidingDrawer) findViewById(R.id.slidingDrawer);

    // set the bitmap only at first creation; after a screen rotation the edit is restored
    if (savedInstanceState == null) {
      imageView.setImageBitmap(InstamojiContext.getInstance().getCroppedImageBitmap());
    }
    // The context slot is cleared on every creation, including after rotation, so later screens do
    // not see this cropped bitmap again.
    InstamojiContext.getInstance().setCroppedImageBitmap(null);

    viewPager = (ViewPager) slidingDrawer.findViewById(R.id.pager);
    viewPagerAdapter = new EmojiPanelPagerAdapter(getFragmentManager());
    viewPager.setAdapter(viewPagerAdapter);

    // setup circle page indicator
    CirclePageIndicator titleIndicator = (CirclePageIndicator) slidingDrawer
        .findViewById(R.id.titles);
    titleIndicator.setViewPager(viewPager);

    // set first category selected
    ImageButton starsButton = (ImageButton) slidingDrawer.findViewById(R.id.tabStars);
    starsButton.setSelected(true);

    // add selected change listener
    selectedEmojiChangeListener = new EditPhotoViewSelectedEmojiChangeListener();
    imageView.getEditPhotoModel().setSelectedEmojiChangeListener(selectedEmojiChangeListener);
    // update layers selection
    selectedEmojiChangeListener.onSelectedEmojiChanged(null);
    InstamojiContext.getInstance().setEditingImageChangedFromLastSave(false);

    // setup default category
    Category category = InstamojiContext.getInstance().getCategoryList().get(0);
    InstamojiContext.getInstance().setSelectedCategory(category);
    viewPagerAdapter.notifyDataSetChanged();
    viewPager.setCurrentItem(0, true);
    addEmojiHashTag();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SHARE_CHOOSER_REQUEST_KEY) {
      // Only a RESULT_OK return from the chooser counts as the image having been saved; any other
      // result leaves the flag as it was.
      if (resultCode == RESULT_OK) {
        InstamojiContext.getInstance().setEditingImageChangedFromLastSave(false);
      }
    }
  }

  public void onMoveDown(View view) {
    EditPhotoModel editPhotoModel = imageView.getEditPhotoModel();
    Layer layer = editPhotoModel.getSelectedLayer();
    // Index 0 is the bottom-most layer, which cannot move lower, so nothing is changed or marked
    // dirty.
    if (layer != null && editPhotoModel.getIndex(layer) != 0) {
      editPhotoModel.moveDown(layer);
      imageView.postInvalidate();
      InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
    }
  }

  public void onDuplicate(View view) {
    EditPhotoModel editPhotoModel = imageView.getEditPhotoModel();
    Layer sourceLayer = editPhotoModel.getSelectedLayer();

    if (sourceLayer != null) {
      Layer newLayer = sourceLayer.duplicate();

      // center the duplicated image in the view
      // 1. get scale
      float[] matrixValues = new float[9];
      Matrix m = newLayer.matrix;
      m.getValues(matrixValues);

      // The scale is the length of the matrix's first column (scaleX, skewX), which ignores
      // rotation: a matrix scaled by 2 and rotated 90 degrees has values 0 and -2 there, giving 2.
      float scale = (float) Math.sqrt(matrixValues[0] * matrixValues[0] + matrixValues[1]
          * matrixValues[1]);
      // A product of -1 on the diagonal, or +1 on the skew terms, means the layer has been
      // mirrored. For example, after postScale(-1, 1) on an identity matrix, values[0] * values[4]
      // = -1.
      boolean flippedX = Math.signum(matrixValues[0] * matrixValues[4]) == -1.0f
          || Math.signum(matrixValues[1] * matrixValues[3]) == 1.0f;

      // 2. set new translation
      int signum = (flippedX) ? -1 : 1;
      // A mirrored bitmap extends to the left of its translation, so the offset is shifted by the
      // drawn width. With a view width of 1000, a bitmap width of 200 and a scale of 1, x is 400
      // unflipped and 600 flipped; in both cases the bitmap spans 400 to 600.
      int x = (int) (imageView.getWidth() - newLayer.bitmap.getWidth() * signum * scale) / 2;
      int y = (int) (imageView.getHeight() - newLayer.bitmap.getHeight() * scale) / 2;
      // Only the translation entries are replaced, so the duplicate keeps the source's scale,
      // rotation and flip.
      matrixValues[2] = x;
      matrixValues[5] = y;
      m.setValues(matrixValues);

      // 3. add moved layer to the model
      editPhotoModel.addLayer(newLayer);
      editPhotoModel.setSelectedLayer(newLayer);
      imageView.postInvalidate();
      InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
    }
  }

  public void onFlip(View view) {
    EditPhotoModel editPhotoModel = imageView.getEditPhotoModel();
    Layer layer = editPhotoModel.getSelectedLayer();

    if (layer != null) {
      // compute the middle of the image
      float[] xy = {layer.bitmap.getWidth() / 2, layer.bitmap.getHeight() / 2};

      // now map these points through current matrix to get relative position in ImageView
      layer.matrix.mapPoints(xy);

      // flip image at the middle
      layer.matrix.postScale(-1.0f, 1.0f, xy[0], xy[1]);

      imageView.postInvalidate();
      InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
    }
  }

  public void onTrash(View view) {
    EditPhotoModel editPhotoModel = imageView.getEditPhotoModel();
    Layer layer = editPhotoModel.getSelectedLayer();

    if (layer != null) {
      editPhotoModel.removeLayer(layer);
      imageView.postInvalidate();
      InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
    }
  }

  public void onCancel(View view) {
    // Goes through onBackPressed so that the unsaved-changes confirmation still applies.
    onBackPressed();
  }

  public void onSave(View view) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final LayoutInflater inflater = getLayoutInflater();
    // The dialog is created before its custom view is set; each button runs its action and then
    // cancels the dialog.
    final AlertDialog dialog = builder.create();
    View dialogView = inflater.inflate(R.layout.edit_image_save_dialog, null);
    dialogView.findViewById(R.id.headerImage).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Util.gotoHboGirlsPage(EditImageViewController.this);
        dialog.cancel();
      }
    });
    dialogView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveImageToCameraDirectory();
        dialog.cancel();
      }
    });
    dialogView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareEditedImage();
        dialog.cancel();
      }
    });
    dialog.setView(dialogView, 0, 0, 0, 0);
    dialog.show();
  }

  private void saveImageToCameraDirectory() {
    // generate path
    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        .toString() + "/" + getString(R.string.editPhotoSaveToDirectory) + "/";

    File cacheDir = new File(path);
    // Creates the target directory on first save; an existing directory is left as it is.
    cacheDir.mkdirs();

    // generate file name
    String fileName = path + getString(R.string.savedImageName) + "_"
        + DATE_FORMAT.format(new Date()) + getString(R.string.savedImageExtension);
    File file = new File(fileName);

    boolean success = saveEditedImageToFile(file);

    if (success) {
      InstamojiContext.getInstance().setEditingImageChangedFromLastSave(false);
      Toast.makeText(getApplicationContext(), getString(R.string.editPhotoSavingSuccess),
          Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(getApplicationContext(), getString(R.string.editPhotoSavingError),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Writes to a fixed file name in external storage, so each share replaces the file written by
   * the previous share. The changed flag is cleared later, in onActivityResult, and only if the
   * chooser returns RESULT_OK.
   */
  private void shareEditedImage() {
    showProgressDialog();
    // prepare file name & share it
    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    File file = new File(path + "/" + getString(R.string.savedImageName)
        + getString(R.string.savedImageExtension));

    boolean success = saveEditedImageToFile(file);

    if (success) {
      Intent share = new Intent();
      share.setAction(Intent.ACTION_SEND);
      share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      // The MIME type matches the PNG encoding used by saveEditedImageToFile.
      share.setType("image/png");
      startActivityForResult(Intent.createChooser(share, getResources().getText(
          R.string.editPhotoShareTitle)), SHARE_CHOOSER_REQUEST_KEY);
      Util.dismissDialog(progressDialog);
    } else {
      Toast.makeText(getApplicationContext(), getString(R.string.editPhotoSavingError),
          Toast.LENGTH_LONG).show();
      Util.dismissDialog(progressDialog);
    }

  }

  /**
   * Renders the view's drawing cache, lets the image view draw its saved content onto that bitmap,
   * and writes it as PNG. Returns true only if the file was created, compressed and flushed
   * without an exception. A failure to close the stream is only logged and does not change the
   * result.
   */
  private boolean saveEditedImageToFile(File file) {

    boolean success = false;

    imageView.setDrawingCacheEnabled(true);
    imageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    Bitmap bitmap = imageView.getDrawingCache();

    Canvas canvas = new Canvas(bitmap);
    imageView.drawSavedImage(canvas);

    FileOutputStream out = null;
    try {

      file.createNewFile();
      out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.flush();
      success = true;

    } catch (Exception e) {
      // A failure is logged and reported with a toast here, and success stays false for the
      // caller.
      Log.e(TAG, "It can not be saved the final image.", e);
      Toast.makeText(getApplicationContext(), getString(R.string.editPhotoSavingError),
          Toast.LENGTH_LONG).show();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException ioe) {
        Log.w(TAG, "It can not be closed the saving image output stream.", ioe);
      }
    }

    return success;
  }

  protected void showProgressDialog() {
    Log.v(TAG, "protected void showProgressDialog()");
    // Cancelling this dialog routes through onBackPressed, so the confirmation dialog can appear
    // if there are unsaved edits.
    progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), false, true,
        new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            onBackPressed();
          }
        });
    progressDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Handles every category tab: it clears the selection on all children of the bottom bar (each
   * must be an ImageButton), selects the clicked tab, and maps the view id to a category index
   * through Util.
   */
  public void onTabClicked(View view) {
    // update depending on the category
    LinearLayout buttonBar = (LinearLayout) slidingDrawer.findViewById(R.id.bottomBar);
    for (int i = 0; i < buttonBar.getChildCount(); i++) {
      ImageButton button = (ImageButton) buttonBar.getChildAt(i);
      button.setSelected(false);
    }
    ImageButton tabButton = (ImageButton) view;
    tabButton.setSelected(true);

    int viewId = view.getId();
    int categoryNr = Util.fromViewIdToCategoryIndex(viewId);
    Category category = InstamojiContext.getInstance().getCategoryList().get(categoryNr);
    InstamojiContext.getInstance().setSelectedCategory(category);

    // The adapter reports POSITION_NONE for every page, so this rebuilds every page for the new
    // category and re-reads its page count; the pager then returns to the first page.
    viewPagerAdapter.notifyDataSetChanged();
    viewPager.setCurrentItem(0, true);
  }

  public void onGirlsClicked(View view) {
    Log.v(TAG, "public void onGirlsClicked(View view)");
    Util.gotoHboGirlsPage(this);
  }

  /**
   * Loads the emoji bitmap from assets using a path built from the currently selected category,
   * wraps it in a new layer, selects it and centres it in the view. If the asset cannot be opened,
   * the error is logged and drawable stays null when it is passed to Layer.
   */
  public void addEmoji(Emoji emoji) {
    Category category = InstamojiContext.getInstance().getSelectedCategory();
    String emojiPath = Util.getFullEmojiPathFromEmoji(category, emoji);
    InputStream is = null;
    BitmapDrawable drawable = null;
    try {
      is = getAssets().open(emojiPath);
      drawable = (BitmapDrawable) Drawable.createFromResourceStream(getResources(),
          new TypedValue(), is, null);
    } catch (IOException e) {
      Log.e(TAG, "Error loading the resource '" + emojiPath + "'", e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Log.w(TAG, "it can not be closed inputStream for the resource '" + emojiPath + "'", e);
        }
      }
    }

    // add new layer to the view
    EditPhotoModel editPhotoModel = imageView.getEditPhotoModel();
    // Starts with an identity matrix; the setTranslate below replaces it with a pure translation.
    Layer layer = new Layer(drawable, new Matrix());
    editPhotoModel.addLayer(layer);
    editPhotoModel.setSelectedLayer(layer);

    // move to the center of the screen
    int[] position = getCenterScreenPosition(layer.bitmap);
    layer.matrix.setTranslate(position[0], position[1]);

    // Closes the panel so the user sees the newly placed emoji.
    slidingDrawer.close();
    imageView.postInvalidate();
    InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
  }

  /**
   * Called from onCreate before layout, so the view size is unknown here. Positioning is therefore
   * deferred to a one-shot pre-draw listener.
   */
  public void addEmojiHashTag() {
    BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(
        R.drawable.instamoji_watermark);

    // add new layer to the view
    EditPhotoModel editPhotoModel = imageView.getEditPhotoModel();
    final Layer layer = new Layer(drawable, new Matrix());
    editPhotoModel.addLayer(layer);
    editPhotoModel.setSelectedLayer(layer);

    // move watermark to the bottom right of the screen
    final int[] bitmapSize = getBitmapSize(layer.bitmap);

    ViewTreeObserver vto = imageView.getViewTreeObserver();
    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        // Removes itself first, so the translation is applied only once even though pre-draw fires
        // on every frame.
        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        imageViewHeight = imageView.getMeasuredHeight();
        imageViewWidth = imageView.getMeasuredWidth();
        // Anchored 10 px from the right edge and 60 dp above the bottom; for a 1080 px wide view
        // and a 300 px wide watermark, X is 770.
        int X = imageViewWidth - bitmapSize[0] - 10;
        int Y = imageViewHeight - (int) Util.dpToPx(EditImageViewController.this, 60);
        layer.matrix.postTranslate(X, Y);
        return true;
      }
    });

    slidingDrawer.close();
    imageView.postInvalidate();
    // The watermark is part of the opened image, so the image still counts as unchanged.
    InstamojiContext.getInstance().setEditingImageChangedFromLastSave(false);
  }

  private int[] getBitmapSize(Bitmap image) {
    int[] result = new int[2];
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    result[0] = imageWidth;
    result[1] = imageHeight;
    return result;
  }

  /**
   * Returns the top-left offset that centres the bitmap in the image view. For a 1080x1500 view
   * and a 120x120 bitmap this gives (480, 690). The result depends on the view's current size, so
   * it needs a laid-out view.
   */
  private int[] getCenterScreenPosition(Bitmap image) {
    int[] result = new int[2];
    int screenWidth = imageView.getWidth();
    int screenHeight = imageView.getHeight();
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    result[0] = (screenWidth - imageWidth) / 2;
    result[1] = (screenHeight - imageHeight) / 2;
    return result;
  }

  @Override
  public void setError(String title, String msg) {
    // This screen does not display errors; any call fails immediately with the given title and
    // message.
    throw new UnsupportedOperationException("Operation not supported. title='" + title
        + "', description='" + msg + "'");
  }

  @Override
  public void refreshAll(View view) {
    // Refreshing is not supported on this screen and always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public void overrideFinishTransition() {
    // Animation applied when this screen finishes, for example after a progress-dialog cancel in
    // the base class.
    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
  }

  @Override
  public void onBackPressed() {
    // Asks for confirmation only when edits were made since the last save or successful share;
    // otherwise the screen leaves at once.
    if (InstamojiContext.getInstance().isEditingImageChangedFromLastSave()) {
      // show message dialog
      new AlertDialog.Builder(this)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(getString(R.string.editPhotoBackConfirmDialogTitle))
          .setMessage(getString(R.string.editPhotoBackConfirmDialogMessage))
          .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              doOnBackPressed();
            }
          }).setNegativeButton(getString(R.string.no), null).setCancelable(false).show();
    } else {
      doOnBackPressed();
    }

  }

  private void doOnBackPressed() {
    // The guard makes the teardown and super.onBackPressed run at most once, even if several
    // confirm or cancel paths reach this method.
    if (!onBackPressedCalled) {
      onBackPressedCalled = true;
      // The model is destroyed before the activity finishes, so no layer action may run after this
      // point.
      imageView.getEditPhotoModel().destroy();
      super.onBackPressed();
    }
  }

  /**
   * A pager adapter with one EmojisPanelPageFragment per page of the selected category.
   */
  private class EmojiPanelPagerAdapter extends FragmentStatePagerAdapter {

    public EmojiPanelPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Instantiate a new fragment.
      return EmojisPanelPageFragment.create(position);
    }

    @Override
    public int getItemPosition(Object object) {
      // Makes every existing page count as stale, so notifyDataSetChanged recreates the fragments
      // after a category switch instead of keeping pages from the old category.
      return POSITION_NONE;
    }

    @Override
    public int getCount() {
      // The page count comes from whichever category is currently selected in the shared context.
      return InstamojiContext.getInstance().getSelectedCategory().getPageList().size();
    }
  }

  private class EditPhotoViewSelectedEmojiChangeListener implements
      EditPhotoModel.SelectedEmojiChangeListener {

    @Override
    public void onSelectedEmojiChanged(Layer selectedLayer) {
      LinearLayout buttonBar = (LinearLayout) findViewById(R.id.edit_image_header);
      for (int i = 0; i < buttonBar.getChildCount(); i++) {
        ImageButton button = (ImageButton) buttonBar.getChildAt(i);
        // Every header button (each must be an ImageButton) is enabled only while some layer is
        // selected, because all of them act on the selected layer.
        button.setEnabled(selectedLayer != null);
      }
    }
  }
}
