/*
 * Robolectric tests for work the app does away from its screens: widget quick controls run as
 * WidgetActionJob, SyncJob reading from a StandIn and posting notifications, the widget's expiry
 * alarm, PushService messages and the WidgetPreviewTest instrumentation. Jobs are run by hand
 * through run, which creates the service, passes it parameters built by HostJob and calls
 * StandIn.settle, while pending checks what the JobScheduler has queued. Widgets are placed
 * through the ShadowAppWidgetManager in host and drawn by GaugeWidget.render, and
 * HostInstrumentation captures the bundle an instrumentation reports when it finishes.
 */
package us.rennoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** Quick controls, background sync with its notifications and alarm, push, and the widget previews. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundTest.HostInstrumentation.class)
public class BackgroundTest {
    private StandIn standIn;
    /**
     * Id of the widget placed by plusOnWidget; the quick-control tests use it to find the widget's
     * status view and its prefs entry.
     */
    private int widget;
    /**
     * Shadow of the application's AppWidgetManager, which creates widgets and returns the views
     * last set on them.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    @After public void stop() { if (standIn != null) standIn.server.stop(); }

    /** The system's end of an instrumentation: it receives the result that finish reports. */
    @Implements(Instrumentation.class)
    public static class HostInstrumentation extends ShadowInstrumentation {
        /**
         * Static, since Robolectric creates the shadow instance; the preview test resets it to
         * null and then polls it.
         */
        static Bundle results;
        /**
         * Keeps the results bundle, so the preview test can read PASS or the error.
         */
        @Implementation protected void finish(int resultCode, Bundle results) { HostInstrumentation.results = results; }
    }

    /** Runs a job as the system does: creates the service and hands it its parameters. */
    private static boolean run(Class<? extends android.app.job.JobService> job, HostJob work, int jobId) throws Exception {
        android.app.job.JobService service = Robolectric.setupService(job);
        // StandIn.settle is called before the finished flag is read so the work the job started
        // can complete first; the return value is whether the job reported itself finished.
        service.onStartJob(HostJob.params(work, jobId));
        StandIn.settle();
        return shadowOf(service).getIsJobFinished();
    }

    private boolean pending(int jobId) {
        for (android.app.job.JobInfo job : standIn.app.getSystemService(JobScheduler.class).getAllPendingJobs()) if (job.getId() == jobId) return true;
        return false;
    }

    private int placedWidget() {
        int id = host.createWidget(GaugeWidget.class, R.layout.widget);
        // render runs after createWidget so the host holds views for the new widget.
        GaugeWidget.render(standIn.app);
        return id;
    }

    /** A new account's gauge from the given preset on a placed widget; returns its "plus" tap. */
    private PendingIntent plusOnWidget(String email, int preset) throws Exception {
        standIn = new StandIn();
        standIn.signUp(email);
        JSONObject gauge = standIn.create(preset, 1);
        SyncJob.sync(standIn.app);
        widget = placedWidget();
        // The "plus" tap is built for this widget and this gauge's id.
        return GaugeWidget.action(standIn.app, widget, "plus", gauge.getString("id"), 0);
    }

    @Test public void quickControlRaisesTheDialThroughItsJob() throws Exception {
        PendingIntent plus = plusOnWidget("fay@example.com", 0);
        // Once the tap is sent and the looper idled, job 2030 must be pending; the test then runs
        // that job itself with the tap's saved intent.
        plus.send();
        ShadowLooper.idleMainLooper();
        assertTrue(pending(2030));
        assertTrue(run(WidgetActionJob.class, new HostJob().with(shadowOf(plus).getSavedIntent()), 2030));
        JSONObject device = new JSONObject(new Vault(standIn.app).get("device", ""));
        // The cached device in the vault shows dial 0's effective value at 10 after one plus, and
        // the widget has no status entry left.
        assertEquals(10, device.getJSONObject("effective").getJSONArray("values").getInt(0));
        assertFalse(GaugeWidget.prefs(standIn.app).contains("status" + widget));
    }

    @Test public void quickControlRefusesAReadOnlyDialWithItsMessage() throws Exception {
        PendingIntent plus = plusOnWidget("gil@example.com", 3);
        run(WidgetActionJob.class, new HostJob().with(shadowOf(plus).getSavedIntent()), 2030);
        // For a gauge from preset 3 the job's refusal is written into the widget's status line;
        // whether the job finished is not checked here.
        TextView status = host.getViewFor(widget).findViewById(R.id.widget_status);
        assertEquals("This dial is read-only here", status.getText().toString());
    }

    @Test public void syncJobTurnsAPartnersChangeIntoANotification() throws Exception {
        standIn = new StandIn();
        Vault vault = standIn.signUp("hal@example.com");
        JSONObject gauge = standIn.create(0, 2);
        String code = new Api(standIn.app).call("/digital/" + gauge.getString("id") + "/invitations", "POST", new JSONObject()).getString("code");
        // Both accounts share one vault, so each access token is saved before switching; putting a
        // token back into "access" changes which account the following Api calls act as.
        String ownerAccess = vault.get("access", "");
        standIn.signUp("ida@example.com");
        new Api(standIn.app).call("/invitations/accept", "POST", new JSONObject().put("code", code));
        // The partner turns on alerts for the shared gauge.
        new Api(standIn.app).call("/alerts", "PUT", new JSONObject().put("deviceId", gauge.getString("id")).put("enabled", true));
        String partnerAccess = vault.get("access", "");
        vault.put("access", ownerAccess);
        JSONObject owned = new Api(standIn.app).call("/devices", "GET", null).getJSONArray("devices").getJSONObject(0);
        // The owner moves dial 0 to 90 under the revision just read from /devices, giving the
        // partner a change to be told of.
        new Api(standIn.app).call("/devices/" + gauge.getString("id") + "/dial", "PUT", new JSONObject().put("dial", 0).put("value", 90).put("revision", owned.getInt("revision")));
        vault.put("access", partnerAccess);
        // Posting notifications needs this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // schedule with false leaves job 2026 pending, while the sync itself is run here under id
        // 2027 and must report finished.
        SyncJob.schedule(standIn.app, false);
        assertTrue(pending(2026));
        assertTrue(run(SyncJob.class, new HostJob(), 2027));
        NotificationManager notifications = standIn.app.getSystemService(NotificationManager.class);
        // Exactly one notification is posted, and its tag, the event, is recorded in notifiedIds.
        assertEquals(1, notifications.getActiveNotifications().length);
        String event = notifications.getActiveNotifications()[0].getTag();
        assertTrue(vault.get("notifiedIds", "").contains(event));
        // A notification with another tag that the later sync must leave in place.
        notifications.notify("local-test", 1, new android.app.Notification.Builder(standIn.app, "gauge_updates").setSmallIcon(R.drawable.ic_notification).build());
        // With the server's event lifetime at zero and a few milliseconds gone, the next sync
        // removes the event from notifiedIds and cancels its notification, leaving local-test as
        // the only one.
        standIn.server.eventTtlMs = 0;
        Thread.sleep(5);
        SyncJob.sync(standIn.app);
        assertFalse(vault.get("notifiedIds", "").contains(event));
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("local-test", notifications.getActiveNotifications()[0].getTag());
    }

    @Test public void failedSyncIsShownOnTheWidget() throws Exception {
        standIn = new StandIn();
        standIn.signUp("jo@example.com");
        standIn.create(0, 1);
        SyncJob.sync(standIn.app);
        int id = placedWidget();
        standIn.server.stop();
        // With the server stopped, sync must throw IOException; returning normally fails the test.
        try { SyncJob.sync(standIn.app); fail(); } catch (java.io.IOException expected) { }
        StandIn.settle();
        // The failure is kept as "syncFailed" in the vault, and the widget's status line offers a
        // reconnect.
        assertEquals("true", new Vault(standIn.app).get("syncFailed", ""));
        TextView status = host.getViewFor(id).findViewById(R.id.widget_status);
        assertEquals("Couldn’t refresh · tap to reconnect", status.getText().toString());
    }

    @Test public void romanceSignalSetsTheExpiryAlarmThatRedraws() throws Exception {
        standIn = new StandIn();
        standIn.signUp("kim@example.com");
        JSONObject gauge = standIn.create(0, 1);
        // Dial 0 becomes a 30-minute romance dial, then is set to 80 under the revision returned
        // by that first PUT.
        gauge = new Api(standIn.app).call("/digital/" + gauge.getString("id") + "/dials/0", "PUT", new JSONObject()
                .put("revision", gauge.getInt("revision")).put("label", "Us").put("mode", "romance").put("durationMinutes", 30));
        new Api(standIn.app).call("/devices/" + gauge.getString("id") + "/dial", "PUT", new JSONObject().put("dial", 0).put("value", 80).put("revision", gauge.getInt("revision")));
        SyncJob.sync(standIn.app);
        placedWidget();
        AlarmManager alarms = standIn.app.getSystemService(AlarmManager.class);
        // Drawing the widget sets an alarm carrying GaugeWidget.EXPIRE for a time still ahead.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(GaugeWidget.EXPIRE, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm is cancelled and then fired by hand; a new one being found afterwards shows
        // that handling EXPIRE sets the alarm again.
        alarms.cancel(alarm.operation);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test public void pushTokenAndEventMessagesScheduleASync() throws Exception {
        standIn = new StandIn();
        standIn.signUp("lu@example.com");
        // The host creates the service with its context; Play services, which would start it, is not here.
        PushService push = new PushService();
        // attachBaseContext is protected on ContextWrapper, so it is reached by reflection to give
        // the service the app as its context.
        Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", android.content.Context.class);
        attach.setAccessible(true);
        attach.invoke(push, standIn.app);
        JobScheduler jobs = standIn.app.getSystemService(JobScheduler.class);
        // A new token queues sync job 2027; running the sync then records the token as
        // "registeredPush".
        push.onNewToken("device-token-1");
        assertTrue(pending(2027));
        SyncJob.sync(standIn.app);
        assertEquals("device-token-1", new Vault(standIn.app).get("registeredPush", ""));
        // With the queue cleared, a message without an eventId queues nothing, while one carrying
        // an eventId queues the sync again.
        jobs.cancelAll();
        Bundle other = new Bundle(); other.putString("note", "hello");
        push.onMessageReceived(new RemoteMessage(other));
        assertFalse(pending(2027));
        Bundle event = new Bundle(); event.putString("eventId", "ev-1");
        push.onMessageReceived(new RemoteMessage(event));
        assertTrue(pending(2027));
    }

    @Test public void widgetPreviewInstrumentationWritesItsPicturesAndPasses() throws Exception {
        WidgetPreviewTest instrumentation = new WidgetPreviewTest();
        // Instrumentation.init is hidden, so it is reached by reflection and given the app as both
        // contexts, the test's own component and null for the watcher and UI automation
        // connection.
        Method init = Instrumentation.class.getDeclaredMethod("init", Class.forName("android.app.ActivityThread"),
                android.content.Context.class, android.content.Context.class, ComponentName.class,
                Class.forName("android.app.IInstrumentationWatcher"), Class.forName("android.app.IUiAutomationConnection"));
        init.setAccessible(true);
        android.content.Context app = RuntimeEnvironment.getApplication();
        init.invoke(instrumentation, RuntimeEnvironment.getActivityThread(), app, app, new ComponentName(app, WidgetPreviewTest.class), null, null);
        HostInstrumentation.results = null;
        instrumentation.onCreate(new Bundle());
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, idling the main looper each
        // round until finish hands HostInstrumentation a bundle.
        for (int i = 0; i < 600 && HostInstrumentation.results == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        // The result must start with PASS; without a "result" entry the error entry is read
        // instead, so a failing run's message reaches the assertion.
        assertTrue(HostInstrumentation.results.getString("result", "" + HostInstrumentation.results.getString("error")).startsWith("PASS"));
        // Both preview pictures must exist in the files directory and be non-empty.
        assertTrue(new File(app.getFilesDir(), "widget-layouts.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "widget-options.png").length() > 0);
    }
}
