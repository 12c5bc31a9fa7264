/*
 * Wraps the native audio library in static methods, and every public method checks availability
 * first. When the bridge is unavailable they return a neutral value (false, 0, -1 or 48000) or do
 * nothing. Availability needs a successful library load during class initialisation and no failed
 * start since. Once nativeStart throws, every later call becomes a no-op for the rest of the
 * process. Deck methods write to and read counters from per-deck rings, and the sampler methods
 * drive per-pad playback of float buffers.
 */
package tech.bellevo.syncwave;

import android.util.Log;

import java.nio.ByteBuffer;

// JNI bridge to syncwave_oboe. Every call checks [available], so a missing or broken lib degrades to
// silence instead of crashing a screen.
final class OboeEngine {
  /**
   * Set once in the static block; it is false when loadLibrary threw, including on an
   * UnsatisfiedLinkError.
   */
  private static final boolean loaded;
  /**
   * Set to true when nativeStart throws and never cleared, so available() stays false from then
   * on.
   */
  private static boolean failed;

  static {
    boolean ok = false;
    try {
      System.loadLibrary("syncwave_oboe");
      ok = true;
    } catch (Throwable t) {
      Log.e("SwOboe", "native lib missing", t);
    }
    loaded = ok;
  }

  private OboeEngine() {}

  public static boolean available() { return loaded && !failed; }

  public static int sampleRate() { return available() ? nativeSampleRate() : 48_000; }

  public static boolean start(int rate, int channels) {
    if (!available()) return false;
    try {
      // Unlike the other wrappers, a throw here disables the whole bridge rather than just failing
      // this one call.
      return nativeStart(rate, channels);
    } catch (Throwable t) {
      failed = true;
      return false;
    }
  }

  public static void setPlaying(int deck, boolean playing) { if (available()) nativeSetPlaying(deck, playing); }

  public static void setMaster(float v) { if (available()) nativeSetMaster(v); }

  public static long framesConsumed(int deck) { return available() ? nativeFramesConsumed(deck) : 0; }

  public static long framesWritten(int deck) { return available() ? nativeFramesWritten(deck) : 0; }

  public static void clear(int deck) { if (available()) nativeClear(deck); }

  public static long recDropped() { return available() ? nativeRecDropped() : 0; }

  // Output stream frame count, or -1 when the engine is not running or the call fails.
  public static long outFrames() {
    // isRunning already checks availability; the first test just short-circuits before the native
    // call.
    if (!available() || !isRunning()) return -1;
    try {
      return nativeOutFrames();
    } catch (Throwable t) {
      return -1;
    }
  }

  /**
   * Returns true whenever the bridge is available; native code returns no result here.
   */
  public static boolean recStart() {
    if (!available()) return false;
    nativeRecStart();
    return true;
  }

  public static void recStop() { if (available()) nativeRecStop();  }

  public static boolean isRunning() { return available() && nativeIsRunning(); }

  public static int recRead(short[] dst, int maxFrames) { return available() ? nativeRecRead(dst, maxFrames) : 0; }

  public static int writeI16(int deck, short[] samples, int frames, int channels) {
    // Null arrays and non-positive frame counts write nothing and report 0 frames, the same as an
    // unavailable bridge.
    return (available() && samples != null && frames > 0) ? nativeWriteI16(deck, samples, frames, channels) : 0;
  }

  public static int writeDirect(int deck, ByteBuffer pcm16, int frames, int channels) {
    return (available() && pcm16 != null && frames > 0)
        ? nativeWriteDirect(deck, pcm16, frames, channels)
        : 0;
  }

  public static int bufferedFrames(int deck) { return available() ? nativeBufferedFrames(deck) : 0; }

  // ────────────────────────────── native sampler ──────────────────────────────

  public static void samplerSwap(int pad, float[] interleaved, long frames, int channels) {
    // Sampler calls swallow native errors; unlike start, they leave the bridge enabled.
    if (!available()) return;
    try {
      nativeSamplerSwap(pad, interleaved, frames, channels);
    } catch (Throwable ignore) {
    }
  }

  /**
   * Returns false when the bridge is unavailable or the native call throws, and true otherwise;
   * the result does not report whether the pad is actually sounding.
   */
  public static boolean samplerPlay(int pad, float[] interleaved, long frames, int channels, boolean loop,
                                    float gain, boolean restart) {
    if (!available()) return false;
    try {
      nativeSamplerPlay(pad, interleaved, frames, channels, loop, gain, restart);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static void samplerStop(int pad, long fadeFrames) {
    if (!available()) return;
    try {
      nativeSamplerStop(pad, fadeFrames);
    } catch (Throwable ignore) {
    }
  }

  public static void samplerStopAll() {
    if (!available()) return;
    try {
      nativeSamplerStopAll();
    } catch (Throwable ignore) {
    }
  }

  public static void samplerGain(float v) {
    if (!available()) return;
    try {
      nativeSamplerGain(v);
    } catch (Throwable ignore) {
    }
  }

  public static void samplerPadGain(int pad, float v) {
    if (!available()) return;
    try {
      nativeSamplerPadGain(pad, v);
    } catch (Throwable ignore) {
    }
  }

  public static boolean samplerActive(int pad) {
    if (!available()) return false;
    try {
      return nativeSamplerActive(pad);
    } catch (Throwable t) {
      return false;
    }
  }

  public static void stop() {
    if (!available()) return;
    try {
      nativeStop();
    } catch (Throwable ignore) {
    }
  }

  /**
   * Native entry points; their signatures must match the functions exported by the loaded library.
   */
  private static native boolean nativeStart(int sampleRate, int channels);

  private static native void nativeStop();

  private static native int nativeSampleRate();

  private static native void nativeSetMaster(float v);

  private static native void nativeSetPlaying(int deck, boolean playing);

  private static native long nativeFramesConsumed(int deck);

  private static native long nativeFramesWritten(int deck);

  private static native void nativeClear(int deck);

  private static native void nativeRecStart();

  private static native void nativeRecStop();

  private static native long nativeRecDropped();

  private static native long nativeOutFrames();

  private static native boolean nativeIsRunning();

  private static native int nativeRecRead(short[] dst, int maxFrames);

  private static native int nativeWriteI16(int deck, short[] samples, int frames, int channels);

  private static native int nativeWriteDirect(int deck, ByteBuffer pcm16, int frames, int channels);

  private static native int nativeBufferedFrames(int deck);

  private static native void nativeSamplerSwap(int pad, float[] interleaved, long frames, int channels);

  private static native void nativeSamplerPlay(int pad, float[] interleaved, long frames, int channels,
                                               boolean loop, float gain, boolean restart);

  private static native void nativeSamplerStop(int pad, long fadeFrames);

  private static native void nativeSamplerStopAll();

  private static native void nativeSamplerGain(float v);

  private static native void nativeSamplerPadGain(int pad, float v);

  private static native boolean nativeSamplerActive(int pad);
}
