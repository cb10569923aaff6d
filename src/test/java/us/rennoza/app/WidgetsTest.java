package us.rennoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets and their configuration screen, placed through the host's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private StandIn standIn;
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

    @After public void stop() { if (standIn != null) standIn.server.stop(); }

    /** Places a widget as a launcher does: bound to its provider's info, then updated. */
    private int place(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        int id = host.createWidget(provider, provider == StackWidget.class ? R.layout.widget_stack : R.layout.widget);
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(RuntimeEnvironment.getApplication(), provider);
        host.putWidgetInfo(id, info);
        GaugeWidget.render(RuntimeEnvironment.getApplication());
        return id;
    }

    /** Starts the configuration screen as the host does for widget id. */
    private static Activity configure(int id) {
        return Robolectric.buildActivity(WidgetConfig.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private JSONObject syncedGauge() throws Exception {
        standIn = new StandIn();
        standIn.signUp("eve@example.com");
        JSONObject gauge = standIn.create(0, 2);
        new Api(standIn.app).call("/devices/" + gauge.getString("id") + "/dial", "PUT",
                new JSONObject().put("dial", 0).put("value", 75).put("revision", gauge.getInt("revision")));
        SyncJob.sync(standIn.app);
        return gauge;
    }

    @Test public void signedOutWidgetAsksToSignIn() throws Exception {
        int id = place(GaugeWidget.class);
        TextView status = host.getViewFor(id).findViewById(R.id.widget_status);
        assertEquals("Tap to sign in", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test public void timerDialsReadThroughTimerReadout() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject countdown = new JSONObject().put("settings", new JSONObject().put("dials", new org.json.JSONArray()
                .put(new JSONObject().put("mode", "countdown").put("targetAt", java.time.Instant.ofEpochMilli(now + 51 * 3_600_000L).toString()))
                .put(new JSONObject().put("mode", "ritual").put("ritual", new JSONObject().put("days", 7).put("startedAt", java.time.Instant.ofEpochMilli(now - 86_400_000L).toString())))));
        assertEquals("2d 3h remaining", GaugeLook.readout(countdown, 0, 0, true, false));
        assertEquals("Next in 6d 0h", GaugeLook.readout(countdown, 1, 0, true, false));
    }

    @Test public void everyProviderRendersTheSyncedGaugeInEveryLayout() throws Exception {
        syncedGauge();
        for (Class<?> provider : GaugeWidget.PROVIDERS) {
            @SuppressWarnings("unchecked") Class<? extends android.appwidget.AppWidgetProvider> type = (Class<? extends android.appwidget.AppWidgetProvider>) provider;
            int id = place(type);
            if (provider == StackWidget.class) {
                StackWidget.Factory cards = new StackWidget.Factory(standIn.app, id);
                cards.onCreate();
                assertTrue(cards.getCount() >= 1);
                assertNotNull(cards.getViewAt(0));
                continue;
            }
            assertNotNull(((ImageView) host.getViewFor(id).findViewById(R.id.widget_gauges)).getDrawable());
        }
        int id = AppWidgetManager.getInstance(standIn.app).getAppWidgetIds(new android.content.ComponentName(standIn.app, GaugeWidget.class))[0];
        for (int layout = 0; layout <= 9; layout++) {
            GaugeWidget.prefs(standIn.app).edit().putInt("layout" + id, layout).commit();
            GaugeWidget.render(standIn.app);
            View view = host.getViewFor(id);
            if (layout == 5) {
                assertEquals(View.VISIBLE, view.findViewById(R.id.widget_large).getVisibility());
                assertEquals("75%", ((TextView) view.findViewById(R.id.widget_large_value0)).getText().toString());
            } else assertNotNull(((ImageView) view.findViewById(R.id.widget_gauges)).getDrawable());
        }
        new GaugeWidget().onDeleted(standIn.app, new int[] {id});
        assertFalse(GaugeWidget.prefs(standIn.app).contains("layout" + id));
    }

    @Test public void trendsLayoutGetsATrailFromSync() throws Exception {
        JSONObject gauge = syncedGauge();
        place(GaugeWidget.class);
        SyncJob.sync(standIn.app);
        assertTrue(new Vault(standIn.app).get("trail:" + gauge.getString("id"), "").contains("\"dials\""));
    }

    @Test public void configSavesTheChoicesForItsWidget() throws Exception {
        syncedGauge();
        int id = place(GaugeWidget.class);
        Activity config = configure(id);
        Button save = (Button) LaunchTest.findText(config.getWindow().getDecorView(), "Save widget");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(new Vault(standIn.app).get("selected", ""), GaugeWidget.prefs(standIn.app).getString("device" + id, ""));
    }

    @Test public void reconfiguringLeavesNoViewOfTheEarlierChoice() throws Exception {
        syncedGauge();
        int id = place(GaugeWidget.class);
        GaugeWidget.prefs(standIn.app).edit().putInt("layout" + id, WidgetExtras.LARGE).commit();
        GaugeWidget.render(standIn.app);
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.widget_controls).getVisibility());
        Activity config = configure(id);
        View form = config.getWindow().getDecorView();
        java.util.ArrayList<View> layout = new java.util.ArrayList<>();
        form.findViewsWithText(layout, "Widget layout selection", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((android.widget.Spinner) layout.get(0)).setSelection(0);
        LaunchTest.find(form, android.widget.Switch.class).setChecked(false);
        LaunchTest.findText(form, "Save widget").performClick();
        View widget = host.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_gauges).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_large).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_controls).getVisibility());
    }

    @Test public void configNamesTheDialsOfAGaugeWhoseSettingsHoldNoDials() throws Exception {
        syncedGauge();
        standIn.cacheWithoutDials();
        int id = place(GaugeWidget.class);
        Activity config = configure(id);
        assertNotNull(LaunchTest.findText(config.getWindow().getDecorView(), "Dial 1"));
    }

    @Test public void configWithoutGaugesCannotSave() {
        int id = place(GaugeWidget.class);
        Activity config = configure(id);
        assertFalse(LaunchTest.findText(config.getWindow().getDecorView(), "Save widget").isEnabled());
    }
}
