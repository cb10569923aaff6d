/*
 * Carries out widget control actions in the background as JobScheduler work items. enqueue wraps
 * an Intent in a work item for job 2030 with a zero override deadline. onStartJob drains the queue
 * on SyncJob.EXEC: for each item, while holding Api.LOCK, it marks the widget as updating, changes
 * one dial via the API unless op is refresh, then syncs and clears the status, or on failure
 * stores a status message instead. Once the queue is empty, jobFinished runs after rendering
 * completes.
 */
package us.rennoza.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies widget control actions in a background job. */
public class WidgetActionJob extends JobService {
  /**
   * Reusing one job id means new work joins the queue of an already pending or running job instead
   * of creating a separate job.
   */
  static void enqueue(Context c, Intent action) {
    c.getSystemService(JobScheduler.class).enqueue(
      new JobInfo.Builder(2030, new ComponentName(c, WidgetActionJob.class)).setOverrideDeadline(0).build(),
      new JobWorkItem(action));
  }

  @Override public boolean onStartJob(JobParameters params) {
    SyncJob.EXEC.execute(() -> {
      JobWorkItem work;
      // dequeueWork returns null once no work is left, which ends the loop.
      while ((work = params.dequeueWork()) != null) {
        // A missing widget extra gives id -1, so its status is stored under "status-1".
        Intent action = work.getIntent(); int id = action.getIntExtra("widget", -1);
        try { synchronized (Api.LOCK) {
          String token = new Vault(this).get("access", ""); if (token.isEmpty()) throw new Exception("Open the app to sign in");
          GaugeWidget.prefs(this).edit().putString("status" + id, GaugeWidget.UPDATING).apply(); GaugeWidget.renderSoon(this);
          String op = action.getStringExtra("op");
          // refresh skips the dial change and only syncs.
          if (!"refresh".equals(op)) {
            JSONObject state = new Api(this).call("/devices", "GET", null); JSONArray devices = state.getJSONArray("devices");
            // Linear scan in which a later match overwrites an earlier one; a missing device extra
            // never matches, so the item fails with "Device no longer available".
            JSONObject device = null; for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).optString("id").equals(action.getStringExtra("device"))) device = devices.getJSONObject(i);
            if (device == null) throw new Exception("Device no longer available");
            int dial = action.getIntExtra("dial", -1); if (dial < 0 || dial > 1) throw new Exception("Choose your dial");
            JSONObject settings = device.getJSONObject("settings"); if (settings.optBoolean("privacy")) throw new Exception("Privacy mode is on");
            // An empty mode counts as editable, like mood and manual.
            String mode = settings.getJSONArray("dials").getJSONObject(dial).optString("mode"); if (!mode.isEmpty() && !mode.equals("mood") && !mode.equals("manual")) throw new Exception("This dial is read-only here");
            int current = (int) Math.round(device.getJSONObject("effective").getJSONArray("values").getDouble(dial));
            int next;
            // "set:N" parses N directly; a non-number throws NumberFormatException, which is
            // reported with the generic message. Example: current 95 with plus gives 105.
            if (op.startsWith("set:")) next = Integer.parseInt(op.substring(4)); else switch (op) {
              case "low": next = 0; break; case "mid": next = 50; break; case "high": next = 100; break;
              case "minus": next = current - 10; break; case "plus": next = current + 10; break;
              default: throw new Exception("Unknown control");
            }
            // The value is clamped to 0..100, so 105 is sent as 100; the device revision goes with
            // it, and a 409 reply is reported as a conflict below.
            new Api(this).call("/devices/" + device.getString("id") + "/dial", "PUT", new JSONObject().put("dial", dial).put("value", Math.max(0, Math.min(100, next))).put("revision", device.getInt("revision")));
          }
          SyncJob.sync(this);
          GaugeWidget.prefs(this).edit().remove("status" + id).apply();
        }} catch (Exception e) {
          // A 409 ApiError says the dial changed elsewhere, a plain Exception shows its own
          // message, and any other error shows a generic hint. The finally block then re-renders
          // and completes the item whether or not it failed.
          GaugeWidget.prefs(this).edit().putString("status" + id, e instanceof Api.ApiError && ((Api.ApiError) e).status == 409 ? "Changed elsewhere \u00b7 try again" : e.getClass() == Exception.class ? e.getMessage() : "Couldn\u2019t update \u00b7 tap to open").apply();
        } finally { GaugeWidget.renderSoon(this); params.completeWork(work); }
      }
      // Runs only after every item has been completed.
      GaugeWidget.afterRendering(() -> jobFinished(params, false));
    });
    // Returning true keeps the job alive while the executor works.
    return true;
  }
  /**
   * Returning false asks JobScheduler not to reschedule when the job is stopped.
   */
  @Override public boolean onStopJob(JobParameters params) { return false; }
}
