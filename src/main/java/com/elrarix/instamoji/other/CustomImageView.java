/*
 * Displays the photo and draws the model's layers over it, letting the user select, drag, rotate
 * and scale them by touch. Each touch event goes first to a gesture detector, whose listener
 * changes the selection on press and tap, and then to onTouchEvent, which edits the selected
 * layer's matrix. Handlers do not invalidate directly; they set the volatile isNeededRedrawn flag,
 * and a background thread that runs while the view is attached polls it and calls postInvalidate,
 * so a burst of move events causes at most one redraw per sleep period.
 */
package com.elrarix.instamoji.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Process;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elrarix.instamoji.model.EditPhotoModel;
import com.elrarix.instamoji.model.Layer;

public class CustomImageView extends ImageView {
    private static final String TAG = CustomImageView.class.getName();
    /**
     * Polling interval of the refresh thread, bounding redraws to about one per 80 ms.
     */
    private static final int REFRESH_THREAD_SLEEP_TIME = 80;  // ms

    private EditPhotoModel editPhotoModel = new EditPhotoModel();
    private GestureDetectorCompat gestureDetector;

    /** One-point touch information. */
    private float mouseDown0X;
    private float mouseDown0Y;
    /**
     * False means the next single-pointer move only records a start point instead of translating.
     */
    private boolean startMovingOnePoint;

    /** Two-point touch information. */
    private float previousAngle;
    /**
     * Together with previousAngle, the baseline from the previous two-pointer move: angle in
     * degrees, pointer spacing in pixels.
     */
    private float previousDistance;
    private boolean startMovingTwoPoints;

    private Paint emojiPaintSelectionBorder;
    private Path emojiPathSelectionBorder;

    private volatile boolean isNeededRedrawn;
    /** Runs only while the view is attached to its window. */
    private Thread refreshThread;
    /**
     * Set only while drawSavedImage runs, to leave the selection border out of that picture.
     */
    private boolean drawingSavedImage = false;

    public CustomImageView(Context context) {
        super(context);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Layer selectedLayer = editPhotoModel.getSelectedLayer();
        // Layers are drawn in list order, so later layers cover earlier ones.
        for (int layerIndex = 0; layerIndex < editPhotoModel.getLayersSize(); layerIndex++) {
            Layer layer = editPhotoModel.getLayer(layerIndex);
            canvas.drawBitmap(layer.bitmap, layer.matrix, null);

            if (layer == selectedLayer && !drawingSavedImage) {
                // Five points with the origin repeated at the end so the outline closes; mapping
                // them through the matrix makes the border follow rotation and scale.
                float[] edges = new float[]{0, 0,
                        layer.bitmap.getWidth(), 0,
                        layer.bitmap.getWidth(), layer.bitmap.getHeight(),
                        0, layer.bitmap.getHeight(),
                        0, 0};

                layer.matrix.mapPoints(edges);
                emojiPathSelectionBorder.reset();
                emojiPathSelectionBorder.moveTo(edges[0], edges[1]);
                emojiPathSelectionBorder.lineTo(edges[2], edges[3]);
                emojiPathSelectionBorder.lineTo(edges[4], edges[5]);
                emojiPathSelectionBorder.lineTo(edges[6], edges[7]);
                emojiPathSelectionBorder.lineTo(edges[8], edges[9]);
                canvas.drawPath(emojiPathSelectionBorder, emojiPaintSelectionBorder);

            }
        }

    }

    @SuppressLint("WrongCall")
    public void drawSavedImage(Canvas canvas) {
        drawingSavedImage = true;
        onDraw(canvas);
        drawingSavedImage = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // The detector sees the event first, so a press can change the selection before the move
        // handling below reads it.
        this.gestureDetector.onTouchEvent(e);

        float x = e.getX();
        float y = e.getY();
        int pointerCount = e.getPointerCount();
        int currentAction = e.getAction();

        Layer selectedLayer = editPhotoModel.getSelectedLayer();
        if (selectedLayer != null) {

            // Translation uses the delta since the last move: from (100,100) to (104,97) shifts
            // the layer by (4,-3). Any other event resets the flag, so a new drag or a switch back
            // from two fingers starts without a jump.
            if (currentAction == MotionEvent.ACTION_MOVE
                    && pointerCount == 1) {
                if (this.startMovingOnePoint) {
                    selectedLayer.matrix.postTranslate(x - mouseDown0X, y - mouseDown0Y);
                    this.isNeededRedrawn = true;
                    InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
                }
                mouseDown0X = x;
                mouseDown0Y = y;
                this.startMovingOnePoint = true;

            } else {
                this.startMovingOnePoint = false;
            }

            if (currentAction == MotionEvent.ACTION_MOVE
                    && pointerCount == 2) {
                float currentAngle = angle(e);
                float currentDistance = distance(e);

                if (this.startMovingTwoPoints) {
                    // Rotation and scale pivot on the layer's current on-screen centre, found by
                    // mapping the bitmap centre through its matrix.
                    float[] center = new float[] {selectedLayer.bitmap.getWidth() / 2, selectedLayer.bitmap.getHeight() / 2};
                    selectedLayer.matrix.mapPoints(center);
                    selectedLayer.matrix.postRotate(currentAngle - previousAngle, center[0], center[1]);
                    // The scale follows the change in finger spacing: 100 px growing to 150 px
                    // gives a factor of 1.5.
                    float factor = currentDistance / previousDistance;
                    selectedLayer.matrix.postScale(factor, factor, center[0], center[1]);

                }
                this.isNeededRedrawn = true;
                previousAngle = currentAngle;
                previousDistance = currentDistance;
                this.startMovingTwoPoints = true;
                InstamojiContext.getInstance().setEditingImageChangedFromLastSave(true);
            } else {
                this.startMovingTwoPoints = false;
            }
        }

        // Always consuming the event keeps the view receiving the rest of the gesture.
        return true;
    }

    public class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A press on a layer selects it; a press on empty space keeps the current selection.
            Layer previousSelectedLayer = editPhotoModel.getSelectedLayer();
            Layer selectedLayerFromPoint = editPhotoModel.getSelectedLayerFromPoint(e.getX(), e.getY());
            if (selectedLayerFromPoint != null && previousSelectedLayer != selectedLayerFromPoint) {
                editPhotoModel.setSelectedLayer(selectedLayerFromPoint);
                isNeededRedrawn = true;
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on empty space passes null, clearing the selection.
            Layer previousSelectedLayer = editPhotoModel.getSelectedLayer();
            Layer selectedLayerFromPoint = editPhotoModel.getSelectedLayerFromPoint(e.getX(), e.getY());
            editPhotoModel.setSelectedLayer(selectedLayerFromPoint);
            if (previousSelectedLayer != selectedLayerFromPoint) {
                isNeededRedrawn = true;
            }

            return false;
        }

    }

    /**
     * Direction of the line from the second pointer to the first, in degrees from -180 to 180:
     * pointer 0 at (0,10) and pointer 1 at (0,0) give 90.
     */
    private float angle(MotionEvent event) {

        float delta_x = event.getX(0) - event.getX(1);
        float delta_y = event.getY(0) - event.getY(1);

        // Calculate the radian value:
        float radians = (float) Math.atan2(delta_y, delta_x);

        // Convert to angles
        return (float) Math.toDegrees(radians);
    }

    /**
     * Pointers 3 px apart horizontally and 4 px vertically give 5.
     */
    private float distance(MotionEvent event) {

        float delta_x = event.getX(0) - event.getX(1);
        float delta_y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(delta_x * delta_x + delta_y * delta_y);

    }

    /**
     * Called from the constructors. Sets up the gesture detector
     * and the selection border paint.
     */
    private void init() {
        this.gestureDetector = new GestureDetectorCompat(getContext(),
                new CustomGestureListener());

        // initialize all paint objects so they are not allocated in onDraw
        emojiPaintSelectionBorder = new Paint();
        emojiPaintSelectionBorder.setColor(Color.GRAY);
        emojiPaintSelectionBorder.setStyle(Paint.Style.STROKE);
        emojiPaintSelectionBorder.setPathEffect(new DashPathEffect(new float[]{5, 10, 15, 20}, 0));

        emojiPathSelectionBorder = new Path();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts a refresh thread; the detach below stops it.
        refreshThread = new Thread(new RefreshViewTask());
        refreshThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh thread, which would otherwise keep this view and its bitmaps alive.
        refreshThread.interrupt();
        refreshThread = null;
        super.onDetachedFromWindow();
    }

    public EditPhotoModel getEditPhotoModel() {
        return editPhotoModel;
    }

    /**
     * Lets other code request a redraw through the refresh thread after changing the model.
     */
    public void setNeededRedrawn(boolean isNeededRedrawn) {
        this.isNeededRedrawn = isNeededRedrawn;
    }

    private class RefreshViewTask implements Runnable {

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                // The flag is cleared after posting, so several requests arriving within one sleep
                // period merge into one invalidate.
                if (isNeededRedrawn) {
                    postInvalidate();
                    isNeededRedrawn = false;
                }

                try {
                    Thread.sleep(REFRESH_THREAD_SLEEP_TIME);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Refreshing thread interrupted.", e);
                    return;
                }
            }
        }
    }
}
