/*
 * Plays Media3's decoded audio through one deck of the native engine. configure accepts only raw
 * 16-bit PCM in mono or stereo and starts the engine at the stream's rate. handleBuffer copies
 * frames into the deck's ring, and getCurrentPositionUs turns the ring's consumed-frame count into
 * media time. Output plays only once play() has been called and enough frames are buffered to pass
 * the priming threshold. Flushes, resets and discontinuities rebase the position state, so the
 * next buffer's timestamp becomes the new start.
 */
package tech.bellevo.syncwave;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.audio.AudioSink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// An AudioSink backed by the native Oboe ring of one deck. Media3 hands us PCM16; we write it to the ring
// and report the position from the frames the ring has consumed. handleBuffer returning false is
// back-pressure: the same buffer is presented again later.
final class OboeAudioSink implements AudioSink {
  /**
   * Index of the engine deck whose ring this sink writes to and whose counters it reads.
   */
  private final int deck;

  public OboeAudioSink(int d) { this.deck = d; }

  private Format inFmt;
  private int inChannels = 2, sampleRate = 48_000;
  private AudioAttributes attrs = AudioAttributes.DEFAULT;
  private PlaybackParameters params = PlaybackParameters.DEFAULT;
  private float volume = 1f;
  /**
   * playing follows play and pause; primed turns true once enough frames are buffered; handledEnd
   * marks end of stream; pendingDiscontinuity defers a rebase to the next buffer.
   */
  private boolean playing, handledEnd, pendingDiscontinuity, primed;
  private Listener listener;

  // Position read-back state: media time of the first buffer, the consumed-frame baseline, the last
  // consumed reading and the media time played since the baseline.
  private long startMediaUs = C.TIME_UNSET;
  private long framesBase, lastFrames;
  private double mediaUs;
  private long outputOffsetUs;
  /**
   * Reused conversion buffer for the non-direct path, replaced only when a larger buffer arrives.
   */
  private short[] scratch;

  /**
   * Moves the position baseline to the current consumed count, so later reads start from zero.
   * When fully is true it also empties the ring, which flush and reset request; configure passes
   * false, so frames already written stay in the ring.
   */
  private void flushInternal(boolean fully) {
    if (fully) OboeEngine.clear(deck);
    startMediaUs = C.TIME_UNSET;
    framesBase = OboeEngine.framesConsumed(deck);
    mediaUs = 0;
    lastFrames = 0;
    handledEnd = false;
    primed = false;
    pendingDiscontinuity = false;
    OboeEngine.setPlaying(deck, false);
  }

  @Override public void configure(Format fmt, int bufferSize, int[] channelMap) throws ConfigurationException {
    if (!supportsFormat(fmt)) throw new ConfigurationException("Unsupported format", fmt);
    this.inFmt = fmt;
    this.inChannels = fmt.channelCount;
    this.sampleRate = fmt.sampleRate > 0 ? fmt.sampleRate : 48_000;
    // The ring runs stereo out.
    if (!OboeEngine.start(sampleRate, 2)) throw new ConfigurationException("Oboe failed to start", fmt);
    flushInternal(false);
    primed = false; // output starts once enough frames are buffered
  }

  @Override public boolean hasPendingData() { return OboeEngine.bufferedFrames(deck) > 0; }

  @Override public boolean handleBuffer(ByteBuffer buffer, long timeUs, int encodedFrames) {
    if (inFmt == null) return true; // nothing configured yet → drop
    // The listener learns of the discontinuity here, and this buffer's time becomes the new media
    // start.
    if (pendingDiscontinuity) {
      pendingDiscontinuity = false;
      if (listener != null) listener.onPositionDiscontinuity();
      startMediaUs = timeUs;
      framesBase = OboeEngine.framesConsumed(deck);
      mediaUs = 0;
      lastFrames = 0;
    }
    if (startMediaUs == C.TIME_UNSET) {
      startMediaUs = timeUs;
      framesBase = OboeEngine.framesConsumed(deck);
      mediaUs = 0;
      lastFrames = 0;
      // This fires only after a flush or configure has cleared the start; a discontinuity has
      // already set the start above, so it skips this block.
      if (listener != null) listener.onPositionAdvancing(System.currentTimeMillis());
    }
    if (!buffer.hasRemaining()) return true;

    // Each sample is two bytes, so a stereo frame is 4 bytes. A 4098-byte stereo buffer gives 1024
    // frames, and the 2 leftover bytes stay in the buffer.
    int bytesPerFrame = inChannels * 2;
    int remainingFrames = buffer.remaining() / bytesPerFrame;
    if (remainingFrames <= 0) return true;

    int wroteFrames;
    // Direct stereo buffers go to native code without copying. The slice begins at the current
    // position, so the engine reads from the right place.
    if (buffer.isDirect() && inChannels == 2) {
      ByteBuffer view = buffer.slice().order(ByteOrder.nativeOrder());
      wroteFrames = OboeEngine.writeDirect(deck, view, remainingFrames, 2);
      if (wroteFrames > 0) buffer.position(buffer.position() + wroteFrames * bytesPerFrame);
    } else {
      int samples = remainingFrames * inChannels;
      if (scratch == null || scratch.length < samples) scratch = new short[samples];
      ByteBuffer read = buffer.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < samples; i++) scratch[i] = read.getShort();
      wroteFrames = OboeEngine.writeI16(deck, scratch, remainingFrames, inChannels);
      if (wroteFrames > 0) buffer.position(buffer.position() + wroteFrames * bytesPerFrame);
    }

    // The buffer's position has already moved past the accepted frames, so when ExoPlayer presents
    // it again only the rest is sent.
    if (wroteFrames < remainingFrames) { // ring full → back-pressure (false tells ExoPlayer to wait)
      // The priming threshold is the larger of 256 frames and 10 ms. At 48000 Hz that is 480
      // frames; at 22050 Hz it is 256, because 22050 / 100 truncates to 220.
      if (!primed && OboeEngine.bufferedFrames(deck) >= Math.max(256, sampleRate / 100)) primed = true;
      maybeSetPlaying();
      return false;
    }
    if (!primed && OboeEngine.bufferedFrames(deck) >= Math.max(256, sampleRate / 100)) primed = true;
    maybeSetPlaying();
    handledEnd = false;
    return true;
  }

  /**
   * Both conditions must hold. pause stops output directly, while play goes through here so output
   * still waits for priming.
   */
  private void maybeSetPlaying() { OboeEngine.setPlaying(deck, playing && primed); }

  @Override public void playToEndOfStream() { handledEnd = true; }

  @Override public boolean isEnded() { return handledEnd && OboeEngine.bufferedFrames(deck) <= 0; }

  @Override public void play() { playing = true; handledEnd = false; maybeSetPlaying(); }

  @Override public void pause() { playing = false; OboeEngine.setPlaying(deck, false); }

  @Override public void flush() { flushInternal(true); }

  @Override public void reset() {
    flushInternal(true);
    playing = false;
    inFmt = null;
    OboeEngine.setPlaying(deck, false);
  }

  @Override public void setPlaybackParameters(PlaybackParameters pp) {
    this.params = pp != null ? pp : PlaybackParameters.DEFAULT;
  }

  @Override public PlaybackParameters getPlaybackParameters() { return params; }

  @Override public void setVolume(float v) { volume = Math.max(0f, Math.min(1f, v)); OboeEngine.setMaster(1f); }

  @Override public void setAudioAttributes(AudioAttributes a) { if (a != null) attrs = a; }

  @Override public AudioAttributes getAudioAttributes() { return attrs; }

  @Override public boolean supportsFormat(Format fmt) { return getFormatSupport(fmt) != SINK_FORMAT_UNSUPPORTED; }

  @Override public int getFormatSupport(Format fmt) {
    if (fmt == null || fmt.sampleMimeType == null) return SINK_FORMAT_UNSUPPORTED;
    if (!MimeTypes.AUDIO_RAW.equals(fmt.sampleMimeType)) return SINK_FORMAT_UNSUPPORTED;
    if (fmt.pcmEncoding != C.ENCODING_PCM_16BIT) return SINK_FORMAT_UNSUPPORTED;
    if (fmt.channelCount < 1 || fmt.channelCount > 2) return SINK_FORMAT_UNSUPPORTED;
    return SINK_FORMAT_SUPPORTED_DIRECTLY;
  }

  /**
   * Returns end-of-source until a first buffer has set the start, and whenever the engine is not
   * running. Otherwise it adds media time for the frames consumed since the last call, scaled by
   * speed. For example, 480 new frames at 48000 Hz and speed 1.0 add 10000 µs.
   */
  @Override public long getCurrentPositionUs(boolean sourceEnded) {
    if (startMediaUs == C.TIME_UNSET || !OboeEngine.isRunning()) return C.TIME_END_OF_SOURCE;
    long frames = Math.max(0, OboeEngine.framesConsumed(deck) - framesBase);
    if (frames < lastFrames) lastFrames = frames; // consumed count fell below the last reading — rebase
    mediaUs += (frames - lastFrames) * 1_000_000d / Math.max(1, sampleRate) * params.speed;
    lastFrames = frames;
    return startMediaUs + Math.round(mediaUs);
  }

  @Override public void handleDiscontinuity() { pendingDiscontinuity = true; }

  @Override public void setListener(Listener l) { this.listener = l; }

  @Override public void setOutputStreamOffsetUs(long us) { this.outputOffsetUs = us; }

  // Tunneling, skip-silence, audio-session and aux-effect hooks are not supported.
  @Override public void enableTunnelingV21() {}

  @Override public void disableTunneling() {}

  @Override public void setSkipSilenceEnabled(boolean skip) {}

  @Override public boolean getSkipSilenceEnabled() { return false; }

  @Override public void setAudioSessionId(int id) {}

  @Override public void setAuxEffectInfo(AuxEffectInfo info) {}
}
