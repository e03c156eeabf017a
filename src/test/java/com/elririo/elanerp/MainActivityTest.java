package com.elririo.elanerp;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts behind the activation check, as activation leaves it: InUse "1", so the login dialog shows. */
    private static MainActivity startInUse() {
        prefs().edit().putString("InUse", "1").commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Types into the login dialog that is showing and presses OK. */
    private static void login(String empNo, String pwd, boolean save) {
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.EditText_emp_no)).setText(empNo);
        ((EditText) dialog.findViewById(R.id.EditText_Pwd)).setText(pwd);
        ((android.widget.CheckBox) dialog.findViewById(R.id.CheckBox_saveinfo)).setChecked(save);
        click(dialog, BUTTON_POSITIVE);
    }

    // J1
    @Test
    public void activationPromptRefusesCodeCountsTriesAndStops() {
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = latest();
        assertEquals("請輸入啟用密碼", title(prompt));
        ((EditText) shadowOf(prompt).getView()).setText("wrong");
        click(prompt, BUTTON_POSITIVE);
        assertNull(prefs().getString("InUse", null));
        assertSame(prompt, latest());
        assertEquals("0", prefs().getString("InUseCnt", null));

        Robolectric.setupActivity(MainActivity.class);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("請輸入啟用密碼", title(latest()));
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("已超過次數", title(latest()));
        assertNull(shadowOf(latest()).getView());

        prefs().edit().putString("InUse", "0").commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("本裝置已停止使用本系統", title(latest()));
        click(latest(), BUTTON_POSITIVE);
        assertEquals("Do  you really want to exit ?", String.valueOf(shadowOf(latest()).getMessage()));
    }

    // J15
    @Test
    public void loginSetsDailyReminderThatNotifiesAndOpensTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        startInUse();
        login("E1", "pw", false);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("E1", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
