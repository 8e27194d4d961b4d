/*
 * Plain holder for one crop choice: its title, icon and intent.
 */
package com.elrarix.instamoji.other;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
