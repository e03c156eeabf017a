/*
 * Drives MainActivity under Robolectric through the same entry points the platform or page would
 * use: dialog buttons, WebView and chrome client callbacks, menu items, the back key and activity
 * results. Each test checks the effects in the default shared preferences, the URLs loaded into
 * webView1 or its popups, the intents started and the dialogs shown. Most tests first call
 * loggedIn, because the portal commands, popups, progress and error handling act on the WebView
 * only after login has set it up. Helpers that type or click assume the dialog they need is the
 * latest one shown.
 */
package com.elririo.elanerp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HOME is the exact URL a login as E1 / pw with device id 00000000 should produce, so the
     * order of its parameters matters to every equality check against it.
     */
    private static final String PORTAL = "https://erp-portal.example/mobile/default.aspx?mobile=1";
    private static final String HOME = PORTAL + "&ver=34&app_wf=MSYSM&IMEI=00000000&userid=E1&pwd=pw";
    private static final String LOGIN = "Login Acme ERP(ver 3.4)";
    private static final String EXIT = "Do  you really want to exit ?";
    /**
     * CLOSE is what the activity loads into a popup to make its page close itself, for the back
     * key and Home.
     */
    private static final String CLOSE = "javascript:window.close();";

    /**
     * String.valueOf turns a missing message into "null" instead of throwing, so a failed check
     * still prints a readable value.
     */
    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A page of the portal navigates to elanerp.aspx with this method. */
    private static void command(MainActivity activity, String method) {
        WebView view = web(activity);
        // Calls the client directly, as the engine would on a navigation, so the activity's URL
        // handling runs without any page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://erp-portal.example/mobile/elanerp.aspx?method=" + method);
    }

    private static void back(MainActivity activity) {
        // Only the key-down event is sent, which is all onKeyDown receives.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Builds a resolvable app for the package manager: "browser" gives package com.example.browser
     * with activity com.example.browser.Main. Once activity checks are on, only intents that have
     * such a registered handler can be started.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        return info;
    }

    private static SharedPreferences prefs() {
        // The same default preference store the activity reads, so values written here decide
        // which dialog a start shows.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static AlertDialog latest() {
        // Tests compare this with assertSame to tell whether an action showed a new dialog or left
        // the old one on top.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click's handler runs through the main looper, and idling it applies its effects
        // (preferences, a new dialog) before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts behind the activation check, as activation leaves it: InUse "1", so the login dialog shows. */
    private static MainActivity startInUse() {
        // commit writes synchronously, so InUse is stored before the activity reads it while
        // starting.
        prefs().edit().putString("InUse", "1").commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Types into the login dialog that is showing and presses OK. */
    private static void login(String empNo, String pwd, boolean save) {
        // Finds the fields by ID in the latest dialog, so this only works right after a start in
        // use or a pwderr command has shown the login dialog.
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.EditText_emp_no)).setText(empNo);
        ((EditText) dialog.findViewById(R.id.EditText_Pwd)).setText(pwd);
        ((CheckBox) dialog.findViewById(R.id.CheckBox_saveinfo)).setChecked(save);
        click(dialog, BUTTON_POSITIVE);
    }

    /** Logs in as E1 / pw: the portal page is started on webView1. */
    private static MainActivity loggedIn() {
        MainActivity activity = startInUse();
        // Leaving "save" unchecked makes the stored user and password empty strings, as J3 shows.
        login("E1", "pw", false);
        return activity;
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(web(activity)).getWebChromeClient();
    }

    /** The engine's window.open: the page's chrome client makes the popup and hands it back in the transport. */
    private static WebView openPopup(MainActivity activity) {
        // WebViewTransport is an inner class and needs the main WebView as its outer instance. The
        // chrome client is expected to put the new popup into it before sending the message.
        WebView.WebViewTransport transport = web(activity).new WebViewTransport();
        // The arguments mean not a dialog and a user gesture, as for a link that calls
        // window.open.
        chrome(activity).onCreateWindow(web(activity), false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // Null here means the chrome client created no popup.
        return transport.getWebView();
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    // J1
    @Test
    public void activationPromptRefusesCodeCountsTriesAndStops() {
        // With empty preferences, the first start shows the activation prompt.
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = latest();
        assertEquals("請輸入啟用密碼", title(prompt));
        ((EditText) shadowOf(prompt).getView()).setText("wrong");
        click(prompt, BUTTON_POSITIVE);
        assertNull(prefs().getString("InUse", null));
        // A refused code leaves the same prompt on top; it shows no new dialog.
        assertSame(prompt, latest());
        // The try count is a string: "0" after one refused code.
        assertEquals("0", prefs().getString("InUseCnt", null));

        Robolectric.setupActivity(MainActivity.class);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("請輸入啟用密碼", title(latest()));
        Robolectric.setupActivity(MainActivity.class);
        // Two more starts still prompt, and the fourth start overall shows the over-limit dialog.
        assertEquals("已超過次數", title(latest()));
        // That dialog has no input view, so no code can be entered any more.
        assertNull(shadowOf(latest()).getView());

        // InUse "0" marks the device as stopped, whatever the try count says.
        prefs().edit().putString("InUse", "0").commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("本裝置已停止使用本系統", title(latest()));
        click(latest(), BUTTON_POSITIVE);
        assertEquals(EXIT, message(latest()));
    }

    // J15
    @Test
    public void loginSetsDailyReminderThatNotifiesAndOpensTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        // Logging in is what schedules the reminder.
        loggedIn();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm fires daily at 17:00.
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
        // The next trigger is always ahead, and by at most a day: at 16:59 it is one minute away,
        // at 17:30 it is 23.5 hours away, on the next day.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);

        alarms.fireAlarm(alarm);
        // Firing the alarm queues a broadcast, and idling the looper delivers it to AlarmReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The alarm's intent must carry the logged-in user ID, because the receiver shows that
        // extra as the notification text.
        assertEquals("E1", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    // J2
    @Test
    public void bracketCodeIsKeptUpperCasedAsDeviceIdAndOpensLogin() {
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog prompt = latest();
        ((EditText) shadowOf(prompt).getView()).setText(" [dev9 ");
        click(prompt, BUTTON_POSITIVE);
        assertEquals("[DEV9", prefs().getString("IMEI", null));
        assertEquals("1", prefs().getString("InUse", null));
        assertEquals(LOGIN, title(latest()));
    }

    // J3
    @Test
    public void loginDialogSavesOrClearsTheUserAndCancelAsksToExit() {
        startInUse();
        // The save box starts unchecked when nothing is saved.
        assertFalse(((CheckBox) latest().findViewById(R.id.CheckBox_saveinfo)).isChecked());
        login("E7", "secret", true);
        assertEquals("E7", prefs().getString("emp_no", null));
        assertEquals("secret", prefs().getString("pwd", null));

        // A new start fills the login dialog from the saved values and checks the box.
        Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = latest();
        assertEquals("E7", ((EditText) dialog.findViewById(R.id.EditText_emp_no)).getText().toString());
        assertEquals("secret", ((EditText) dialog.findViewById(R.id.EditText_Pwd)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.CheckBox_saveinfo)).isChecked());
        login("E7", "secret", false);
        // Unchecking the box stores empty strings; it does not remove the keys.
        assertEquals("", prefs().getString("emp_no", null));
        assertEquals("", prefs().getString("pwd", null));

        Robolectric.setupActivity(MainActivity.class);
        // Cancel on the login dialog leads to the exit question.
        click(latest(), BUTTON_NEGATIVE);
        assertEquals(EXIT, message(latest()));
    }

    // J4
    @Test
    public void loginOpensThePortalAndKeepsTheDeviceId() {
        MainActivity activity = loggedIn();
        WebSettings settings = web(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.supportZoom());
        assertTrue(settings.supportMultipleWindows());
        assertEquals(HOME, lastUrl(web(activity)));
        // With no device ID kept, login stores the one it put into the URL.
        assertEquals("00000000", prefs().getString("IMEI", null));

        activity = startInUse();
        login("E 1", "p&w=d#1", false);
        // The user and password are URL-encoded: "E 1" becomes E%201 and "p&w=d#1" becomes
        // p%26w%3Dd%231. Left raw, the & and = would split them into extra parameters, and the #
        // would start a fragment.
        assertEquals(PORTAL + "&ver=34&app_wf=MSYSM&IMEI=00000000&userid=E%201&pwd=p%26w%3Dd%231",
                lastUrl(web(activity)));
    }

    // J4: a kept device id is used as it is; a manager start loads the manager URL
    @Test
    public void keptDeviceIdAndManagerStarts() {
        // A device ID that is already kept is sent exactly as stored.
        prefs().edit().putString("IMEI", "DEV1").commit();
        for (String manager : new String[] {"10001", "10002"}) {
            MainActivity activity = startInUse();
            // Setting isMan before login switches the start to the manager URL, which carries
            // emp_no from isMan and the kept ID as IMEIS.
            activity.isMan = manager;
            login("E1", "pw", false);
            assertEquals(PORTAL + "&pwd=PASSWORD_PLACEHOLDER&emp_no=" + manager + "&defaultwf=MSYSM&IMEIS=DEV1",
                    lastUrl(web(activity)));
        }
        // A new activity without isMan goes back to the normal URL, still with the kept ID.
        assertEquals(PORTAL + "&ver=34&app_wf=MSYSM&IMEI=DEV1&userid=E1&pwd=pw", lastUrl(web(loggedIn())));
    }

    // J5
    @Test
    public void portalCommandsStopAskPasswordUpgradeAndScan() {
        MainActivity activity = loggedIn();
        AlertDialog before = latest();
        WebView view = web(activity);
        // The same method on a page other than elanerp.aspx is ignored: InUse stays "1" and no
        // dialog appears.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://erp-portal.example/mobile/other.aspx?method=stop");
        assertEquals("1", prefs().getString("InUse", null));
        assertSame(before, latest());

        // pwderr shows a new login dialog.
        command(activity, "pwderr");
        assertEquals(LOGIN, title(latest()));
        assertNotSame(before, latest());

        command(activity, "upgrade");
        assertEquals("Upgrade", title(latest()));
        click(latest(), BUTTON_POSITIVE);
        assertEquals("market://details?id=com.elririo.elanerp",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Both the "BarCode" and "barcode" spellings reach the scan path.
        command(activity, "BarCode");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // With activity checks on, starting an intent that nothing resolves fails, and the
        // activity reports the missing scanner with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        command(activity, "barcode");
        assertEquals("Barcode scanner not found", ShadowToast.getTextOfLatestToast());

        command(activity, "stop");
        // A stop command from elanerp.aspx marks the device as stopped.
        assertEquals("0", prefs().getString("InUse", null));
    }

    // J5: without a market app the upgrade opens the store's web page
    @Test
    public void upgradeFallsBackToTheStorePage() {
        MainActivity activity = loggedIn();
        String page = "https://play.google.com/store/apps/details?id=com.elririo.elanerp";
        // With checks on and only a browser registered for the store page, the market intent has
        // no handler, so the activity opens the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), handler("browser"));
        command(activity, "upgrade");
        click(latest(), BUTTON_POSITIVE);
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // J6
    @Test
    public void barcodeResultLoadsTheBarcodePageOrGoesBack() {
        MainActivity activity = loggedIn();
        command(activity, "barcode");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A scan result reloads the portal with app_wf=PTRSK and usercode set to the scanned text
        // appended.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "X1"));
        assertEquals(PORTAL + "&ver=34&app_wf=PTRSK&IMEI=00000000&userid=E1&pwd=pw&usercode=X1",
                lastUrl(web(activity)));

        // canGoBack must be set before the result arrives, because a cancelled scan goes back only
        // when the view can.
        shadowOf(web(activity)).setCanGoBack(true);
        command(activity, "barcode");
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    }

    // J7
    @Test
    public void popupsOpenInTheirOwnDialogsAndCloseTopmostFirst() {
        MainActivity activity = loggedIn();
        WebView[] popups = new WebView[3];
        AlertDialog[] dialogs = new AlertDialog[3];
        for (int i = 0; i < 3; i++) {
            // Each window.open gets its own showing dialog, whose window holds the popup, with
            // scripts and multiple windows enabled like the main view.
            popups[i] = openPopup(activity);
            dialogs[i] = latest();
            assertTrue(dialogs[i].isShowing());
            assertSame(dialogs[i].getWindow().getDecorView(), popups[i].getRootView());
            assertTrue(popups[i].getSettings().getJavaScriptEnabled());
            assertTrue(popups[i].getSettings().supportMultipleWindows());
        }
        // The popups fill wv1, wv2 and wv3 in the order they were opened.
        assertSame(popups[0], activity.wv1);
        assertSame(popups[1], activity.wv2);
        assertSame(popups[2], activity.wv3);

        // Closing goes from the topmost popup down. Each close hides the popup and dismisses its
        // dialog but leaves the one below showing; when i is 0 there is nothing below to check.
        for (int i = 2; i >= 0; i--) {
            shadowOf(popups[i]).getWebChromeClient().onCloseWindow(popups[i]);
            assertEquals(View.GONE, popups[i].getVisibility());
            assertFalse(dialogs[i].isShowing());
            assertTrue(i == 0 || dialogs[i - 1].isShowing());
        }
        // After all the closes, no popup is referenced any more.
        assertNull(activity.wv1);
        assertNull(activity.wv2);
        assertNull(activity.wv3);
    }

    // J8
    @Test
    public void backClosesTheTopmostPopupThenGoesBackThenAsksToExit() {
        MainActivity activity = loggedIn();
        WebView first = openPopup(activity);
        WebView second = openPopup(activity);
        // Back loads the closing script into the topmost popup only; the lower popup is left
        // untouched.
        back(activity);
        assertEquals(CLOSE, lastUrl(second));
        assertNull(lastUrl(first));
        // The page's own window.close is simulated by hand here, so the next back reaches the
        // lower popup.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        back(activity);
        assertEquals(CLOSE, lastUrl(first));
        shadowOf(first).getWebChromeClient().onCloseWindow(first);

        shadowOf(web(activity)).setCanGoBack(true);
        // With no popups left, back goes back in history when it can, and otherwise asks whether
        // to exit.
        back(activity);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        shadowOf(web(activity)).setCanGoBack(false);
        back(activity);
        assertEquals(EXIT, message(latest()));
    }

    // J9
    @Test
    public void homeClosesPopupsAndReloadsHomeAndQuitAsksToExit() {
        MainActivity activity = loggedIn();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Home", menu.findItem(R.id.home).getTitle().toString());
        assertEquals("Quit", menu.findItem(R.id.quit).getTitle().toString());
        WebView popup = openPopup(activity);
        // A different page is loaded first, so the check below proves Home reloads HOME and is not
        // just keeping the old URL.
        web(activity).loadUrl("https://erp-portal.example/mobile/other.aspx");
        shadowOf(activity).clickMenuItem(R.id.home);
        // Home closes open popups and reloads the portal home.
        assertEquals(CLOSE, lastUrl(popup));
        assertEquals(HOME, lastUrl(web(activity)));
        shadowOf(activity).clickMenuItem(R.id.quit);
        assertEquals(EXIT, message(latest()));
    }

    // J9: Home before any page was started shows the start's prompt again
    @Test
    public void homeBeforeAnyPageShowsThePromptAgain() {
        // With nothing in preferences, the start shows the activation prompt and no page is
        // started yet.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog first = latest();
        shadowOf(activity).clickMenuItem(R.id.home);
        assertNotSame(first, latest());
        assertEquals("請輸入啟用密碼", title(latest()));
        // Showing the prompt again adds to the try count, which is "00" after a start and one
        // Home.
        assertEquals("00", prefs().getString("InUseCnt", null));
    }

    // J10
    @Test
    public void exitQuestionEndsTheActivityOnlyOnYes() {
        MainActivity activity = startInUse();
        // Calling finish() shows the exit question instead of finishing at once.
        activity.finish();
        assertEquals("ACME ERP ver:3.4", title(latest()));
        click(latest(), BUTTON_NEGATIVE);
        // No keeps the activity running; only Yes lets it finish.
        assertFalse(activity.isFinishing());
        activity.finish();
        click(latest(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // J11
    @Test
    public void fileInputStartsAnImageChooserAndHandsThePickToThePage() {
        MainActivity activity = loggedIn();
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), handler("camera"));
        List<Uri[]> handed = new ArrayList<>();
        // handed::add stands in for the page's callback; the chooser parameters are null.
        chrome(activity).onShowFileChooser(web(activity), handed::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Parcelable[] offered = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) offered[0]).getAction());
        // The capture intent carries an output location for the photo.
        assertNotNull(((Intent) offered[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI reaches the page as a one-element array.
        assertEquals(picked, handed.get(0)[0]);
    }

    // J11: a cancelled pick hands null to the page
    @Test
    public void cancelledPickHandsNullToThePage() {
        MainActivity activity = loggedIn();
        List<Uri[]> handed = new ArrayList<>();
        chrome(activity).onShowFileChooser(web(activity), handed::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, handed.size());
        // On a cancel the callback still runs exactly once, with null, so the page is not left
        // waiting.
        assertNull(handed.get(0));
    }

    // J12
    @Test
    public void downloadLinkIsHandedToAViewer() {
        MainActivity activity = loggedIn();
        String file = "https://erp-portal.example/files/report.pdf";
        shadowOf(web(activity)).getDownloadListener()
                .onDownloadStart(file, "agent", "attachment", "application/pdf", 100);
        // A download is handed to a viewer as ACTION_VIEW on the file's URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getDataString());
    }

    // J13
    @Test
    public void progressBarShowsWhileLoadingAndHidesAtTheEnd() {
        MainActivity activity = loggedIn();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // While loading, the title says so and the bar shows the percentage.
        chrome(activity).onProgressChanged(web(activity), 40);
        assertEquals("Loading...", activity.getTitle().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // At 100 the title is restored and the bar is hidden.
        chrome(activity).onProgressChanged(web(activity), 100);
        assertEquals("ACME ERP", activity.getTitle().toString());
        assertEquals(View.GONE, bar.getVisibility());
    }

    // J14
    @Test
    public void failedPageShowsThatItIsNotAvailable() {
        MainActivity activity = loggedIn();
        shadowOf(web(activity)).getWebViewClient()
                .onReceivedError(web(activity), -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
        // The error page is loaded as data, and it includes the description from the engine.
        String shown = shadowOf(web(activity)).getLastLoadData().data;
        assertTrue(shown.contains("Your web page is not available"));
        assertTrue(shown.contains("net::ERR_NAME_NOT_RESOLVED"));
    }

    // J16
    @Test
    public void savedStateHoldsTheWebViewState() {
        prefs().edit().putString("InUse", "1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        login("E1", "pw", false);
        // A history entry makes the view's saved state non-empty, so the loop below checks real
        // keys.
        shadowOf(web(controller.get())).pushEntryToHistory(HOME);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Bundle state = new Bundle();
        web(controller.get()).saveState(state);
        // This check keeps the loop from passing on an empty bundle.
        assertFalse(state.isEmpty());
        for (String key : state.keySet()) {
            // Every key the WebView saves appears, with the same value, in the activity's saved
            // instance state.
            assertEquals(state.get(key), saved.get(key));
        }
    }
}
