/*
 * Runs a background sync as a scheduled job: onStartJob hands sync to a single-thread executor,
 * and the job is finished only after GaugeWidget reports that rendering is done. sync holds
 * Api.LOCK for its whole run and goes in order: fetch gauges and store them with the chosen one,
 * re-render widgets, refresh widget trend trails, refresh organization, register a changed push
 * token, then post notifications for new events and cancel those whose events are gone. State
 * passes between runs through the Vault and the widget preferences, such as the notified event ids
 * and cached trails.
 */
package us.rennoza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Refreshes the selected gauge and registered notification stream. */
public class SyncJob extends JobService {
    /**
     * One thread means job runs never overlap each other, on top of the lock taken inside sync.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    /**
     * Immediate and periodic runs use separate job ids (2027 and 2026), so scheduling one never
     * replaces the other, while re-scheduling the same kind replaces the pending one; periodic
     * runs repeat every 15 minutes.
     */
    static void schedule(Context c, boolean immediate) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        JobInfo.Builder b = new JobInfo.Builder(immediate ? 2027 : 2026,
            new ComponentName(c, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (immediate) b.setOverrideDeadline(0); else b.setPeriodic(15 * 60_000L);
        scheduler.schedule(b.build());
    }

    /**
     * Returning true tells the system the work continues on the executor; any failure in sync is
     * swallowed so jobFinished is still called, without a retry.
     */
    @Override public boolean onStartJob(JobParameters params) {
        EXEC.execute(() -> {
            try { sync(this); } catch (Exception ignored) {}
            // Finish the job only once pending widget rendering has completed.
            GaugeWidget.afterRendering(() -> jobFinished(params, false));
        });
        return true;
    }

    /**
     * Returning true asks the system to reschedule a job stopped before it finished.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    /**
     * Returns null without network calls when no access token is stored. A failed gauge fetch
     * records syncFailed, re-renders so widgets can show it, and rethrows.
     */
    static JSONObject sync(Context c) throws Exception {
        synchronized (Api.LOCK) {
        Vault vault = new Vault(c);
        if (vault.get("access", "").isEmpty()) return null;
        Api api = new Api(c);
        JSONObject response;
        try {
            response = api.call("/devices", "GET", null);
        } catch (Exception e) {
            vault.put("syncFailed", "true");
            GaugeWidget.renderSoon(c);
            throw e;
        }
        if (response.has("accountId")) vault.put("accountId", response.getString("accountId"));
        vault.put("syncFailed", "false");
        vault.put("updatedAt", Long.toString(System.currentTimeMillis()));
        JSONArray devices = response.getJSONArray("devices");
        String selected = vault.get("selected", ""); JSONObject selectedDevice = null;
        // The first gauge is the fallback and a gauge whose id equals the stored selection
        // replaces it: with gauges a, b, c and selection "b" the result is b; with selection "z"
        // it is a.
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (selectedDevice == null || device.getString("id").equals(selected)) selectedDevice = device;
        }
        String status="selected", message="";
        if (selectedDevice != null) {
            vault.put("selected", selectedDevice.getString("id"));
            vault.put("device", selectedDevice.toString()); status="updated";
            message=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date());
        } else vault.put("device", "");
        // With no gauges, status stays "selected" and message empty, so this write clears the
        // stored selection.
        vault.put(status,message); vault.put("response", response.toString());
        clearWidgetErrors(c); GaugeWidget.renderSoon(c);
        // Trail and organization failures are logged or flagged but do not stop the rest of the
        // sync.
        try { if (trails(c, api, vault, devices)) GaugeWidget.renderSoon(c); }
        catch (Exception e) { Log.w("GaugeWidget", "Could not refresh widget trends", e); }
        try {
            JSONObject organization = api.call("/organization", "GET", null);
            GaugeOrganization.sync(vault, organization.optJSONObject("items"), devices);
            vault.put("organizationSyncFailed", "false");
        } catch (Exception e) {
            vault.put("organizationSyncFailed", "true");
            Log.w("GaugeOrganization", "Could not refresh private gauge organization", e);
        }
        String token = vault.get("fcm", "");
        // The token is sent only when it differs from the last one registered, so unchanged tokens
        // cost no request.
        if (!token.isEmpty() && !token.equals(vault.get("registeredPush", ""))) {
            api.call("/push", "PUT", new JSONObject().put("token", token));
            vault.put("registeredPush", token);
        }
        Set<String> notified = new HashSet<>();
        JSONArray stored = new JSONArray(vault.get("notifiedIds", "[]"));
        for (int i = 0; i < stored.length(); i++) notified.add(stored.getString(i));
        JSONArray events = api.call("/events", "GET", null).optJSONArray("items");
        if (events != null) for (int i = 0; i < events.length(); i++) {
            String id = events.getJSONObject(i).getString("id");
            if (notified.contains(id)) continue;
            // A 404 or 410 skips an event that vanished; any other error aborts the sync before
            // notifiedIds is saved. An id is remembered only if a notification was actually
            // posted, so blocked notifications are retried next run.
            try { api.call("/events/" + id, "GET", null); if (notify(c, id)) notified.add(id); }
            catch (Api.ApiError error) { if (error.status != 404 && error.status != 410) throw error; }
        }
        Set<String> activeIds = new HashSet<>();
        if (events != null) for (int i = 0; i < events.length(); i++)
            activeIds.add(events.getJSONObject(i).getString("id"));
        // Dropping ids no longer listed keeps the stored set limited to current events.
        notified.retainAll(activeIds);
        vault.put("notifiedIds", new JSONArray(notified).toString());
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : notifications.getActiveNotifications()) {
            // Only tagged notifications are matched against event ids, and the "local-test" tag is
            // always kept.
            if (active.getTag() != null && !active.getTag().equals("local-test")
                && !activeIds.contains(active.getTag()))
                notifications.cancel(active.getTag(), active.getId());
        }
        return response;
        }
    }

    /**
     * Removes every widget preference whose key starts with "status" unless its value is
     * GaugeWidget.UPDATING, so in-progress markers survive a successful sync.
     */
    static void clearWidgetErrors(Context c) {
        SharedPreferences preferences = GaugeWidget.prefs(c); SharedPreferences.Editor edit=preferences.edit();
        for (Map.Entry<String,?> entry : preferences.getAll().entrySet())
            if (entry.getKey().startsWith("status")&&!GaugeWidget.UPDATING.equals(entry.getValue())) edit.remove(entry.getKey());
        edit.apply();
    }

    /**
     * Collects, in widget order and without duplicates, the gauges shown by widgets on the AUTO
     * layout, using the selected gauge when a widget has none of its own. At most four histories
     * are fetched per run; a cached trail is reused while its revision matches and it is under ten
     * minutes (600,000 ms) old. Returns true if any trail was stored.
     */
    static boolean trails(Context context, Api api, Vault vault, JSONArray devices) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Set<String> gaugesInUse = new LinkedHashSet<>();
        for (Class<?> provider : GaugeWidget.PROVIDERS)
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider)))
                if (GaugeWidget.prefs(context).getInt("layout" + id, GaugeWidget.defaultLayout(context, id)) == WidgetExtras.AUTO) {
                    String gauge=GaugeWidget.prefs(context).getString("device"+id,""); gaugesInUse.add(gauge.isEmpty()?vault.get("selected",""):gauge);
                }
        boolean changed=false; long now=System.currentTimeMillis(); int fetched=0;
        for (String id : gaugesInUse) {
            if (id.isEmpty()||fetched>=4) continue;
            JSONObject device=null; for (int index=0;index<devices.length();index++) if (id.equals(devices.getJSONObject(index).optString("id"))) device=devices.getJSONObject(index);
            if (device==null) continue; long revision=device.optLong("revision",-1); JSONObject cached=null;
            try { String stored=vault.get("trail:"+id,""); cached=stored.isEmpty()?null:new JSONObject(stored); } catch (Exception ignored) {}
            // The -2 default keeps an entry without "rev" from matching a gauge that lacks a
            // revision (-1).
            if (cached!=null&&cached.optLong("rev",-2)==revision&&now-cached.optLong("at")<600_000) continue;
            fetched++; JSONObject history=api.call("/devices/"+id+"/history?range=day","GET",null);
            vault.put("trail:"+id,WidgetExtras.compactTrail(history,revision,now).toString()); changed=true;
        }
        return changed;
    }

    /**
     * Checks the API 33 runtime permission, the app-wide switch, and whether the "gauge_updates"
     * channel was blocked; a channel not yet created counts as allowed.
     */
    static boolean notificationsAllowed(Context c) {
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel("gauge_updates");
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static boolean notify(Context c, String id) {
        if (!notificationsAllowed(c)) return false;
        NotificationManager manager=c.getSystemService(NotificationManager.class);
        // Creating an existing channel leaves user changes to its importance in place, so this
        // runs on every call.
        manager.createNotificationChannel(new NotificationChannel("gauge_updates", "Gauge updates", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent intent=PendingIntent.getActivity(c,0,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        try {
            // Tagging with the event id, under the fixed id 1, gives each event its own
            // notification and lets sync cancel it by tag; it also times out after five minutes. A
            // SecurityException returns false so the event is not marked notified.
            manager.notify(id,1,new Notification.Builder(c,"gauge_updates").setSmallIcon(R.drawable.ic_notification).setContentTitle("Gauge & Gear").setContentText("Your gauge has an update. Tap to view.").setContentIntent(intent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setTimeoutAfter(300_000).build());
            return true;
        } catch (SecurityException error) { return false; }
    }
}
