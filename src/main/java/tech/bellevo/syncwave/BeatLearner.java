/*
 * Turns a stretch of decoded audio into a one-bar, 16-step kick/snare/hat pattern, then renders
 * that pattern back to audio from supplied samples, writes it as a MIDI file, and shows it in an
 * editable grid. learn fills a Pattern from band-split onset strength. compose and writeMidi each
 * repeat that single bar for the requested number of bars. Grid draws and toggles the same Pattern
 * object in place, so its edits show up in later compose or writeMidi calls made with that object.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

final class BeatLearner {
    /**
     * Part indices select the first dimension of Pattern's arrays and of PART_NAMES and NOTES;
     * STEPS is the number of sixteenth notes in one 4/4 bar.
     */
    static final int KICK = 0, SNARE = 1, HAT = 2, PARTS = 3, STEPS = 16;
    static final String[] PART_NAMES = {"Kick", "Snare", "Hat"};
    private static final int[] NOTES = {36, 38, 42};
    /**
     * Audio is treated as SR samples per second and analysed in HOP-sample frames, about 200.45
     * frames per second, or roughly 5 ms each.
     */
    private static final int SR = 44100, HOP = 220;

    public static final class Pattern {
        /**
         * Both arrays are indexed [part][step]; vel holds a 0 to 1 level that is only read where
         * hit is true.
         */
        final boolean[][] hit = new boolean[PARTS][STEPS];
        final float[][] vel = new float[PARTS][STEPS];
        double bpm;

        public int count() {
            int n = 0;
            for (boolean[] a : hit) for (boolean b : a) if (b) n++;
            return n;
        }
    }

    /** Learns a one-bar pattern by averaging onsets over the given number of bars starting at startSec. */
    public static Pattern learn(Context ctx, String source, Map<String, String> headers,
                         double startSec, double bpm, int bars) {
        // A bar is four beats: at 120 bpm it lasts 2 s, so bars = 4 decodes 8 s of audio.
        if (bpm <= 0) return null; double bar = 240.0 / bpm;
        short[] pcm=DjSampler.decodeRegion(ctx,source,headers,startSec,startSec+bars*bar);
        // A failed decode gives null, and so does less than one second of audio.
        if (pcm == null || pcm.length < SR) return null;
        int n = pcm.length / HOP; float[][] e = new float[PARTS][n];
        // Four one-pole low-passes at 150, 200, 2000 and 6000 Hz split each sample into bands.
        // Kick is the 150 Hz output, snare is the 2000 Hz output minus the 200 Hz output, and hat
        // is the signal minus the 6000 Hz output. Filter state carries across frames.
        double a1=coef(150), a2=coef(200), a3=coef(2000), a4=coef(6000), p1=0,p2=0,p3=0,p4=0;
        for (int f = 0; f < n; f++) { double kick=0, snare=0, hat=0;
            for (int i = f*HOP; i < (f+1)*HOP; i++) { double x=pcm[i]/32768.0; p1=onePole(x,p1,a1,p1); p2=onePole(x,p2,a2,p2); p3=onePole(x,p3,a3,p3); p4=onePole(x,p4,a4,p4);
              double sn=p3-p2, hi=x-p4; kick+=p1*p1; snare+=sn*sn; hat+=hi*hi; }
            // log1p keeps zero energy at zero while compressing loud frames, so onsets in quiet
            // and loud passages are compared on a similar scale.
            e[0][f]=(float)Math.log1p(kick*10000); e[1][f]=(float)Math.log1p(snare*10000); e[2][f]=(float)Math.log1p(hat*10000); }
        // Onset strength is the rise over the larger of the two previous frames, clamped at zero;
        // frames 0 and 1 stay zero.
        float[][] od = new float[PARTS][n]; for (int p=0;p<PARTS;p++) for(int f=2;f<n;f++) od[p][f]=Math.max(0,e[p][f]-Math.max(e[p][f-1],e[p][f-2]));
        // radius is round(0.025 * 44100 / 220) = 5 frames, so each step searches about ±25 ms
        // around its grid time.
        Pattern out=new Pattern(); out.bpm=bpm; double stepSec=bar/STEPS; int radius=Math.max(1,(int)Math.round(.025*SR/HOP)); float[][] score=new float[PARTS][STEPS];
        // For each bar and step, the peak onset near that step's frame is taken per part and
        // divided by bars, which makes score the mean over all bars.
        for(int bi=0;bi<bars;bi++) for(int s=0;s<STEPS;s++){ int center=(int)Math.round((bi*bar+s*stepSec)*SR/HOP); for(int p=0;p<PARTS;p++){float m=0;for(int f=Math.max(0,center-radius);f<=Math.min(n-1,center+radius);f++)m=Math.max(m,od[p][f]);score[p][s]+=m/bars;}}
        float[][] a=score;
        for(int p=0;p<PARTS;p++){float max=0,avg=0;for(int s=0;s<STEPS;s++){max=Math.max(max,a[p][s]);avg+=a[p][s]/STEPS;}
        // A part whose best step is almost silent gets no hits. Otherwise the threshold is the
        // larger of half the peak and 1.35 times the mean: a peak of 2.0 and a mean of 0.4 give
        // max(1.0, 0.54) = 1.0. Velocity is score divided by peak, floored at 0.35.
        if(max<=1e-4f)continue; float thr=Math.max(max*.50f, avg*1.35f); for(int s=0;s<STEPS;s++) if(a[p][s]>=thr){out.hit[p][s]=true;out.vel[p][s]=Math.max(.35f,Math.min(1,a[p][s]/max));}}
        // Guarantee at least a kick on step 0 when no kick was detected.
        boolean any=false; for(boolean b:out.hit[KICK]) any|=b;
        if(!any){out.hit[KICK][0]=true;out.vel[KICK][0]=1;} return out;
    }

    public static short[] compose(Pattern pattern, short[][] parts, int bars) {
        // event is the number of samples per sixteenth note: at 120 bpm, 60 / 120 / 4 * 44100 =
        // 5512.5, which rounds to 5513. The mix is float so overlapping parts can exceed full
        // scale before the gain step.
        int event=(int)Math.round(60.0/pattern.bpm/4.0*SR); int total=event*STEPS*bars; float[] mix=new float[total];
        // Each hit plays its part's sample from the step start until the next hit of the same part
        // in the looped pattern, or until the output ends. A ringing sound is therefore cut off by
        // its own next hit. The last 64 samples of the played length fade linearly to avoid a
        // click, and parts with a null sample are skipped.
        for(int bi=0;bi<bars;bi++) for(int s=0;s<STEPS;s++) for(int p=0;p<PARTS;p++) if(parts[p]!=null&&pattern.hit[p][s]){int start=(bi*STEPS+s)*event;int end=total;for(int j=1;j<=bars*STEPS&&bi*STEPS+s+j<bars*STEPS;j++)if(pattern.hit[p][(bi*STEPS+s+j)%STEPS]){end=(bi*STEPS+s+j)*event;break;} int len=Math.min(parts[p].length,end-start);float g=pattern.vel[p][s]; for(int i=0;i<len&&start+i<total;i++){float fade=i>len-64?(len-i)/64f:1f;mix[start+i]+=(parts[p][i]/32768f)*g*fade;}}
        // Only a mix whose peak is above 0.89 is scaled down to 0.89; quieter mixes keep their
        // level.
        float peak=0; for(float v:mix)peak=Math.max(peak,Math.abs(v)); float gain=peak>.89f?.89f/peak:1f; short[] out=new short[total];
        for(int i=0;i<total;i++){float v=Math.max(-1,Math.min(1,mix[i]*gain)); out[i]=(short)Math.round(v*32767);} return out;
    }

    public static void writeMidi(File f, Pattern p, int bars) throws IOException {
        ArrayList<int[]> ev=new ArrayList<>();
        // Timing uses 24 ticks per sixteenth step (96 per quarter, matching the header), and each
        // note lasts 12 ticks. Velocity maps 0 to 1 onto 1 to 127. Each event is {tick, on flag,
        // note, velocity}.
        for(int bi=0;bi<bars;bi++)for(int s=0;s<STEPS;s++)for(int pt=0;pt<PARTS;pt++)if(p.hit[pt][s]){int start=(bi*STEPS+s)*24;int vel=Math.max(1,Math.min(127,Math.round(127*p.vel[pt][s])));ev.add(new int[]{start,1,NOTES[pt],vel});ev.add(new int[]{start+12,0,NOTES[pt],0});}
        // At equal ticks, note-offs (flag 0) sort before note-ons, so a note that ends on the tick
        // where another starts is closed first.
        Collections.sort(ev,(a,b)->a[0]!=b[0]?Integer.compare(a[0],b[0]):Integer.compare(a[1],b[1]));
        // Tempo is stored as microseconds per quarter note: 120 bpm gives 500000, and a bpm below
        // 1 is treated as 1. The second meta event sets 4/4 time.
        ByteArrayOutputStream tr=new ByteArrayOutputStream(); int us=(int)Math.round(60000000.0/Math.max(1,p.bpm)); tr.write(new byte[]{0,(byte)0xFF,0x51,3,(byte)(us>>16),(byte)(us>>8),(byte)us}); tr.write(new byte[]{0,(byte)0xFF,0x58,4,4,2,24,8}); int last=0;
        // Deltas are relative to the previous event's tick; statuses 0x99 and 0x89 are note-on and
        // note-off on MIDI channel 10. A final delta pads the track to bars * 384 ticks before
        // end-of-track.
        for(int[] e:ev){vlq(tr,e[0]-last);last=e[0];tr.write(e[1]==1?0x99:0x89);tr.write(e[2]);tr.write(e[3]);} vlq(tr,Math.max(0,bars*384-last)); tr.write(new byte[]{(byte)0xFF,0x2F,0});
        // The header declares format 0, one track and 96 ticks per quarter note; the track length
        // is written big-endian.
        byte[] data=tr.toByteArray(); try(FileOutputStream o=new FileOutputStream(f)){o.write(new byte[]{'M','T','h','d',0,0,0,6,0,0,0,1,0,96});o.write(new byte[]{'M','T','r','k',(byte)(data.length>>24),(byte)(data.length>>16),(byte)(data.length>>8),(byte)data.length});o.write(data);}
    }
    static int compareEvents(int[] a, int[] b) { return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]); }
    /**
     * Writes v as a MIDI variable-length quantity: 7-bit groups are stacked into b so the most
     * significant group lands in the lowest byte, then emitted low byte first with 0x80 on every
     * byte but the last. For example, 200 becomes 0x81 0x48.
     */
    private static void vlq(ByteArrayOutputStream o,int v){int b=v&127;while((v>>=7)>0){b<<=8;b|=(v&127)|0x80;}while(true){o.write(b&255);if((b&0x80)==0)break;b>>=8;}}

    // One-pole low-pass coefficient for cutoff fc at the sample rate SR.
    private static double coef(double fc){return 1-Math.exp(-2*Math.PI*fc/SR);}
    // One step of a one-pole filter: moves y toward x by the coefficient c.
    private static double onePole(double x,double prev,double c,double y){return prev+c*(x-y);}

    private BeatLearner(){}

    public static final class Grid extends View {
        private final Pattern p; private final int[] colors={0xffff4d6a,0xfff5b81b,0xff16d8ff}; private final Ui ui; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        public Grid(Context c,Pattern p){super(c);ui=new Ui(c);this.p=p;}
        /**
         * Draws a label column and then a 3×16 grid. Hit cells use the part color at opacity 0.35
         * + 0.65 * velocity. Empty cells are faint, and slightly brighter on every fourth step to
         * mark the beats.
         */
        @Override
        public void onDraw(Canvas c){float l=ui.px(48),w=getWidth()-l,h=getHeight(),cw=w/16f,rh=h/3f,pad=ui.px(2); paint.setTextSize(ui.px(11)); paint.setFakeBoldText(true); for(int part=0;part<PARTS;part++){paint.setColor(colors[part]);c.drawText(PART_NAMES[part],0,part*rh+rh/2f+ui.px(4),paint);for(int s=0;s<STEPS;s++){float x=l+s*cw;boolean beat=s%4==0;if(p.hit[part][s])paint.setColor(Ui.alpha(colors[part],.35f+.65f*p.vel[part][s]));else paint.setColor(beat?0x33ffffff:0x1affffff);c.drawRoundRect(x+pad,part*rh+pad,x+cw-pad,part*rh+rh-pad,ui.px(4),ui.px(4),paint);}} }
        /**
         * Returns true for every event so the view keeps receiving the gesture, but acts only on
         * ACTION_UP. It maps the touch to a step and part and toggles that cell. A newly set cell
         * with no velocity gets 0.8, and the view then redraws. Steps or parts outside the grid
         * are ignored.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e){if(e.getActionMasked()!=MotionEvent.ACTION_UP)return true;float l=ui.px(48);int s=(int)((e.getX()-l)/((getWidth()-l)/16f)),part=(int)(e.getY()/(getHeight()/3f));if(s>=0&&s<16&&part>=0&&part<3){p.hit[part][s]=!p.hit[part][s];if(p.hit[part][s]&&p.vel[part][s]<=0)p.vel[part][s]=.8f;invalidate();}return true;}
    }
}
