package com.elrarix.instamoji.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.elrarix.instamoji.R;

/**
 * Started service that builds and posts one promotional notification per start request, chosen by
 * the "notifyId" extra.
 */
public class NotificationService extends Service{

    private NotificationManager mManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A sticky service restarted by the system gets a null intent and has nothing to post.
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        // If the "notifyId" key is absent, getInt returns 0, which matches neither handled id.
        int notifyID = extras.getInt("notifyId");

        this.mManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(this.getApplicationContext(), HomeViewController.class);

        // Passes the notification id on so HomeViewController can tell which message opened it.
        i.putExtra("notification_id", notifyID);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Holds exactly two inbox lines; each message splits its text across them.
        String[] events = new String[2];

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);


        // Only ids 20 and 24 set the title, text, icon and inbox lines; any other id leaves the
        // builder and events unfilled.
        if(notifyID == 20)
        {
            mBuilder.setContentTitle("New Message from Instamoji");
            mBuilder.setContentText("Check out the new Other Woman emojis and catch the movie opening on April 25th.");
            mBuilder.setTicker("New Message Received!");
            mBuilder.setSmallIcon(R.drawable.other_woman);
            events[0] = "Check out the new Other Woman emojis ";
            events[1] = "and catch the movie opening on April 25th.";
        }

        if(notifyID == 24)
        {

            mBuilder.setContentTitle("New Message from Instamoji");
            mBuilder.setContentText("Check out the Other Woman emojis and get your tickets to see it now!");
            mBuilder.setTicker("New Message Received!");
            mBuilder.setSmallIcon(R.drawable.other_woman);
            events[0] = "Check out the Other Woman emojis and ";
            events[1] = "get your tickets to see it now!";
        }

        // Sets a title for the Inbox style big view
        inboxStyle.setBigContentTitle("Details:");

        // Moves events into the big view
        for (int j=0; j < events.length; j++) {
            inboxStyle.addLine(events[j]);
        }

        // Moves the big view style object into the notification object.
        mBuilder.setStyle(inboxStyle);
        // The notification is dismissed once the user taps it.
        mBuilder.setAutoCancel(true);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(this);

        // Builds the back stack from HomeViewController's declared parents, so Back from the
        // opened screen follows that hierarchy.
        stackBuilder.addParentStack(HomeViewController.class);

        stackBuilder.addNextIntent(i);
        // The notification id as request code keeps each notification's tap intent and extras its
        // own; FLAG_ONE_SHOT means it can be sent only once.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notifyID,
                        PendingIntent.FLAG_ONE_SHOT
                );

        mBuilder.setContentIntent(resultPendingIntent);


        // notifyID allows the notification to be updated later on.
        mManager.notify(notifyID, mBuilder.build());
    }


}
