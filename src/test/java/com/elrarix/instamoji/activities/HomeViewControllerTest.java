package com.elrarix.instamoji.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;


import com.elrarix.instamoji.model.Category;
import com.elrarix.instamoji.other.InstamojiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeViewControllerTest {

    @Test
    public void launcherIntentOpensHomeWithCatalogue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(start, launch).setup().get();

        assertSame(HomeViewController.class, home.getClass());
        ViewGroup content = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, content.getChildCount());
        InstamojiContext instamoji = InstamojiContext.getInstance();
        assertEquals(6, instamoji.getCategoryList().size());
        Category stars = instamoji.getCategoryList().get(0);
        assertEquals("Stars", stars.getName());
        assertSame(stars, instamoji.getSelectedCategory());
    }
}
