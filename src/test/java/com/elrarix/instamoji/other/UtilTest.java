/*
 * Tests two Util helpers under Robolectric: restartApplication must replace the InstamojiContext
 * singleton with a fresh one and start HomeViewController with FLAG_ACTIVITY_CLEAR_TOP, and
 * dirSize and deleteRecursive must handle a nested directory.
 */
package com.elrarix.instamoji.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrarix.instamoji.activities.HomeViewController;
import com.elrarix.instamoji.activities.MoveScaleViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void restartApplicationStartsAFreshContextAndOpensHome() {
        Activity screen = Robolectric.buildActivity(MoveScaleViewController.class).setup().get();
        // Shutting down and starting again makes the context come from this activity, so the
        // instance saved next is the one the restart must replace.
        InstamojiContext.shutdown();
        InstamojiContext.start(screen);
        InstamojiContext before = InstamojiContext.getInstance();

        Util.restartApplication(screen);

        assertNotSame(before, InstamojiContext.getInstance());
        // The new context must have loaded its category list, six entries.
        assertEquals(6, InstamojiContext.getInstance().getCategoryList().size());
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeViewController.class.getName(), home.getComponent().getClassName());
        // Masking tests the one bit, since other flags may be set too.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void dirSizeCountsNestedFilesAndDeleteRecursiveRemovesThem() throws Exception {
        File dir = Files.createTempDirectory("util").toFile();
        File nested = new File(dir, "nested");
        assertTrue(nested.mkdir());
        write(new File(dir, "a"), 3);
        write(new File(nested, "b"), 4);

        // 3 bytes at the top level plus 4 in the nested directory give 7, so dirSize must descend
        // into subdirectories.
        assertEquals(7, Util.dirSize(dir));
        assertTrue(Util.deleteRecursive(dir));
        assertFalse(dir.exists());
    }

    private static void write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
