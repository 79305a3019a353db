/*
 * Builds and posts the app's status bar notification from one shared instance under a fixed id, so
 * each RefreshView replaces the earlier one and removeNotification cancels it. RefreshView fills a
 * custom layout with a play/pause button whose icon follows RadioStreamController at refresh time,
 * a logo that opens MainActivity, and a delete intent. Both the button and the delete intent
 * broadcast to NasheBroadcastReceiver with a command in the "DO2" extra.
 */
package ru.velmenia.nashe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.velmenia.data.RadioStreamController;

/**
 * Nashe.ru notification.
 * Extends simple {@link Notification} one.
 * Implemented singleton.
 * */
public class NasheNotification extends Notification {

    public static final int NOTIFICATION_ID = 548853;

    private NotificationManager mNotificationManager;

    private Context mContext;
    private static NasheNotification instance = null;

    public static NasheNotification getInstance(Context c) {
        if(instance == null) instance = new NasheNotification(c);
        return  instance;
    }

    private NasheNotification() {
        super();
    }

    private NasheNotification(Context ctx) {
        mContext = ctx;
        mNotificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels any notification left under this id when the instance is first created.
        removeNotification();
    }


    /**
     * Create or refresh nashe notification
     * */
    public void RefreshView() {

        //// CLOSE Nashe.ru button  /////
        final Intent close_notif = new Intent(mContext, NasheBroadcastReceiver.class);
        close_notif.putExtra("DO2","close");
        // Distinct actions keep the close and play/pause PendingIntents apart: both use request
        // code 0, and PendingIntent matches intents by action, component and data but not extras,
        // so equal actions would give back one shared intent.
        close_notif.setAction("123");
        final PendingIntent pendingIntentClose = PendingIntent.getBroadcast(mContext, 0, close_notif, 0);

        Notification.Builder builder = new Notification.Builder(mContext);


        // Fires when the user swipes the notification away, sending the close command.
        builder.setDeleteIntent(pendingIntentClose);
        builder.setAutoCancel(true);

        final Notification notification = builder.getNotification();

        notification.when = System.currentTimeMillis();
        notification.tickerText = mContext.getString(R.string.app_name);
        notification.icon = R.drawable.logo;
        final RemoteViews contentView = new RemoteViews(mContext.getPackageName(),R.layout.notification_layout);

        //// PLAY / PAUSE button inside Nashe.ru notification ////
        final Intent play_pause = new Intent(mContext, NasheBroadcastReceiver.class);
        play_pause.putExtra("DO2","play_pause2");
        play_pause.setAction("456");
        // The icon is fixed when the view is built and changes only on the next RefreshView.
        if(RadioStreamController.getInstance(mContext).isPlaying())contentView.setImageViewResource(R.id.notif_play_pause, R.drawable.pause);
        else contentView.setImageViewResource(R.id.notif_play_pause, R.drawable.play);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, play_pause, 0);
        contentView.setOnClickPendingIntent(R.id.notif_play_pause, pendingIntent);

        //// Open app ////
        final Intent open_app = new Intent(mContext, MainActivity.class);
        open_app.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntentApp = PendingIntent.getActivity(mContext, 0, open_app, 0);
        contentView.setOnClickPendingIntent(R.id.notif_logo_img, pendingIntentApp);
        contentView.setOnClickPendingIntent(R.id.notif_logo_text, pendingIntentApp);

        notification.contentView = contentView;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void removeNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
