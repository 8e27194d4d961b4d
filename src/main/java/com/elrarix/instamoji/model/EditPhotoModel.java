/*
 * Keeps the ordered stack of layers drawn over the photo and at most one selected layer. List
 * order is drawing order: index 0 is at the bottom and the last index is on top. Every selection
 * change goes through setSelectedLayer, which requires the layer to be in the list and then
 * notifies the single registered listener. After destroy the list is null and the model cannot be
 * used again.
 */
package com.elrarix.instamoji.model;

import java.util.ArrayList;

public class EditPhotoModel {

    private static final String TAG = EditPhotoModel.class.getName();

    private ArrayList<Layer> layerList = new ArrayList<Layer>();

    /** Only one selected layer is allowed.
     * <p>
     * You don't have to manually fire an event when this value changes -
     * it is fired automatically by {@link #setSelectedLayer(Layer)} method.*/
    private Layer selectedLayer = null;

    /**
     * The first layer added to an empty model becomes selected; later additions leave the
     * selection alone.
     */
    public void addLayer(Layer layer) {
        layerList.add(layer);
        if (layerList.size() == 1) {
            setSelectedLayer(layer);      // Select layer after first adding to the model.
        }
    }

    /**
     * Selection is cleared before destroy so the listener still sees an intact layer; the layer is
     * destroyed even if it was not in the list.
     */
    public void removeLayer(Layer layer) {
        layerList.remove(layer);
        if (selectedLayer == layer) {
            setSelectedLayer(null);
        }
        layer.destroy();
    }

    /**
     * Removes all emoji stickers.
     */
    public void removeAllLayers() {
        for (Layer layer : layerList) {
            layer.destroy();
        }
        layerList.clear();
        setSelectedLayer(null);
    }

    public int getLayersSize() {
        return layerList.size();
    }

    public Layer getLayer(int layerPosition) {
        return layerList.get(layerPosition);
    }

    public int getIndex(Layer layer) {
        return layerList.indexOf(layer);
    }

    /**
     * The layer must be in the model and cannot be the first layer (0 index).
     * Otherwise throws IllegalArgumentException.
     * @param layer
     */
    public void moveDown(Layer layer) {
        // Moving toward index 0 sends the layer one step back: at index 2 it is reinserted at
        // index 1, so it is now drawn before the layer it covered.
        int position = layerList.indexOf(layer);
        if (position == -1) {
            throw new IllegalArgumentException("The layer was not found in the model.");
        } else if (position == 0) {
            throw new IllegalArgumentException("The first layer can not moved down in the model.");
        } else {
            layerList.remove(position);
            layerList.add(position - 1, layer);
        }
    }

    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    /**
     * Null is always accepted and clears the selection; the listener is called on every accepted
     * call, even when the value does not change.
     */
    public void setSelectedLayer(Layer selectedLayer) {
        if (selectedLayer == null) {
            this.selectedLayer = null;
        } else if (layerList.indexOf(selectedLayer) == -1) {
            throw new IllegalArgumentException("The layer was not found in the model.");
        } else {
            this.selectedLayer = selectedLayer;
        }
        fireSelectedEmojiChanged(selectedLayer);
    }

    /**
     * Hit test against a circle around each layer's transformed centre, whose radius is the
     * transformed distance from the bitmap's origin corner to that centre. For a 100x60 bitmap
     * under the identity matrix the centre is (50,30) and the radius about 58.3, so a touch at
     * (90,30) hits. Scanning from the top lets the topmost layer win; null means nothing was hit.
     */
    public Layer getSelectedLayerFromPoint(float x, float y) {
        Layer retVal = null;

        for (int layerIndex = layerList.size() - 1; layerIndex >= 0; layerIndex--) {
            Layer layer = layerList.get(layerIndex);
            float[] radius = new float[]{0, 0,
                    layer.bitmap.getWidth() / 2, layer.bitmap.getHeight() / 2};
            layer.matrix.mapPoints(radius);
            float newRadiusLength = (float) Math.sqrt(
                    (radius[0] - radius[2]) * (radius[0] - radius[2])
                    + (radius[1] - radius[3]) * (radius[1] - radius[3]));
            float distanceToCenter = (float) Math.sqrt(
                    (x - radius[2]) * (x - radius[2])
                    + (y - radius[3]) * (y - radius[3]));
            if (distanceToCenter < newRadiusLength) {
                retVal = layer;
                break;
            }
        }
        return retVal;
    }

    public void destroy() {
        for (Layer layer : layerList) {
            layer.destroy();
        }
        layerList.clear();
        layerList = null;
        selectedLayer = null;
        selectedEmojiChangeListener = null;
    }

    private SelectedEmojiChangeListener selectedEmojiChangeListener;

    public interface SelectedEmojiChangeListener {
        public void onSelectedEmojiChanged(Layer selectedLayer);

    }

    private void fireSelectedEmojiChanged(Layer selectedLayer) {
        if (selectedEmojiChangeListener != null) {
            selectedEmojiChangeListener.onSelectedEmojiChanged(selectedLayer);
        }
    }

    public void setSelectedEmojiChangeListener(SelectedEmojiChangeListener selectedEmojiChangeListener) {
        this.selectedEmojiChangeListener = selectedEmojiChangeListener;
    }


}
