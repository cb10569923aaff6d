/*
 * Draws a non-interactive illustration of two tilted gauge dials over a dotted radial backdrop,
 * laid out in a fixed 400 by 270 design space that is scaled to fit the view and centred in it. A
 * single reveal fraction, animated from 0 to 1 after attach, swings each needle, sweeps each lit
 * arc and brightens one arm of a small crosshair. When motion is reduced or animators are
 * disabled, reveal stays at 1 and the final pose is drawn at once. onDraw lays out the scene and
 * calls dial once per gauge; both reuse one Paint, so each step sets the shader, style and color
 * it needs.
 */
package us.rennoza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class WelcomeArt extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Starts at 1 so the finished pose is drawn whenever no animation runs.
   */
  private float reveal = 1f;
  private ValueAnimator animation;

  WelcomeArt(Context context) {
    super(context);
    // Screen readers skip this view, including the MOMENTS and SIGNALS labels drawn on the canvas.
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Returning here leaves reveal at 1.
    if (Appearance.reducedMotion(getContext()) || !ValueAnimator.areAnimatorsEnabled()) return;
    // reveal drops to 0 before start so the first frame matches the animator's starting value; the
    // sweep lasts 2100 ms.
    reveal = 0f; animation = ValueAnimator.ofFloat(0f, 1f); animation.setDuration(2100);
    animation.setInterpolator(new DecelerateInterpolator(1.7f));
    // Each frame stores the new fraction and invalidates, which triggers onDraw with the updated
    // reveal.
    animation.addUpdateListener(a -> { reveal = (float) a.getAnimatedValue(); invalidate(); });
    animation.start();
  }
  /**
   * Cancelling stops the listener from invalidating a detached view; the next attach builds a
   * fresh animator.
   */
  @Override
  protected void onDetachedFromWindow() { if (animation != null) animation.cancel(); super.onDetachedFromWindow(); }

  /**
   * Clears any shader and switches back to FILL after drawing, so callers can rely on fill style
   * afterwards; color and stroke width stay changed.
   */
  private void line(Canvas c, float x1, float y1, float x2, float y2, int color, float width) {
    paint.setShader(null); paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width);
    c.drawLine(x1, y1, x2, y2, paint); paint.setStyle(Paint.Style.FILL);
  }
  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float scale = Math.min(getWidth() / 400f, getHeight() / 270f);
    canvas.save();
    canvas.translate((getWidth() - 400f * scale) / 2f, (getHeight() - 270f * scale) / 2f);
    canvas.scale(scale, scale);
    Shader water = new RadialGradient(245, 130, 195, new int[] {0x284CBCB3,0x00070C17},null,Shader.TileMode.CLAMP);
    paint.setShader(water); canvas.drawRect(0,0,400,270,paint); paint.setShader(null);
    // Dot positions come from modular steps, e.g. i = 1 gives (110, 90) and i = 3 gives (304,
    // 232); every fourth dot is larger and brighter. The trailing calls switch to a thin stroke
    // for the ovals.
    for (int i=0;i<28;i++) { float x=(13+i*97)%397, y=(19+i*71)%265; paint.setColor(i%4==0?0x887EC6BF:0x36547186); canvas.drawCircle(x,y,i%4==0?1.3f:.65f,paint);}    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.7f);
    paint.setColor(0x24486E88); canvas.drawOval(11,30,390,241,paint);
    canvas.drawOval(30,8,368,263,paint);
    paint.setStyle(Paint.Style.FILL); line(canvas,12,179,380,74,0x193E7D86,.8f);
    // Needle angles track reveal: MOMENTS moves from 110 to 54 degrees, and SIGNALS below from
    // -108 to 29.
    canvas.save(); canvas.translate(246,108); canvas.rotate(12); dial(canvas,77,0xFF59D8C5,110-56*reveal,"MOMENTS"); canvas.restore();
    canvas.save(); canvas.translate(133,163); canvas.rotate(-9); dial(canvas,96,0xFFE9B779,-108+137*reveal,"SIGNALS"); canvas.restore();
    // The vertical arm's alpha rises from 84 (130 × 0.65, truncated) to 130 as reveal goes from 0
    // to 1; the horizontal arm keeps a fixed alpha.
    int glow=(int)(130*(.65f+.35f*reveal)); line(canvas,329,188,329,208,Color.argb(glow,0xB7,0xDE,0xE8),1); line(canvas,319,198,339,198,0x99B7DEE8,1);
    // This restore undoes the translate and scale set up before the backdrop.
    paint.setColor(0xFFDCF8F1); canvas.drawCircle(329,198,1.6f,paint); canvas.restore();
  }
  /**
   * Draws a dial of radius r centred on the current canvas origin. angle is in degrees and rotates
   * the needle, which points straight up at 0. The tick ring and lit arc start at canvas angle 140
   * and span 260 degrees.
   */
  private void dial(Canvas c, float r, int light, float angle, String label) {
    Shader shadow=new RadialGradient(0,r*.15f,r*1.18f,new int[]{0x66000000,0},new float[]{.76f,1f},Shader.TileMode.CLAMP);
    paint.setShader(shadow); c.drawCircle(0,9,r*1.18f,paint);
    Shader body=new LinearGradient(-r,-r,r,r,new int[] {0xFF80A1AE,0xFF10222F,0xFF4C616B,0xFF0A141F},new float[]{0,.37f,.69f,1},Shader.TileMode.CLAMP);
    paint.setShader(body); c.drawCircle(0,0,r,paint);
    // The rim highlight keeps light's RGB but forces alpha to 0x40.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f); paint.setColor(0x40000000|(light&0xFFFFFF)); c.drawArc(-r+1.5f,-r+1.5f,r-1.5f,r-1.5f,215,60,false,paint);
    paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(-r,-r,r,r,new int[]{0xFF0B1724,0xFF1B3140,0xFF090F1C},null,Shader.TileMode.CLAMP)); c.drawCircle(0,0,r-3,paint); paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE); paint.setColor(0x70557584); paint.setStrokeWidth(.7f); c.drawCircle(0,0,r-8,paint);
    paint.setStrokeWidth(2.2f); paint.setColor(0x24FFFFFF); c.drawArc(-r+6,-r+6,r-6,r-6,205,52,false,paint); paint.setStyle(Paint.Style.FILL);
    // 61 ticks about 4.33 degrees apart run from 140 to 400 degrees; the 13 with i divisible by 5
    // are longer (10 vs 4), brighter and thicker.
    for(int i=0;i<=60;i++){ double rad=Math.toRadians(140+i*260/60f); float inner=r*.81f-(i%5==0?10:4);float outer=r*.81f;
      line(c,(float)Math.cos(rad)*inner,(float)Math.sin(rad)*inner,(float)Math.cos(rad)*outer,(float)Math.sin(rad)*outer,i%5==0?0xFFAAC2CA:0xFF445967,i%5==0?1.4f:.8f);
    }
    // setAlpha after setColor replaces light's alpha with 185; it is reset to 255 so later fills
    // are opaque.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(light); paint.setAlpha(185); c.drawArc(-r*.68f,-r*.68f,r*.68f,r*.68f,140,260*reveal,false,paint); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFB6CBD2); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); paint.setTextSize(r*.075f); c.drawText(label,0,r*.37f,paint);
    // A translucent copy of the needle, offset by (1.5, 2.5), is drawn first so it sits beneath
    // the real needle as a shadow.
    c.save(); c.translate(1.5f,2.5f); c.rotate(angle); Path sp=new Path(); sp.moveTo(-2.5f,12); sp.lineTo(-1.2f,-r*.63f); sp.lineTo(0,-r*.75f); sp.lineTo(1.4f,-r*.63f); sp.lineTo(3,12); sp.close(); paint.setColor(0x45000000); c.drawPath(sp,paint); c.restore();
    // This save is restored only after the tail is drawn, so needle, tip and tail share one
    // rotation.
    c.save(); c.rotate(angle); Path n=new Path(); n.moveTo(-2.5f,12); n.lineTo(-1.2f,-r*.63f); n.lineTo(0,-r*.75f); n.lineTo(1.4f,-r*.63f); n.lineTo(3,12); n.close(); paint.setColor(light); c.drawPath(n,paint);
    Path top=new Path(); top.moveTo(-1.2f,-r*.63f); top.lineTo(0,-r*.75f); top.lineTo(1.4f,-r*.63f); top.close(); paint.setColor(Appearance.mix(light,0xFFFFFFFF,.35f)); c.drawPath(top,paint);
    Path tail=new Path(); tail.moveTo(-2.5f,7); tail.lineTo(2.5f,7); tail.lineTo(1.5f,13); tail.lineTo(-1.5f,13); tail.close(); paint.setColor(Appearance.mix(light,0xFF0B1724,.55f)); c.drawPath(tail,paint); c.restore();
    // The hub is drawn unrotated, on top of the needle base.
    paint.setShader(new LinearGradient(-7,-7,7,7,new int[]{Appearance.mix(light,0xFFFFFFFF,.3f),light,Appearance.mix(light,0xFF0B1724,.6f)},new float[]{0,.5f,1},Shader.TileMode.CLAMP)); c.drawCircle(0,0,7.5f,paint); paint.setShader(null); paint.setColor(0xFF0B1724); c.drawCircle(0,0,3.4f,paint); paint.setColor(0x99FFFFFF); c.drawCircle(-1.1f,-1.1f,1f,paint);
  }
}
