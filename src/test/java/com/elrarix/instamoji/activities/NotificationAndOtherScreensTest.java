/*
 * Starts the notification service with each of two notification ids and checks the posted
 * notification's title, text, ticker, expanded lines, icon and auto-cancel flag. It also checks
 * that the notification's content intent opens the home screen carrying that id, and that a
 * restart with no intent posts nothing. A second test builds three other screens and checks that
 * each sets one content view and accepts an options menu.
 */
package com.elrarix.instamoji.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.elrarix.instamoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NotificationAndOtherScreensTest {

    @Test
    public void notificationsTwentyAndTwentyFourOpenHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Expected expanded lines for each id, in the same order as ids. The notification's text
        // must be the two lines joined.
        String[][] lines = {
                {"Check out the new Other Woman emojis ", "and catch the movie opening on April 25th."},
                {"Check out the Other Woman emojis and ", "get your tickets to see it now!"}};
        int[] ids = {20, 24};
        for (int i = 0; i < ids.length; i++) {
            Intent start = new Intent(context, NotificationService.class).putExtra("notifyId", ids[i]);
            // Builds the service with the id in the intent and calls startCommand with flags 0 and
            // start id 1; the manager shadow is then asked for the notification under that id.
            Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);

            Notification notification = shadowOf(manager).getNotification(ids[i]);
            assertEquals("New Message from Instamoji", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(lines[i][0] + lines[i][1], notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("New Message Received!", notification.tickerText.toString());
            assertArrayEquals(lines[i], toStrings(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
            assertEquals(R.drawable.other_woman, notification.getSmallIcon().getResId());
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

            // Sending the content intent records the activity it starts on the application's
            // shadow, where the home screen and the id it carries are checked.
            notification.contentIntent.send();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(HomeViewController.class.getName(), opened.getComponent().getClassName());
            assertEquals(ids[i], opened.getIntExtra("notification_id", 0));
        }

        // A sticky restart by the system hands back no intent and posts nothing.
        Robolectric.buildService(NotificationService.class).create().get().onStartCommand(null, 0, 2);
        // The manager still holds only the two notifications, so the call with a null intent added
        // none.
        assertEquals(ids.length, shadowOf(manager).size());
    }

    @Test
    public void olderScreensShowTheirLayoutAndMenu() {
        Class<?>[] screens = {MoveScaleViewController.class, PhotoSelectorViewController.class, TakePhotoViewController.class};
        for (Class<?> screen : screens) {
            // setup() runs each screen through create to visible, and one child under the content
            // root means it set its layout.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
            assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        }
    }

    /**
     * Converts each element with toString, because assertArrayEquals compares with equals and a
     * CharSequence that is not a String need not equal one.
     */
    private static String[] toStrings(CharSequence[] sequences) {
        String[] strings = new String[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            strings[i] = sequences[i].toString();
        }
        return strings;
    }
}
