/*
 * Keeps an hourly news cycle going as a started service. Each start first re-arms an alarm for the
 * next full hour, aimed at this same service. It then adds a news posting to the timeline and, if
 * news pushes are enabled in settings, passes a news payload to NotificationHelper. Calling
 * initAlarms once starts the chain; after that each run schedules the next one and stops itself.
 */
package de.caldetix.lokin.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NotificationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.SettingsManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.models.timeline.TimelinePostingNews;

import java.util.Calendar;

public class NewsTeaserService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        LogHelper.d("NewsTeaserService", "onCreate()");
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        LogHelper.d("NewsTeaserService", "onStartCommand");

        // Rescheduling comes first, so the hourly chain continues even if a later step fails.
        initAlarms(getApplicationContext());

        // The posting time is the current hour with smaller fields cleared, e.g. 14:37:12.500
        // becomes 14:00:00.000.
        final Calendar postTime = Calendar.getInstance();

        postTime.set(Calendar.MINUTE, 0);
        postTime.set(Calendar.SECOND, 0);
        postTime.set(Calendar.MILLISECOND, 0);

        // The timeline exists only while the app runs; without it the notification still goes out.
        try {
            TimelineManager.getInstance().addItem(new TimelinePostingNews(postTime.getTime()));
        } catch (NullPointerException e) {

        }

        try {
            // If the service is restarted with a null intent, this line throws and the catch skips
            // the notification for that run. Otherwise the intent's extras are reused as the push
            // payload.
            Bundle pushBundle = intent.getExtras();
            if (pushBundle == null) {
                pushBundle = new Bundle();
            }
            pushBundle.putString("type", QuickbloxManager.PushType.NEWS.getType() + "");
            // The hour is read fresh and zero-padded, so a run at 9 o'clock yields 09.
            pushBundle.putString("message", String.format("DIE WELT - News von %02d Uhr sind da. Lies was heute schon geschehen ist.", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));

            if (SettingsManager.getInstance().isPushNews())
                NotificationHelper.processNotification(getApplicationContext(), pushBundle);

        } catch (NullPointerException e) {

        }

        // The run is done; the next one comes with the alarm.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }
    //  Schedules the service to run again at the start of the next hour.
    public static void initAlarms(Context context) {

        AlarmManager newsAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent serviceIntent = new Intent(context, NewsTeaserService.class);
        // A fixed request code and an equal intent give the same PendingIntent each time, so
        // cancel clears any earlier alarm and at most one stays set.
        PendingIntent pi = PendingIntent.getService(context, 1337457, serviceIntent, 0);
        newsAlarmManager.cancel(pi);

        // Example: at 23:37:12, adding an hour gives 00:37:12 on the next day, and zeroing minutes
        // and seconds gives 00:00:00; milliseconds keep their current value.
        Calendar subsciptionEndTime = Calendar.getInstance();
        subsciptionEndTime.add(Calendar.HOUR_OF_DAY , 1);
        subsciptionEndTime.set(Calendar.MINUTE, 0);
        subsciptionEndTime.set(Calendar.SECOND, 0);

        newsAlarmManager.set(AlarmManager.RTC_WAKEUP, subsciptionEndTime.getTimeInMillis(), pi);
    }
}
