/*
 * Shows a full-screen animated intro: a turning gear, a tick ring and a swinging needle drawn
 * around a point 40% down the view, then a fading wordmark, a caption and a Continue pill. start
 * launches an animator that moves a 0–1 progress value t, and onDraw reads t to place each part.
 * When UiMotion.enabled is false, start skips the animation and posts the finish runnable at once.
 * Tapping, Enter or D-pad center calls finishNow, and otherwise finish runs after 1600 ms; both
 * ask the hosting MainActivity to remove the intro. stop, also run on detach, cancels the animator
 * and the pending finish.
 */
package us.rennoza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;

final class BrandLoadingView extends View {
    private final Drawable gear, north, south, wordmark;
    private final int surface, ink, accent;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), ambient = new Paint(Paint.ANTI_ALIAS_FLAG), btnBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * t starts at 1, so a draw before the animator runs shows the final pose; aw and ah hold the
     * size the ambient gradient was built for, and -1 forces the first build.
     */
    private ValueAnimator anim; private float t=1, aw=-1, ah=-1;
    /**
     * The getParent check makes a finish that fires after the view was removed do nothing.
     */
    private final Runnable finish = () -> { if (getParent()!=null && getContext() instanceof MainActivity) ((MainActivity)getContext()).removeBrandIntro(); };

    BrandLoadingView(Context c) { this(c, 0); }
    BrandLoadingView(Context c, int backgroundColor){ super(c);
        // A zero backgroundColor means none was given, so the surface falls back to the first
        // color of the selected theme's palette; ink and accent are then derived from that
        // surface.
        int theme = Appearance.selected(c); int[] pal = WidgetArt.PALETTES[theme]; surface = backgroundColor != 0 ? backgroundColor : pal[0]; ink = Brand.inkColorForSurface(surface); accent = Brand.accentColorForInk(ink);
        gear=tinted(c,R.drawable.brand_loading_gear,ink); north=tinted(c,R.drawable.brand_loading_north,accent); south=tinted(c,R.drawable.brand_loading_south,ink); wordmark=tinted(c,R.drawable.brand_wordmark_vector,ink);
        btnBg.setColor(Appearance.mix(surface, ink, .08f)); setBackgroundColor(surface); setClickable(true); setFocusable(true); setContentDescription("Loading Gauge & Gear. Continue button."); setOnClickListener(v -> finishNow()); }
    /**
     * mutate gives this view its own drawable state, so tinting here does not change other users
     * of the same resource.
     */
    private Drawable tinted(Context c,int r,int color){ Drawable d=c.getDrawable(r).mutate(); d.setTint(color); return d; }
    /**
     * Deferred to the next animation frame, and nothing happens if the view was detached by then;
     * the finish post uses the same 1600 ms as the animator duration.
     */
    void start(){ postOnAnimation(()->{ if(getParent()==null)return; if(!UiMotion.enabled(getContext())){ invalidate(); post(finish); return; } anim=ValueAnimator.ofFloat(0,1); anim.setDuration(1600); anim.setInterpolator(new PathInterpolator(.2f,.75f,.2f,1)); anim.addUpdateListener(a->{t=(Float)a.getAnimatedValue(); invalidate();}); anim.start(); postDelayed(finish,1600); }); }
    void stop(){ removeCallbacks(finish); if(anim!=null){anim.cancel(); anim=null;} }
    @Override protected void onDetachedFromWindow(){ stop(); super.onDetachedFromWindow(); }
    private void finishNow(){ if(getContext() instanceof MainActivity) ((MainActivity)getContext()).removeBrandIntro(); }
    @Override public boolean onKeyUp(int key, KeyEvent event){ if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER){ finishNow(); return true; } return super.onKeyUp(key,event); }
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){ super.onInitializeAccessibilityNodeInfo(info); info.setClassName("android.widget.Button"); info.setText("Continue"); info.setContentDescription("Continue to Gauge & Gear"); info.setClickable(true); }
    /**
     * For a 400x800 px view, cx=200, cy=320 and r=400*0.27*1.72≈185.8 px.
     */
    @Override protected void onDraw(Canvas c){ super.onDraw(c); float d=getResources().getDisplayMetrics().density, w=getWidth(), h=getHeight(), cx=w/2, cy=h*.4f, r=Math.min(w,h)*.27f*1.72f;
        // Rebuilt only when the size changes, because center and radius depend on it; each stop
        // keeps the accent RGB, replaces its alpha, and fades to fully transparent at the rim.
        if(aw!=w||ah!=h){ ambient.setShader(new RadialGradient(cx,cy,r*.95f,new int[]{(accent&0xffffff)|0x35000000,(accent&0xffffff)|0x0c000000,0},new float[]{0,.55f,1},Shader.TileMode.CLAMP)); aw=w; ah=h; }
        // The gear starts turned 70 degrees counter-clockwise at t=0 and comes back to 0 as t
        // reaches 1.
        c.drawCircle(cx,cy,r*.95f,ambient); c.save(); c.translate(cx,cy); c.rotate((1-t)*-70); draw(gear,c,r); c.restore();
        // 24 ticks at 15 degree steps; every third one (i = 0, 3, 6…) reaches 0.75r instead of
        // 0.72r, so it is longer.
        c.save(); c.translate(cx,cy); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1,d)); p.setColor(accent); p.setAlpha(150); c.drawCircle(0,0,r*.62f,p); p.setAlpha(255); p.setStrokeWidth(Math.max(1,.8f*d)); for(int i=0;i<24;i++){ c.save(); c.rotate(i*15); c.drawLine(0,-r*.69f,0,-r*(i%3==0?.75f:.72f),p); c.restore(); }
        // The north needle swings from -110 to +10 degrees over the first 60% of t, then settles
        // to 0 by t=0.92 and stays there; for example t=0.3 gives -50 and t=0.76 gives 5.
        p.setStyle(Paint.Style.FILL); draw(south,c,r); float a; if(t<.6f)a=-110+(t/.6f)*120; else a=10-Math.min((t-.6f)/.32f,1)*10; c.save(); c.rotate(a); draw(north,c,r); c.restore(); c.restore();
        // The wordmark keeps a 520:64 aspect, is at most 300 dp wide, sits just below the dial and
        // fades in between t=0.48 and t=0.86; its alpha is reset to 255 because the drawable keeps
        // it between draws.
        float markW=Math.min(w*.78f,300*d), markH=markW*64/520f, l=cx-markW/2, top=cy+r*.86f; Rect b=new Rect(Math.round(l),Math.round(top),Math.round(cx+markW/2),Math.round(top+markH)); wordmark.setBounds(b); wordmark.setAlpha(Math.round(255*Math.min(1,Math.max(0,(t-.48f)/.38f)))); wordmark.draw(c); wordmark.setAlpha(255);
        String line="Loading Gauge & Gear"; float y=b.bottom+23*d; p.setStyle(Paint.Style.FILL); p.setColor(ink); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(14*d); p.setAlpha(190); c.drawText(line,cx,y,p);
        // The pill is painted, not a child view, so the click and key handlers on this whole view
        // act as its button; the label baseline sits 5 dp below the pill center.
        float bw=132*d, bh=44*d, x=cx-bw/2, by=h-58*d; c.drawRoundRect(x,by-bh/2,cx+bw/2,by+bh/2,bh/2,bh/2,btnBg); p.setAlpha(220); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1,1.2f*d)); p.setColor(accent); c.drawRoundRect(x,by-bh/2,cx+bw/2,by+bh/2,bh/2,bh/2,p); p.setStyle(Paint.Style.FILL); p.setColor(ink); p.setAlpha(255); c.drawText("Continue",cx,by+5*d,p); }
    /**
     * Draws the drawable as a square of side s centered on the current canvas origin, so callers
     * translate and rotate first.
     */
    private void draw(Drawable d, Canvas c, float s){ int h=Math.round(s/2); d.setBounds(new Rect(-h,-h,h,h)); d.draw(c); }
}
