/*
 * Keeps a started service in the foreground so the process stays alive while the app works in the
 * background. On creation it registers a high-importance notification channel and posts an ongoing
 * notification; tapping the notification reopens the launcher activity. On destruction it removes
 * that notification. Both steps run only on API 26 and above, so older devices get no
 * notification.
 */
package com.ixretix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ixretix.M11General.R;

public class DummyService extends Service {

    @Override
    public void onCreate() {
        Log.e("ServiceController", "onCreate");
        super.onCreate();
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("ServiceController", "onStartCommand");
        // START_STICKY asks the system to recreate the service after it kills the process, which
        // reruns onCreate and posts the notification again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("ServiceController", "onDestroy");
        hideForegroundNotification();
        super.onDestroy();
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("UsingGPS", "UsingGPS",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("UsingGPS");
            channel.enableLights(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "UsingGPS")
                    .setAutoCancel(true);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setContentText("PAPAGO! still running");
            builder.setContentTitle("PAPAGO!");
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_logo_notification));
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(DummyService.this, Papago.class);
            // SINGLE_TOP makes an instance already on top receive onNewIntent instead of stacking
            // a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending;
            // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is passed;
            // earlier versions use FLAG_ONE_SHOT, which lets the intent fire only once.
            if (Build.VERSION.SDK_INT >= 31) {
                pending = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_MUTABLE);
            } else {
                pending = PendingIntent.getActivity(this, 0,
                        intent, PendingIntent.FLAG_ONE_SHOT);
            }
            builder.setContentIntent(pending);
            // The notification stays tied to the service's foreground state until
            // stopForeground(true) in onDestroy removes it.
            startForeground(12345678, builder.build());
        }
    }

    private void hideForegroundNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }
    }
}
