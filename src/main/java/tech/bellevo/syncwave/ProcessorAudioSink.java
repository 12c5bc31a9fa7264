package tech.bellevo.syncwave;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.audio.AudioSink;

import java.nio.ByteBuffer;

/**
 * Runs audio through an {@link AudioProcessor} chain in front of a downstream {@link AudioSink}
 * (the channel router, and {@link TempoProcessor}).
 *
 * <p>Processed output that the downstream does not take in full is staged as {@code pendingOut}
 * and drained before new input is accepted; {@code hasPendingData()} reports it meanwhile.
 */
final class ProcessorAudioSink implements AudioSink {
    private final AudioSink downstream;
    private final AudioProcessor[] processors;

    private ByteBuffer pendingOut;   // fully-processed PCM staged for the downstream to drain
    private long pendingPts;
    /** PTS of the first buffer since the last configure/flush/discontinuity; used as the
     *  timestamp of processed output. */
    private long headPts = C.TIME_UNSET;
    private long streamOffsetUs;
    private boolean pendingInputEnded;

    public ProcessorAudioSink(AudioSink downstream, AudioProcessor[] processors) {
        this.downstream = downstream;
        // A null chain becomes empty, so every buffer takes the bypass path.
        this.processors = processors == null ? new AudioProcessor[0] : processors;
    }

    /** Feed pendingOut downstream. true = fully consumed (safe to produce more). */
    private boolean drainPending(long pts, int audioBufferSize)
            throws InitializationException, WriteException {
        if (pendingOut == null || !pendingOut.hasRemaining()) { pendingOut = null; return true; }
        // A staged time of 0 is treated as unset, and the caller's time is used instead.
        if (!downstream.handleBuffer(pendingOut, pendingPts != 0 ? pendingPts : pts, audioBufferSize))
            return false;                              // downstream full — keep it staged
        if (!pendingOut.hasRemaining()) pendingOut = null;
        // Partial consumption keeps the rest staged and reports false.
        return pendingOut == null;
    }

    @Override
    public boolean hasPendingData() {
        return (pendingOut != null && pendingOut.hasRemaining()) || downstream.hasPendingData();
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels)
            throws ConfigurationException {
        AudioProcessor.AudioFormat f = new AudioProcessor.AudioFormat(inputFormat.sampleRate,
                inputFormat.channelCount, inputFormat.pcmEncoding);
        try {
            // Each processor's output format feeds the next. The flush makes the new configuration
            // take effect.
            for (AudioProcessor p : processors) { f = p.configure(f); p.flush(); }
        } catch (AudioProcessor.UnhandledAudioFormatException e) {
            throw new ConfigurationException(e, inputFormat);
        }
        Format out = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setPcmEncoding(f.encoding).setChannelCount(f.channelCount)
                .setSampleRate(f.sampleRate).build();
        // The downstream is set up for the processed format, not the input format.
        downstream.configure(out, specifiedBufferSize, null);
        pendingOut = null;
        headPts = C.TIME_UNSET;
        pendingInputEnded = false;
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int audioBufferSize)
            throws InitializationException, WriteException {
        // Staged output must reach the downstream before new input is processed, or audio would be
        // reordered. Returning false makes the caller offer the same buffer again.
        if (!drainPending(presentationTimeUs, audioBufferSize)) return false;  // downstream backlogged
        // Fixed at the first buffer after configure, flush or a discontinuity. All processed
        // output is stamped with it, not with each buffer's own time.
        if (headPts == C.TIME_UNSET) headPts = presentationTimeUs;
        long drainedPts = headPts;

        for (AudioProcessor p : processors) {                                 // tell each router the
            // The router is told the media time (presentation time minus the stream offset) before
            // it is given this input.
            if (p instanceof ChannelRouter)                                    // input's media time
                ((ChannelRouter) p).setInputTime(presentationTimeUs - streamOffsetUs);
        }
        // Chain the input through every active processor.
        ByteBuffer cur = buffer;
        for (AudioProcessor p : processors) {
            if (!p.isActive()) continue;
            if (cur.hasRemaining()) p.queueInput(cur);
            cur = p.getOutput();
        }

        // The buffer is only unchanged when no processor is active, and that includes an empty
        // chain.
        if (cur == buffer) {
            // Bypassed: hand the input straight to the downstream.
            return downstream.handleBuffer(buffer, presentationTimeUs, audioBufferSize);
        }
        // Empty output, such as a processor still gathering input, skips the downstream. Output
        // the downstream only partly takes is staged.
        if (cur.hasRemaining() && !downstream.handleBuffer(cur, drainedPts, audioBufferSize)) {
            if (cur.hasRemaining()) { pendingOut = cur; pendingPts = drainedPts; }
            return false;                  // staged; drained on the next call
        }
        // true only once the processors have taken all the input; otherwise the caller resends the
        // rest.
        return !buffer.hasRemaining();
    }

    @Override
    public void playToEndOfStream() throws WriteException {
        if (!drainStaged()) return;                // flush staged PCM first
        // The flag is set before the tail is drained, so a retry after a backlogged downstream
        // never queues end of stream twice.
        if (!pendingInputEnded) {                   // run processor EOS exactly once (tempo tail)
            ByteBuffer cur = null;
            for (AudioProcessor p : processors) {
                if (!p.isActive()) continue;
                // Each processor gets its predecessor's final output before its own end of stream,
                // so the tempo tail passes through the later stages.
                if (cur != null && cur.hasRemaining()) p.queueInput(cur);
                p.queueEndOfStream();
                cur = p.getOutput();
            }
            pendingInputEnded = true;
            // If the tail cannot be taken in full, return; the next call drains it before the
            // downstream's end of stream.
            if (cur != null && cur.hasRemaining()) { pendingOut = cur; if (!drainStaged()) return; }
        }
        downstream.playToEndOfStream();
    }

    // At end of stream a downstream that cannot start is reported as a write failure.
    private boolean drainStaged() throws WriteException {
        try { return drainPending(0, 1); } catch (InitializationException e) {
            WriteException w = new WriteException(e.audioTrackState, e.format, e.isRecoverable);
            w.initCause(e);
            throw w;
        }
    }

    @Override
    public boolean isEnded() { return pendingOut == null && downstream.isEnded(); }

    @Override
    public void flush() {
        for (AudioProcessor p : processors) p.flush();
        pendingOut = null;
        headPts = C.TIME_UNSET;
        pendingInputEnded = false;
        downstream.flush();
    }

    @Override public void reset() {
        for (AudioProcessor p : processors) p.reset();
        pendingOut = null;
        pendingInputEnded = false;
        downstream.reset();
    }

    @Override public void release() {
        for (AudioProcessor p : processors) p.reset();
        pendingOut = null;
        downstream.release();
    }

    @Override public void pause() { downstream.pause(); }
    @Override public void play() { downstream.play(); }
    @Override public void setVolume(float volume) { downstream.setVolume(volume); }

    @Override
    public void setPlaybackParameters(PlaybackParameters parameters) {
        PlaybackParameters p = parameters != null ? parameters : PlaybackParameters.DEFAULT;
        // Speed and pitch also go downstream, so the downstream keeps reporting them.
        for (AudioProcessor proc : processors)                 // keep the tempo processor in sync
            if (proc instanceof TempoProcessor)                // (it runs in the AudioProcessor chain,
                ((TempoProcessor) proc).set(p.speed, p.pitch); // not via the downstream player)
        downstream.setPlaybackParameters(p);
    }
    @Override public void setListener(Listener listener) { downstream.setListener(listener); }
    @Override public PlaybackParameters getPlaybackParameters() { return downstream.getPlaybackParameters(); }
    @Override public void setSkipSilenceEnabled(boolean enabled) { downstream.setSkipSilenceEnabled(enabled); }
    @Override public boolean getSkipSilenceEnabled() { return downstream.getSkipSilenceEnabled(); }
    @Override public AudioAttributes getAudioAttributes() { return downstream.getAudioAttributes(); }
    @Override public void setAudioAttributes(AudioAttributes a) { downstream.setAudioAttributes(a); }
    @Override public void setAudioSessionId(int sessionId) { downstream.setAudioSessionId(sessionId); }
    @Override public void setAuxEffectInfo(AuxEffectInfo info) { downstream.setAuxEffectInfo(info); }
    @Override public void enableTunnelingV21() { downstream.enableTunnelingV21(); }
    @Override public void disableTunneling() { downstream.disableTunneling(); }
    @Override public long getCurrentPositionUs(boolean sourceEnded) { return downstream.getCurrentPositionUs(sourceEnded); }
    /**
     * Kept for the media-time calculation given to the routers.
     */
    @Override public void setOutputStreamOffsetUs(long o) { streamOffsetUs = o; downstream.setOutputStreamOffsetUs(o); }
    @Override public void handleDiscontinuity() {
        for (AudioProcessor p : processors) p.flush();
        pendingOut = null;
        headPts = C.TIME_UNSET;
        downstream.handleDiscontinuity();
    }
    @Override public boolean supportsFormat(Format format) { return downstream.supportsFormat(format); }
    @Override public int getFormatSupport(Format format) { return downstream.getFormatSupport(format); }
}
