/*
 * Draws a themed dial face from a bitmap plate scaled into a fixed 260 by 165 box, then the
 * needle, hub and caption on top. PLATES and INK are indexed by theme id and have 17 entries each;
 * a 0 plate means the theme has none, and draw then returns false so the caller can draw it
 * another way. The static resources must be set before draw is used.
 */
package us.rennoza.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;

final class ThemeArt {
    /**
     * While null, draw always returns false.
     */
    static Resources resources;
    static final int[] PLATES = {0,0,R.drawable.theme_walnut,0,0,R.drawable.theme_blueprint,
        R.drawable.theme_oak,R.drawable.theme_deco,R.drawable.theme_nouveau,R.drawable.theme_bauhaus,
        R.drawable.theme_marine,R.drawable.theme_aviator,R.drawable.theme_celestial,
        R.drawable.theme_letterpress,R.drawable.theme_porcelain,R.drawable.theme_mission,
        R.drawable.theme_truenorth};
    static final int[] INK = {0xff26382e,0xfff6ecd7,0xff483724,0xff75ffd0,0xfff8d99b,
        0xffe4f5ff,0xff483724,0xfff3db9e,0xff294139,0xff242727,0xff263b48,
        0xffe9efd7,0xffedf0ff,0xff453b32,0xff244b76,0xffe1f5da,0xff104763};
    /**
     * Decoded plates are cached by theme, bounded at 12 MiB by the bitmaps' byte counts.
     */
    static final LruCache<Integer,Bitmap> cache=new LruCache<Integer,Bitmap>(12*1024*1024){
        @Override protected int sizeOf(Integer key,Bitmap value){return value.getByteCount();}};

    static boolean draw(Canvas canvas,int theme,float fraction,boolean on,
            String mainText,String subText,int needle) {
        if (theme<0||theme>=PLATES.length||PLATES[theme]==0||resources==null) return false;
        Bitmap plate=cache.get(theme);
        if (plate==null) { plate=BitmapFactory.decodeResource(resources,PLATES[theme]);
            cache.put(theme,plate); }
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(plate,null,new RectF(0,0,260,165),paint);
        paint.setTextAlign(Paint.Align.CENTER); paint.setColor(INK[theme]);
        // Themes 5, 11 and 15 use monospace; the rest use the brand display font. The paint's font
        // and color are set before it reaches caption.
        paint.setTypeface(theme==5||theme==11||theme==15?Typeface.MONOSPACE:
            resources.getFont(R.font.brand_display));
        if (on) NeedleStyle.draw(canvas,fraction,
            theme==11||theme==13?0xffd67a50:INK[theme],needle);
        // The hub is two circles at (130,135): radius 5 in ink with a radius-2 center in the theme
        // palette's first color, drawn after the needle so it covers the needle's pivot.
        paint.setColor(INK[theme]); canvas.drawCircle(130,135,5,paint);
        paint.setColor(WidgetArt.PALETTES[theme][0]); canvas.drawCircle(130,135,2,paint);
        paint.setColor(INK[theme]);
        InstrumentArt.caption(canvas,paint,mainText,subText,theme); return true;
    }
}
