/*
 * Builds the cards of a stacked collection widget from the cached gauge list saved under
 * "response", drawing each card as a bitmap with content description and tap target. On API 31 and
 * later, frame renders every card at once and embeds them in the layout, so refreshing means
 * rebuilding the frame; on older versions frame points the list at the Cards service, whose
 * Factory rebuilds the cards through cards and card after notifyChanged asks for it. Each card
 * sets a fill-in intent that is merged into the single activity template set in frame, so cards
 * differ only in their data URI and extras.
 */
package us.rennoza.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stack widget: one card per gauge, plus a card per dial when there is a single two-dial gauge. */
public class StackWidget extends GaugeWidget {
    /**
     * One stack entry: dial is -1 for a whole-gauge card, otherwise the index of the single dial
     * the card shows; device is null only for the placeholder card.
     */
    static final class Card { final JSONObject device; final int dial;
        Card(JSONObject device, int dial) { this.device = device; this.dial = dial; } }
    public static class Cards extends RemoteViewsService {
        @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // A missing widget id falls back to -1, which card still passes to the widget options
            // and theme lookups.
            return new Factory(getApplicationContext(), intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    static final class PendingIntentFlags {
        /**
         * FLAG_MUTABLE is needed from API 31 so each card's fill-in intent can be merged into the
         * template; older versions have no such flag and are mutable by default.
         */
        static int mutable() { return (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
            | PendingIntent.FLAG_UPDATE_CURRENT; }
    }

    static final class Factory implements RemoteViewsService.RemoteViewsFactory {
        final Context context; final int id; List<Card> cards = new ArrayList<>();
        Factory(Context c, int id) { context = c; this.id = id; }
        /**
         * Both hooks re-read the stored response, so a data-changed notice picks up a new sync
         * without recreating the factory.
         */
        @Override public void onCreate() { cards = cards(context); }
        @Override public void onDataSetChanged() { cards = cards(context); }
        @Override public void onDestroy() {}
        @Override public int getCount() { return cards.size(); }
        @Override public RemoteViews getViewAt(int position) {
            return card(context, id, cards, position);
        }
        /**
         * Returning null lets the host use its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int p) { return p; }
        @Override public boolean hasStableIds() { return false; }
    }
    /**
     * With exactly one gauge the stack gets a whole-gauge card and, when dialCount is 2 (also the
     * default when absent), one card per dial; a "partner" role puts dial 1 first, giving dials
     * -1, 1, 0. Otherwise up to six gauges each get one whole-gauge card. A parse failure keeps
     * the cards added so far, and an empty result becomes one null-device placeholder, so the list
     * is never empty.
     */
    static List<Card> cards(Context c) {
        List<Card> out = new ArrayList<>();
        try {
            String r = new Vault(c).get("response", "");
            JSONArray d = r.isEmpty() ? null : new JSONObject(r).optJSONArray("devices");
            if (d != null && d.length() == 1) {
                JSONObject only = d.getJSONObject(0);
                int start = "partner".equals(only.optString("role")) ? 1 : 0;
                out.add(new Card(only, -1));
                if (only.optInt("dialCount", 2) == 2) {
                    out.add(new Card(only, start));
                    out.add(new Card(only, 1 - start));
                }
            } else if (d != null) for (int i = 0; i < Math.min(6, d.length()); i++)
                out.add(new Card(d.getJSONObject(i), -1));
        } catch (Exception ignored) {}
        if (out.isEmpty()) out.add(new Card(null, -1));
        return out;
    }
    /**
     * An out-of-range position yields a blank row. A whole-gauge card resolves dial -1 to 1 for a
     * "partner" gauge and 0 otherwise.
     */
    static RemoteViews card(Context c, int id, List<Card> cards, int p) {
        RemoteViews row = new RemoteViews(c.getPackageName(), R.layout.widget_stack_item);
        if (p < 0 || p >= cards.size()) return row;
        Card card = cards.get(p);
        JSONObject device = card.device;
        int dial = card.dial >= 0 ? card.dial
            : (device != null && "partner".equals(device.optString("role")) ? 1 : 0);
        int theme = theme(c, id, device);
        Bundle options = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        // Widget size comes from the min width and max height options, defaulting to 220, floored
        // at 120 and less 24 for padding: a reported 100 gives 96, 300 gives 276; the bitmap is
        // then drawn at twice that.
        int width = Math.max(120, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 220)) - 24;
        int height = Math.max(120, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 220)) - 24;
        Bitmap art = device == null
            ? placeholder(theme, width * 2, height * 2)
            : WidgetArt.edgeToEdge(device, dial, theme, width * 2, height * 2,
                card.dial >= 0 ? 2 : 0, card.dial >= 0 ? "round" : null, -1, theme);
        row.setImageViewBitmap(R.id.widget_stack_image, art);
        row.setInt(R.id.widget_stack_card, "setBackgroundResource",
            Appearance.background(theme));
        if (device == null) {
            row.setContentDescription(R.id.widget_stack_image, "No gauges yet. Open "
                + "Gauge & Gear to sign in and choose your gauges.");
            row.setOnClickFillInIntent(R.id.widget_stack_card,
                new Intent().setData(Uri.parse("rennoza://controls/stack/none")));
        } else {
            row.setContentDescription(R.id.widget_stack_image, (p + 1) + " of "
                + cards.size() + ". " + device.optString("name", "Gauge") + ". "
                + description(device, dial, card.dial >= 0 ? 2 : 0)
                + " Tap to open this gauge.");
            row.setOnClickFillInIntent(R.id.widget_stack_card,
                new Intent().putExtra("deviceId", device.optString("id"))
                    .setData(Uri.parse("rennoza://controls/stack/"
                        + device.optString("id") + "/" + p)));
        }
        return row;
    }

    /**
     * Sizes are clamped to 1..1000 by 1..1200 so a zero or huge option cannot break createBitmap.
     * The dial sits at 36% of the height with a radius of 38% of the smaller side; the title is at
     * 66%, and the smaller subtitle, at 82% of the title size, sits 1.4 title sizes lower.
     */
    static Bitmap placeholder(int themeId, int width, int height) {
        width = Math.max(1, Math.min(1000, width));
        height = Math.max(1, Math.min(1200, height));
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        int[] p = WidgetArt.PALETTES[GaugeLook.clampTheme(themeId)];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float scale = Math.min(width, height);
        WidgetArt.miniDial(canvas, paint, width / 2f, height * .36f, scale * .38f, 0f, false, themeId);
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(p[1]);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(scale * .075f);
        canvas.drawText("Open Gauge & Gear", width / 2f, height * .66f, paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(scale * .075f * .82f);
        paint.setColor(Appearance.mix(p[0], p[1], .80f));
        canvas.drawText("to see your gauges here", width / 2f, height * .66f + 1.4f * (scale * .075f), paint);
        return b;
    }

    static RemoteViews frame(Context c, int id) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_stack);
        if (Build.VERSION.SDK_INT >= 31) {
            List<Card> items = cards(c);
            RemoteViews.RemoteCollectionItems.Builder b = new RemoteViews.RemoteCollectionItems.Builder();
            for (int i = 0; i < items.size(); i++) b.addItem(i, card(c, id, items, i));
            v.setRemoteAdapter(R.id.widget_stack, b.setViewTypeCount(1).setHasStableIds(false).build());
        } else v.setRemoteAdapter(R.id.widget_stack,
            new Intent(c, Cards.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setData(Uri.parse("rennoza://stack/" + id)));
        v.setEmptyView(R.id.widget_stack, R.id.widget_stack_empty);
        int theme = Appearance.selected(c);
        v.setTextColor(R.id.widget_stack_empty, WidgetArt.PALETTES[theme][1]);
        v.setInt(R.id.widget_stack_empty, "setBackgroundResource", Appearance.background(theme));
        Intent template = new Intent(c, MainActivity.class)
            .setAction("us.rennoza.OPEN_CONTROLS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        v.setPendingIntentTemplate(R.id.widget_stack, PendingIntent.getActivity(c,
            id + 9_000, template, PendingIntentFlags.mutable()));
        return v;
    }
    /**
     * Only the service-backed path needs this; on API 31+ the items live inside the frame, which
     * must be rebuilt instead.
     */
    static void notifyChanged(AppWidgetManager manager, int id) {
        if (Build.VERSION.SDK_INT < 31)
            manager.notifyAppWidgetViewDataChanged(id, R.id.widget_stack);
    }
}
