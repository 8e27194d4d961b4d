/*
 * Shows one page of the selected emoji category as a grid of icons and passes taps to the editing
 * screen. create stores the page index in the fragment arguments, onCreate reads it back into
 * pageNumber, and onCreateView builds the grid with an adapter and a click listener. The adapter
 * keeps no list of its own: each count and item is read through the InstamojiContext singleton
 * using pageNumber, so the grid reflects whichever category is selected when it asks. A tap on a
 * time-locked emoji only opens an info dialog; any other emoji is added through the hosting
 * EditImageViewController.
 */
package com.elrarix.instamoji.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elrarix.instamoji.R;
import com.elrarix.instamoji.model.Emoji;
import com.elrarix.instamoji.model.EmojiTimeLocked;
import com.elrarix.instamoji.model.Page;
import com.elrarix.instamoji.other.InstamojiContext;
import com.elrarix.instamoji.other.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class EmojisPanelPageFragment extends Fragment {

    private static final String TAG = EmojisPanelPageFragment.class.getName();

    /**
     * Argument key under which create stores the page index and onCreate reads it back.
     */
    public static final String PAGE_NUMBER_KEY = "PAGE_NUMBER_KEY";

    /**
     * Zero-based index into the selected category's page list, used by the adapter for every
     * lookup; it is set in onCreate, before any view or adapter exists.
     */
    private int pageNumber;

    private GridView gridView;

    private GridViewAdapter imageAdapter;

    /**
     * Passing the index through setArguments rather than a constructor lets the framework rebuild
     * the fragment with the same page, since it recreates fragments through the empty constructor
     * and restores their arguments.
     */
    public static EmojisPanelPageFragment create(int pageNumber) {
        EmojisPanelPageFragment fragment = new EmojisPanelPageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_NUMBER_KEY, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor the framework needs when it recreates the fragment.
     */
    public EmojisPanelPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment must be built by create, because getArguments returns null
        // otherwise and this call throws.
        pageNumber = getArguments().getInt(PAGE_NUMBER_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.edit_image_emojis_panel_page, container, false);

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new ListOnItemClickListener());
        // The hosting activity serves as the context for the adapter's inflater.
        imageAdapter = new GridViewAdapter(getActivity());
        gridView.setAdapter(imageAdapter);
        return rootView;
    }

    private class ListOnItemClickListener implements OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Emoji emoji = imageAdapter.getItem(position);
            // Locked emojis are never added; the dialog cannot be dismissed by back or an outside
            // touch, and its single button only closes it.
            if (Util.isEmojiTimeLocked(emoji)) {
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.editPhotoEmojiTimeLockedTitle)).setMessage(getString(R.string.editPhotoEmojiTimeLockedMessage)).setPositiveButton(getString(R.string.gotIt),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setCancelable(false).show();
            } else {
                // The cast requires the host to be an EditImageViewController; any other activity
                // throws ClassCastException here.
                EditImageViewController editImageViewController = (EditImageViewController) getActivity();
                editImageViewController.addEmoji(emoji);
            }
        }
    }

    public class GridViewAdapter extends BaseAdapter {

        private DisplayImageOptions displayImageOptions;

        private LayoutInflater inflater;

        public GridViewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // One set of options serves every cell: icons are cached in memory and scaled exactly
            // to the image view.
            displayImageOptions = new DisplayImageOptions.Builder() //
                    .cacheInMemory() //
                    .imageScaleType(ImageScaleType.EXACTLY).build();
        }

        @Override
        public int getCount() {
            // Example: if the selected category's page at index 2 holds 12 emojis and pageNumber
            // is 2, the grid shows 12 cells.
            return InstamojiContext.getInstance().getSelectedCategory().getPageList().get(pageNumber).getEmojiList().size();
        }

        @Override
        public Emoji getItem(int position) {
            return InstamojiContext.getInstance().getSelectedCategory().getPageList().get(pageNumber).getEmojiList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Reuses the recycled cell the grid passes in and inflates a new one only when there
            // is none.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.edit_image_emojis_panel_item, null);
            }

            final ImageView imageView = (ImageView) rowView.findViewById(R.id.emojiImageView);
            Emoji emoji = getItem(position);
            // A still locked emoji shows the icon of its date instead of its own.
            String iconPath = Util.isEmojiTimeLocked(emoji) ? Util.getTimeMarkIconPath((EmojiTimeLocked) emoji) : Util.getDefaultIconPathFromEmoji(InstamojiContext.getInstance().getSelectedCategory(), emoji);
            String emojiPath = "assets://" + iconPath;
            ImageLoader.getInstance().displayImage(emojiPath, imageView, displayImageOptions, null);
            imageView.setTag(Integer.valueOf(position));
            return rowView;
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

}
