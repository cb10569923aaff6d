/*
 * Draws a card-shaped preview: a themed vertical gradient with a thin border, then InstrumentArt
 * laid out in a fixed 260x165 design space and scaled to fit. select stores the mode, which
 * chooses the POSITIONS entry passed to InstrumentArt, and redraws.
 */
package us.rennoza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Instrument preview shared by every dial-creation mode. */
final class CreationPreview extends View {
    private static final float[] POSITIONS = {72f, 64f, 55f, 34f, 60f};
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * atheme and ah hold the theme and height the paints were built for, and -1 forces the first
     * build.
     */
    private int mode, atheme=-1; private float ah=-1;

    CreationPreview(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); sp.setStyle(Paint.Style.STROKE); }

    void select(int selectedMode) { mode = selectedMode; invalidate(); }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int width = MeasureSpec.getSize(wSpec);
        // Height follows the 260:165 design aspect but is capped at 240 dp; a 520 px width gives
        // an ideal height of 330 px.
        int ideal = Math.round(width * 165f / 260f);
        int max = Math.round(240f * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, Math.min(ideal, max));
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w=getWidth(), h=getHeight(), d=getResources().getDisplayMetrics().density;
        int t=Appearance.selected(getContext()); int[] pal=WidgetArt.PALETTES[t];
        if(t!=atheme || h!=ah){ p.setShader(new LinearGradient(0,0,0,h,new int[]{Appearance.mix(pal[0],pal[2],.08f),Appearance.mix(pal[0],0xff000000,.06f)},null,Shader.TileMode.CLAMP)); sp.setColor((pal[2]&0xffffff)|0x78000000); sp.setStrokeWidth(Math.max(1,Math.round(1.2f*d))); atheme=t; ah=h; }
        float r=18*d; c.drawRoundRect(2,2,w-2,h-2,r,r,p); c.drawRoundRect(2,2,w-2,h-2,r,r,sp);
        // The uniform scale leaves an 8 px margin on each side of the tighter axis, and the
        // translate centers the scaled design; mode must be 0–4 to index POSITIONS.
        c.save(); float s=Math.min((w-16)/260f,(h-16)/165f); c.translate((w-260*s)/2,(h-165*s)/2); c.scale(s,s);
        InstrumentArt.draw(c, 130, 135, 106, POSITIONS[mode], true, t, null, null, NeedleStyle.selected()); c.restore();
    }
}
