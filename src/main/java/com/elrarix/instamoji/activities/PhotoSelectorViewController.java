/*
 * Screen that shows the photo_selector_view layout with the home_view_controller menu. setError
 * and refreshAll throw, and the closing transition slides up.
 */
package com.elrarix.instamoji.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.elrarix.instamoji.R;

public class PhotoSelectorViewController extends ActivityBase {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_selector_view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_view_controller, menu);
        // Returning true makes the menu visible.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setError(String title, String description) {
        // No error display exists on this screen, so every call throws with both texts in the
        // message.
        throw new UnsupportedOperationException("Operation not supported. title='" + title + "', description='" + description + "'");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshAll(View view) {
        // Refreshing is not supported here and always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void overrideFinishTransition() {
        // Slide-up exit animation, used by the base class's cancel handling after finish.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

}
