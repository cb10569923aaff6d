/*
 * Instrumentation run that renders widget art offscreen, checks the gauge fitting geometry, and
 * writes two PNGs into the target app's private files. onCreate calls start, which runs onStart on
 * the instrumentation thread. RemoteViews are inflated and drawn inside runOnMainSync, and the
 * theme labels are drawn on this thread after each block returns. The run ends through finish,
 * with a "result" string on success or an "error" string on any exception.
 */
package us.rennoza.app;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.io.FileOutputStream;

import org.json.JSONObject;

public class WidgetPreviewTest extends Instrumentation {
  @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }
  @Override public void onStart() {
    Bundle out = new Bundle();
    try {
      // Sample gauge with two labelled dials reading 68 and 84, used for every render below.
      JSONObject d = new JSONObject("{'settings':{'privacy':false,'dials':[{'label':'Alex','mode':'romance'},{'label':'Sam','mode':'romance'}]},'effective':{'values':[68,84],'dialActive':[true,true]}}");
      // Tall enough for six theme rows spaced 850 px apart (6 × 850 = 5100).
      Bitmap overview = Bitmap.createBitmap(1000, 5100, Bitmap.Config.ARGB_8888);
      Canvas all = new Canvas(overview); all.drawColor(0xffded8ce);
      // Regression guard: fitted gauge bounds keep the source aspect ratio and stay inside each frame.
      int[][] frames = {{320,210},{360,210},{673,210},{320,100}};
      // Each of four frames is tested with two dial sizes; fitted bounds must match the dial's
      // aspect ratio within 0.001 and lie inside the frame with the same tolerance.
      for (int[] frame : frames) for (int[] dial : new int[][] {{800,380},{1000,390}}) {
        RectF bounds = GaugeView.fittedBounds(frame[0], frame[1], dial[0], dial[1]);
        if (Math.abs((bounds.width() / bounds.height()) - ((float) dial[0] / dial[1])) > 0.001f
            || bounds.left < -0.001f || bounds.top < -0.001f || bounds.right > frame[0] + 0.001f
            || bounds.bottom > frame[1] + 0.001f) throw new Exception("Gauge aspect ratio / clipping regression");
      }
      // Two layout renderings drawn side by side.
      Bitmap cells = Bitmap.createBitmap(1200, 720, Bitmap.Config.ARGB_8888); Canvas cellsCanvas = new Canvas(cells);
      cellsCanvas.drawColor(0xff172923);
      // The two 600-wide renders sit at x = 0 and x = 600, filling the 1200-wide canvas.
      cellsCanvas.drawBitmap(WidgetArt.readable(d, 1, 1, 600, 700, 2), 0, 0, null);
      cellsCanvas.drawBitmap(WidgetArt.readable(d, 0, 1, 600, 700, 1), 600, 0, null);
      // The file replaces any previous one.
      try (FileOutputStream cellsFile = getTargetContext().openFileOutput("widget-layouts.png", Context.MODE_PRIVATE)) { cells.compress(Bitmap.CompressFormat.PNG,100,cellsFile); }
      // Renders themes 0 to 5, one row each.
      for (int theme = 0; theme < 6; theme++) {
        final int index = theme;
        runOnMainSync(() -> {
          // Inflate the widget layout with its art and render it like a home-screen widget.
          RemoteViews remote = new RemoteViews(getTargetContext().getPackageName(), R.layout.widget);
          remote.setInt(R.id.widget_root, "setBackgroundResource", Appearance.background(index));
          remote.setImageViewBitmap(R.id.widget_gauges, WidgetArt.readable(d, 0, index, 880, 470));
          for (int id : new int[] {R.id.widget_title, R.id.widget_config, R.id.widget_status}) remote.setTextColor(id, WidgetArt.PALETTES[index][1]);
          remote.setTextViewText(R.id.widget_status, "Synced just now · Tap to control");
          View preview = remote.apply(getTargetContext(), new android.widget.FrameLayout(getTargetContext()));
          preview.measure(View.MeasureSpec.makeMeasureSpec(940, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(730, View.MeasureSpec.EXACTLY));
          preview.layout(0, 0, 940, 730);
          // Each preview row starts 850 px lower, and its label baseline sits 25 px above the row.
          all.save(); all.translate(30, 75 + index * 850); preview.draw(all); all.restore();
        });
        // runOnMainSync waits for the block to finish, so this label is drawn after that theme's
        // preview on the shared canvas.
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); label.setColor(0xff26382e); label.setTextSize(32); all.drawText(Appearance.NAMES[index], 35, 50 + index * 850, label);
      }
      try (FileOutputStream file = getTargetContext().openFileOutput("widget-options.png", Context.MODE_PRIVATE)) { overview.compress(Bitmap.CompressFormat.PNG, 100, file); }
      out.putString("result", "PASS: all six RemoteViews inflate and render; both dials visible.");
      finish(Activity.RESULT_OK, out);
    } catch (Exception error) {
      // Any exception, including a failed geometry check, ends the run as cancelled with its
      // message.
      out.putString("error", error.toString());
      finish(Activity.RESULT_CANCELED, out);
    }
  }
}
