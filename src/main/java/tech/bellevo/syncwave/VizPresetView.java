/*
 * Draws one of 46 animated music visualizations in a custom view, and converts visualization
 * indices to and from prefixed string ids. Each frame, onDraw refreshes a VizFeed from the
 * player's router and paints a gradient backdrop. It then routes the current style through a
 * switch to one or more drawing helpers, each given a mode number, and reposts itself every 33 ms
 * while attached. All helpers share one Paint, so each sets the state it needs before drawing.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class VizPresetView extends View {
    static final String PREFIX = "dj:";
    static final int COUNT = 46;
    public static final String[] NAMES = {"01 Classic Waveform", "02 Gradient Waveform", "03 Dual Deck Waveforms", "04 Detailed Waveform", "05 Beat Pulse Waveform", "06 Smooth Waveform", "07 Spectrum Bars", "08 Gradient Spectrum", "09 Thin Bars", "10 Round Bars", "11 3D Bars", "12 Neon Bars", "13 Floating Bars", "14 Mirror Bars", "15 Line Spectrum", "16 Multi-Line Spectrum", "17 Fill Spectrum", "18 Mountain Wave", "19 Area Wave", "20 Circle Spectrum", "21 Circle Wave", "22 Circle Bars", "23 Spectrum Orbit", "24 Particle Wave", "25 Star Field", "26 Dot Matrix", "27 Falling Bars", "28 Ripple Circle", "29 Energy Ring", "30 Audio Spiral", "31 3D Tunnel", "32 Hexagon Spectrum", "33 Geometric Lines", "34 Lissajous", "35 Stereo Visualizer", "36 Vinyl Visualizer", "37 Fire Wave", "38 Ice Wave", "39 Matrix Visualizer", "40 Smoke Wave", "41 Glass Bars", "42 Heartbeat", "43 Frequency Grid", "44 Tunnel Spectrum", "45 Sphere Visualizer", "46 Waveform + Spectrum"};
    public static String id(int visualization) { return PREFIX + visualization; }
    /**
     * Returns -1 for null, a missing prefix, non-numeric text or a number outside 0..45, so "dj:7"
     * gives 7 while "dj:46" gives -1.
     */
    public static int index(String value) { if (value == null || !value.startsWith(PREFIX)) return -1; try { int parsed = Integer.parseInt(value.substring(PREFIX.length())); return parsed >= 0 && parsed < COUNT ? parsed : -1; } catch (NumberFormatException error) { return -1; } }
    /**
     * Strips the leading number, so index 6 gives "Spectrum Bars"; names are numbered from one
     * while indices start at zero.
     */
    public static String label(int visualization) { return NAMES[visualization].replaceFirst("^\\d+\\s+", ""); }

    /**
     * waveform reads wave up to index 1023 without clamping, so that array needs at least 1024
     * entries.
     */
    private final VizFeed feed = new VizFeed();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int style = 0;
    private boolean fullscreen = false;
    private final int cyan = Color.rgb(0, 209, 255), pink = Color.rgb(255, 40, 176), blue = Color.rgb(32, 102, 255);

    public VizPresetView(Context context) { super(context); setLayerType(LAYER_TYPE_SOFTWARE, null); }
    /**
     * The double modulo keeps negative requests in range too: -1 becomes 45 and 47 becomes 1.
     */
    public void setStyle(int requested) { style = ((requested % COUNT) + COUNT) % COUNT; invalidate(); }
    public int getStyle() { return style; }
    public void setFullscreen(boolean value) { fullscreen = value; invalidate(); }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(); feed.pull(PlayerHolder.get(getContext()).router); canvas.drawColor(Color.rgb(4, 10, 24));
        float[] wave = feed.wave(), spectrum = feed.bands();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, w, h, 0x17204065, 0x12100028, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
        // Since setStyle keeps style in 0..45, the default branch only ever handles 45.
        switch (style) {
            case 0: case 1: case 3: waveform(canvas, wave, w, h, style); break;
            case 5: waveform(canvas, wave, w, h, 2); break;
            case 41: waveform(canvas, wave, w, h, 4); break;
            // Each half is clipped and drawn as if the view were h/2 tall, with mode 0 on top and
            // mode 1 below.
            case 2: { canvas.save(); canvas.clipRect(0, 0, w, h / 2); waveform(canvas, wave, w, h / 2, 0); canvas.restore(); canvas.save(); canvas.translate(0, h / 2); canvas.clipRect(0, 0, w, h / 2); waveform(canvas, wave, w, h / 2, 1); canvas.restore(); break; }
            case 4: waveform(canvas, wave, w, h, 0); ring(canvas, w / 2, h / 2, Math.min(w, h) * (0.12f + 0.13f * feed.level()), pink, 5); break;
            case 6: case 7: case 8: case 11: case 40: case 26: spectrum(canvas, spectrum, w, h, style == 6 ? 3 : style == 7 ? 1 : style == 8 ? 2 : style == 11 ? 1 : style == 26 ? 2 : 4); break;
            case 9: case 10: case 12: case 13: spectrum(canvas, spectrum, w, h, style == 9 ? 4 : style == 10 ? 5 : style == 12 ? 0 : 6); break;
            case 14: case 15: case 16: case 17: case 18: pathSpectrum(canvas, spectrum, w, h, style == 14 ? 0 : style == 15 || style == 17 ? 1 : 2); break;
            case 19: case 20: case 21: case 22: case 28: circular(canvas, spectrum, w, h, style == 19 ? 0 : style == 20 ? 1 : style == 21 ? 2 : 3); break;
            case 23: case 24: case 29: particles(canvas, spectrum, w, h, style == 23 ? 1 : style == 24 ? 2 : 0); break;
            case 25: grid(canvas, spectrum, w, h, 0); break;
            case 38: grid(canvas, spectrum, w, h, 1); break;
            case 27: for (int i = 0; i < 6; i++) ring(canvas, w / 2, h / 2, Math.min(w, h) * (0.07f + i * .07f + feed.level() * .09f), col(i / 6f), 2); break;
            case 30: case 31: case 32: geometry(canvas, spectrum, w, h, style == 30 ? 0 : style == 31 ? 1 : 2); break;
            case 33: case 34: oscilloscope(canvas, wave, w, h, style == 33 ? 0 : 1); break;
            case 35: geometry(canvas, spectrum, w, h, 5); ring(canvas, w / 2, h / 2, Math.min(w, h) * .09f, pink, 16); break;
            case 37: case 36: flames(canvas, spectrum, w, h, style == 37); break;
            case 39: pathSpectrum(canvas, spectrum, w, h, 1); break;
            case 42: spectrum(canvas, spectrum, w, h, 3); geometry(canvas, spectrum, w, h, 4); break;
            case 43: geometry(canvas, spectrum, w, h, 3); spectrum(canvas, spectrum, w, h * .5f, 2); break;
            case 44: particles(canvas, spectrum, w, h, 0); ring(canvas, w / 2, h / 2, Math.min(w, h) * (.2f + 0.05f * feed.level()), pink, 2); break;
            // The half-height scale puts the full-height waveform in the top half and squashes its
            // strokes too; the spectrum is then translated to the lower half and given half the
            // height.
            default: canvas.save(); canvas.scale(1, .5f); waveform(canvas, wave, w, h, 1); canvas.restore(); canvas.save(); canvas.translate(0, h * .5f); spectrum(canvas, spectrum, w, h * .5f, 1); canvas.restore(); break;
        }
        if (isAttachedToWindow()) postInvalidateDelayed(33); }

    /**
     * Point i reads sample i*1024/n, so point 269 of 270 reads 1020; a sample of 1 sits 0.40h
     * above centre, or 0.26h in mode 4. Modes 0, 1 and 3 draw sticks from the centre line, while
     * only modes 2 and 4 stroke the path, with a glow.
     */
    private void waveform(Canvas c, float[] wave, float w, float h, int mode) { int n = mode==3?512:270; Path path = new Path(); float mid = h*.5f; for (int i=0;i<n;i++){float x=i*w/(n-1); float y=mid-wave[Math.min(1023,i*1024/n)]*h*(mode==4?.26f:.40f); if(i==0)path.moveTo(x,y); else path.lineTo(x,y); if(mode==0||mode==1||mode==3) line(c,x,mid,x,y,mode==1?col(i/(float)n):(i<n/2?cyan:pink),mode==3?1.5f:2.5f);} if(mode==2||mode==4){color(mode==4?pink:cyan,3.5f);paint.setShadowLayer(12,0,0,paint.getColor());c.drawPath(path,paint);paint.clearShadowLayer();} if(mode==3||mode==0)line(c,w*.5f,0,w*.5f,h,Color.WHITE,2);}
    /**
     * Bar i reads band i*128/n, so with 28 bars the last one reads band 123. Bars rise from the
     * bottom edge, at least 2 px tall and 0.83h tall at a band of 1. Mode 3 stacks dashes every
     * max(5, h/36) px, and mode 6 adds a bar centred on h/2.
     */
    private void spectrum(Canvas c, float[] s, float w, float h, int mode) { int n = mode==2?95:mode==3?28:mode==4?36:58; float pitch=w/n; for(int i=0;i<n;i++){float v=band(s,i*128/n); float x=(i+.5f)*pitch; float bh=Math.max(2,v*h*.83f); int co=col(i/(float)n); color(co,Math.max(2,pitch*.6f)); if(mode==1||mode==5){paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0,h,0,h-bh,blue,co,Shader.TileMode.CLAMP)); c.drawRoundRect(x-pitch*.36f,h-bh,x+pitch*.36f,h,pitch*.3f,pitch*.3f,paint); paint.setShader(null);}else if(mode==2)c.drawLine(x,h,x,h-bh,paint); else if(mode==3)for(float y=h;y>h-bh;y-=Math.max(5,h/36f))line(c,x-pitch*.27f,y,x+pitch*.27f,y,co,Math.max(2,h/110f)); else if(mode==4){paint.setStyle(Paint.Style.FILL);c.drawRoundRect(x-pitch*.32f,h-bh,x+pitch*.32f,h,7,7,paint);}else c.drawLine(x,h,x,h-bh,paint); if(mode==6)line(c,x,h*.5f-bh*.42f,x,h*.5f+bh*.42f,co,pitch*.45f);} }
    /**
     * On layer 0 a silent band sits at 0.85h and a full one at 0.19h, plus a ±0.035h ripple
     * shifted per layer so the four layers of mode 1 separate. Mode 2 closes the curve down to the
     * bottom corners and fills it.
     */
    private void pathSpectrum(Canvas c, float[] s, float w, float h, int mode) { int layers=mode==1?4:1; for(int l=0;l<layers;l++){Path p=new Path(); p.moveTo(0,h); for(int i=0;i<128;i++){float x=i*w/127f;float y=h*(.85f-(.66f+l*.05f)*band(s,i))-(float)Math.sin(i*.13+l)*h*.035f;if(i==0)p.moveTo(x,y);else p.lineTo(x,y);} if(mode>=2){p.lineTo(w,h);p.lineTo(0,h);p.close();paint.setStyle(Paint.Style.FILL);paint.setColor(Color.argb(110,l==0?0:230,l==0?185:40,255));c.drawPath(p,paint);}else{color(l%2==0?cyan:pink,2.5f);paint.setShadowLayer(10,0,0,paint.getColor());c.drawPath(p,paint);paint.clearShadowLayer();}} }
    /**
     * Angles start at the top and turn clockwise on screen; a band of 1 pushes the radius from 0.2
     * to 0.47 of the shorter side. The cyan base ring is drawn last, over everything else.
     */
    private void circular(Canvas c, float[] s, float w, float h, int mode) { float cx=w*.5f, cy=h*.5f, r0=Math.min(w,h)*.2f; int n=mode==2?80:128; for(int i=0;i<n;i++){double a=i*Math.PI*2/n-Math.PI/2; float v=band(s,i*128/n); float ix=cx+(float)Math.cos(a)*r0, iy=cy+(float)Math.sin(a)*r0, r=r0+Math.min(w,h)*v*.27f; int co=col(i/(float)n); if(mode==1)line(c,cx+(float)Math.cos(a)*r,cy+(float)Math.sin(a)*r,cx+(float)Math.cos(a+.10)*r,cy+(float)Math.sin(a+.10)*r,co,3); else if(mode==3)ring(c,cx,cy,r0+Math.min(w,h)*v*.3f,co,1.4f); else line(c,ix,iy,cx+(float)Math.cos(a)*r,cy+(float)Math.sin(a)*r,co,mode==2?5:2);} ring(c,cx,cy,r0,cyan,2); }
    /**
     * Shape k has base radius (0.06 + 0.033k) of the shorter side, plus up to 0.05 from band k*11
     * mod 128, so k = 12 reads band 4. The inner loop runs to i == sides so that each outline
     * closes.
     */
    private void geometry(Canvas c, float[] s, float w, float h, int mode) { float cx=w*.5f,cy=h*.5f,min=Math.min(w,h); int shapes=mode==0?16:mode==1?6:mode==2?9:mode==3?8:mode==4?22:12; feed.level(); for(int k=0;k<shapes;k++){int sides=mode==1?6:mode==2?3:mode==5?14:48; float base=min*(.06f+.033f*k), r=base+min*.05f*band(s,k*11%128); Path p=new Path(); for(int i=0;i<=sides;i++){double a=i*Math.PI*2/sides+(mode==2?-0.5:0); float x=cx+(float)Math.cos(a)*r, y=cy+(float)Math.sin(a)*r; if(i==0)p.moveTo(x,y);else p.lineTo(x,y);} color(col(k/(float)shapes),mode==3?1.5f:2.2f); if(mode==4)paint.setAlpha(70); c.drawPath(p,paint);} }
    /**
     * Each dot is turned a fixed step from the last. By default a radius of sqrt(i/n) spreads the
     * dots over a disc that rotates with uptime. Mode 0 moves them onto a band-driven ring, and
     * mode 1 sets y from a sine of x.
     */
    private void particles(Canvas c, float[] s, float w, float h, int mode) { int n=350; float t=SystemClock.uptimeMillis()*.00028f; for(int i=0;i<n;i++){float a=(float)(i*2.3999632297); float r=Math.min(w,h)*(float)Math.sqrt(i/(float)n)*.46f; float v=band(s,i%128); if(mode==0)r=Math.min(w,h)*(.2f+.25f*v)+(i%19); if(mode==1)r=i*w/n; float x=w*.5f+(float)Math.cos(a+t)*r, y=h*.5f+(float)Math.sin(a+t)*r; if(mode==1)y=h*.5f+(float)Math.sin(x*.017+t*2)*h*.13f+v*h*.24f; if(mode==2){x=w*.5f+(float)Math.cos(a+t)*r;y=h*.5f+(float)Math.sin(a+t)*r;} paint.setStyle(Paint.Style.FILL); paint.setColor(col(i/(float)n)); c.drawCircle(x,y,1+4*v,paint);} }
    /**
     * In mode 0 a column lights from the bottom up, so a band of 0.5 lights rows 11 to 20. Mode 1
     * lights a fixed scattered pattern that fills in as the band rises.
     */
    private void grid(Canvas c, float[] s, float w, float h, int mode) { int cols=42,rows=21; float cw=w/cols,ch=h/rows; for(int x=0;x<cols;x++){float v=band(s,x*128/cols); for(int y=0;y<rows;y++){boolean on=mode==0?y>=rows-(int)(v*rows):((x*13+y*17)%23)<2+17*v; if(on){paint.setStyle(Paint.Style.FILL);paint.setColor(col(x/(float)cols));c.drawCircle((x+.5f)*cw,(y+.5f)*ch,Math.min(cw,ch)*.28f,paint);}}}}
    /**
     * Ignores the spectrum and traces three turns of a Lissajous curve, with ratio 2:3 or 3:2 by
     * mode, scaled up from 0.3 by the level.
     */
    private void oscilloscope(Canvas c, float[] s, float w, float h, int mode) { Path p=new Path(); int n=800; for(int i=0;i<n;i++){float t=i/(float)(n-1)*6.283185f*3f, amp=.3f+feed.level(); float x=w*.5f+(float)Math.sin(t*(mode==1?3:2))*w*.4f*amp, y=h*.5f+(float)Math.sin(t*(mode==1?2:3)+.65f)*h*.38f*amp; if(i==0)p.moveTo(x,y);else p.lineTo(x,y);} color(cyan,2f); paint.setShadowLayer(14,0,0,cyan); c.drawPath(p,paint); paint.clearShadowLayer(); }
    /**
     * The non-vinyl colour shifts from orange to yellow as green goes from 55 to 235 for bands 0
     * to 1.
     */
    private void flames(Canvas c, float[] s, float w, float h, boolean vinyl) { int n=170; for(int i=0;i<n;i++){float x=w*i/n,v=band(s,i*128/n),bh=v*h*.7f; line(c,x,h*.8f,x,h*.8f-bh,vinyl?col(.05f+.2f*i/n):Color.rgb(255,55+(int)(v*180),12),Math.max(2,w/n));} }
    /**
     * An input of 0 gives hue 195 and 1 gives 340; the modulo wraps larger inputs.
     */
    private int col(float v) { return Color.HSVToColor(new float[]{(195+v*145)%360,.95f,1}); }
    /**
     * Resetting first drops any shader, shadow, alpha or fill style left by earlier drawing.
     */
    private void color(int co, float width) { paint.reset(); paint.setAntiAlias(true); paint.setColor(co); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); }
    /**
     * ring keeps the radius at least 1 px; band clamps the index into the array, so the array only
     * needs to be non-empty.
     */
    private void line(Canvas c,float x1,float y1,float x2,float y2,int co,float width){color(co,width);c.drawLine(x1,y1,x2,y2,paint);}    private void ring(Canvas c,float x,float y,float r,int co,float width){color(co,width);c.drawCircle(x,y,Math.max(1,r),paint);}      private float band(float[] s,int i){return s[Math.min(s.length-1,Math.max(0,i))];} }
