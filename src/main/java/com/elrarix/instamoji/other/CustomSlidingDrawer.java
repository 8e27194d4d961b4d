/*
 * The editor's emoji drawer, declared in the layout with its handle and content.
 */
package com.elrarix.instamoji.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class CustomSlidingDrawer extends SlidingDrawer {

    public CustomSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
