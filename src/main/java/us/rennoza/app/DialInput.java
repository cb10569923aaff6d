/*
 * Turns SeekBar events into preview, interaction and save calls on the listener. During a drag,
 * each user change is previewed and one save happens on release. Changes made without touching,
 * such as from keys, are saved after 600 ms with no further change. The pending flag records that
 * a user change happened since the last commit, so a release without movement saves nothing.
 * Detaching the bar from its window cancels any queued save.
 */
package us.rennoza.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

final class DialInput implements SeekBar.OnSeekBarChangeListener, View.OnAttachStateChangeListener {
  interface Listener {
    void preview(int progress, boolean touching);

    void interaction(boolean active);

    void save(int progress);
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SeekBar control;
  private final Listener listener;
  /**
   * Kept as one instance so each removeCallbacks call matches the runnable that postDelayed
   * queued.
   */
  private final Runnable save = this::commit;
  private boolean touching;
  private boolean pending;

  DialInput(SeekBar control, Listener listener) {
    this.control = control;
    this.listener = listener;
    control.setOnSeekBarChangeListener(this);
    control.addOnAttachStateChangeListener(this);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seek) {
    handler.removeCallbacks(save);
    touching = true;
    listener.interaction(true);
  }

  @Override
  public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
    // Programmatic setProgress calls and disabled bars are ignored, so restoring a value never
    // triggers a save.
    if (!fromUser || !seek.isEnabled()) return;
    pending = true;
    listener.interaction(true);
    listener.preview(progress, touching);
    if (!touching) {
      handler.removeCallbacks(save);
      // Each new change restarts the 600 ms wait, so a burst of key presses ends in one save.
      handler.postDelayed(save, 600);
    }
  }

  @Override
  public void onStopTrackingTouch(SeekBar seek) {
    touching = false;
    commit();
  }

  private void commit() {
    handler.removeCallbacks(save);
    boolean changed = pending;
    pending = false;
    listener.interaction(false);
    // interaction(false) is sent even when nothing is saved, so the listener always sees the
    // interaction end.
    if (!changed || !control.isEnabled() || !control.isAttachedToWindow()) return;
    listener.save(control.getProgress());
  }

  /**
   * Drops any queued save and reports whether an unsaved user change was thrown away.
   */
  boolean cancel() {
    boolean changed = pending;
    handler.removeCallbacks(save);
    pending = false;
    touching = false;
    listener.interaction(false);
    return changed;
  }

  @Override public void onViewAttachedToWindow(View v) { }
  @Override public void onViewDetachedFromWindow(View v) { cancel(); }
}
