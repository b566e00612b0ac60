package com.garrelia.core.media

import com.garrelia.core.reader.ThemeSound

/**
 * Shared playback control core: pause/resume/stop/skip/shuffle with an optional crossfade.
 * The raw player and the delayed runner for the volume ramp are supplied by the caller.
 */
class PlaybackController<T>(
    private val sink: PlayerSink<T>,
    /** Delayed runner for the volume ramp; null ⇒ cut volume instantly (no crossfade). */
    private val scheduler: DelayedRunner?,
    private val onChanged: () -> Unit,
) {
    /** Playback states. */
    enum class PlaybackState { stopped, playing, paused }

    var state: PlaybackState = PlaybackState.stopped
        private set
    var sound: ThemeSound? = null
        private set
    private var items: List<T> = emptyList()
    private var index = 0
    private var wrapCount = 0
    var errorMessage: String? = null
        private set
    private var volume = DEFAULT_VOLUME

    val isPlaying: Boolean get() = state == PlaybackState.playing

    // Indices already played in the current shuffle run; cleared by load() and reset().
    private val playedIndices = HashSet<Int>()

    private var active = false
    private var prepared = false

    // Crossfade / volume-ramp state.
    private var savedVolume = DEFAULT_VOLUME
    private var fadeMillis = DEFAULT_FADE_MILLIS
    private var fading = false
    private var fadeToken = 0
    private var targetVolume = DEFAULT_VOLUME
    // crossfading: a load that loads the new item only after the fade-out.
    // fadingOut: a fade toward stop.
    private var crossfading = false
    private var fadingOut = false

    /**
     * Load a sound and its items. With [crossfade], a playing player fades out, loads the new
     * items and fades back in.
     */
    fun load(sound: ThemeSound, items: List<T>, autoplay: Boolean, crossfade: Boolean = false) {
        if (items.isEmpty()) {
            reset()
            return
        }
        // Reload when the sound is a different source, the items changed, or nothing is loaded
        // (reset clears prepared); otherwise only volume and play state are reconciled.
        if (this.sound != sound && !sound.isSameSource(this.sound) || this.items != items || !prepared) {
            val wasPlaying = state == PlaybackState.playing
            val useCrossfade = crossfade && (wasPlaying || autoplay) && fadeMillis > 0 && scheduler != null
            // wasPlaying and the ramp start are read before finishFade, which may load, reset or
            // change the volume.
            val ramp = savedVolume
            finishFade()
            if (useCrossfade) {
                this.sound = sound; this.items = items; index = 0; wrapCount = 0
                playedIndices.clear(); errorMessage = null
                targetVolume = sound.volume.coerceIn(0.0, 1.0)
                // The player keeps its current level; with fading set, setVolume only retargets
                // until the ramp ends.
                volume = targetVolume; crossfading = true; fadingOut = false; fading = true
                // A new token turns steps still queued from an earlier ramp into no-ops.
                val token = ++fadeToken
                // Only an audible player fades out; otherwise the new item loads and fades in at
                // once.
                if (wasPlaying) scheduleFade(ramp, { 0.0 }, token) { onFadeComplete(token, autoplay) }
                else onFadeComplete(token, autoplay)
                onChanged(); return
            }
            this.sound = sound; this.items = items; index = 0; wrapCount = 0; playedIndices.clear()
            errorMessage = null; state = PlaybackState.stopped
            loadTrack(0); setVolume(sound.volume)
            if (autoplay) startPlayback()
            onChanged(); return
        }
        this.sound = sound
        if (fading) {
            if (fadingOut) { resetFade(); setVolume(sound.volume) }
            else targetVolume = sound.volume.coerceIn(0.0, 1.0)
            onChanged(); return
        }
        setVolume(sound.volume)
        if (autoplay && state != PlaybackState.playing) {
            if (state == PlaybackState.paused) resume() else playFromStart()
        }
        onChanged()
    }

    /** Shorthand for loading with autoplay. */
    fun loadAndPlay(sound: ThemeSound, items: List<T>) = load(sound, items, autoplay = true)

    // ── Crossfade ramp (DelayedRunner, 12 steps over ~600 ms) ─────

    private fun scheduleFade(from: Double, to: () -> Double, token: Int, done: () -> Unit) {
        // Without a runner the ramp is skipped and done runs immediately.
        val sched = scheduler ?: return done()
        fun step(i: Int) {
            // Each step waits fadeMillis/12, so 600 ms gives 50 ms steps.
            sched.after(fadeMillis / 12) {
                if (token != fadeToken) return@after
                // Step i sets from + (to - from)·i/12; from 0.3 to 0, step 6 gives 0.15. to is
                // read each step, so a retarget is followed during fade-in.
                applyVolume(from + (to() - from) * i / 12)
                if (i >= 12) done() else step(i + 1)
            }
        }
        step(1)
    }

    private fun resetFade() {
        // Bumping the token cancels every queued step and completion of the old ramp.
        fading = false; fadeToken++; crossfading = false; fadingOut = false
    }

    /**
     * Jumps a pending fade to its end: a fade-out resets, a pending crossfade loads the new first
     * item now and keeps playing if it was.
     */
    private fun finishFade() {
        if (!fading) return
        val hadFadeOut = fadingOut
        val hadCrossfade = crossfading
        resetFade()
        if (hadFadeOut) { reset(); return }
        if (hadCrossfade) {
            val resume = state == PlaybackState.playing
            loadTrack(0)
            if (resume) sink.play() else state = PlaybackState.stopped
        }
        setVolume(targetVolume)
    }

    /** Quiet a playing player out before stopping. */
    fun fadeOutAndStop() {
        if (state != PlaybackState.playing || fadeMillis <= 0 || scheduler == null) { reset(); return }
        finishFade()
        // finishFade can itself reset the player, so the state is checked again.
        if (state != PlaybackState.playing) { reset(); return }
        val ramp = savedVolume; fading = true; crossfading = false; fadingOut = true
        val token = ++fadeToken
        scheduleFade(ramp, { 0.0 }, token) { reset() }
        onChanged()
    }

    /** Pause; a pending fade is finished first. */
    fun pause() {
        finishFade()
        if (state != PlaybackState.playing) return
        sink.pause()
        state = PlaybackState.paused
        onChanged()
    }

    /** Resume from pause, or start a stopped source from the beginning; a pending fade is finished first. */
    fun resume() {
        finishFade()
        when (state) {
            PlaybackState.paused -> startPlayback()
            PlaybackState.stopped -> playFromStart()
            PlaybackState.playing -> Unit
        }
        onChanged()
    }

    /** Stop and rewind; a pending fade is finished first. */
    fun stop() {
        finishFade()
        sink.pause()
        // Rewinds without releasing, so prepared stays true.
        if (items.isNotEmpty()) { index = 0; loadTrack(0) }
        state = PlaybackState.stopped
        onChanged()
    }

    fun playFromStart() {
        finishFade()
        if (items.isEmpty()) return
        index = 0
        loadTrack(0)
        startPlayback()
        onChanged()
    }

    /** Discard playback and release the raw player immediately. */
    fun reset() {
        // Releasing clears prepared, so the next load reloads even identical items.
        resetFade(); sink.pause(); sink.release(); prepared = false; playedIndices.clear()
        errorMessage = null; sound = null; items = emptyList(); index = 0; active = false
        state = PlaybackState.stopped; onChanged()
    }

    /** Set player volume directly; retarget the ramp while fading. */
    fun setVolume(value: Double) {
        volume = value.coerceIn(0.0, 1.0)
        // While fading only the target moves; the ramp or finishFade applies it.
        if (fading) { targetVolume = volume; return }
        applyVolume(volume)
    }

    private fun applyVolume(value: Double) {
        // savedVolume is the level a later fade-out starts from.
        savedVolume = value
        sink.setVolume(value)
    }

    /** Active sound-source id while armed. */
    var sourceId: String? = null
        private set

    /**
     * Select the active source and load its playlist. With [crossfadePage], a playing handoff
     * crossfades and a missing sound fades out before stopping.
     */
    fun loadSource(id: String, sound: ThemeSound?, items: List<T>, crossfadePage: Boolean = false) {
        sourceId = id
        if (sound == null) {
            if (crossfadePage) fadeOutAndStop() else reset()
            return
        }
        // Keeps playing across a source switch if already playing.
        load(sound, items, autoplay = sound.playsWhenReading || isPlaying, crossfade = crossfadePage)
    }

    /**
     * Reconcile a re-emitted source without reloading an unchanged prepared player.
     */
    fun updateSource(id: String, sound: ThemeSound?, items: List<T>) {
        val currentSound = this.sound
        val unchanged = sourceId == id && sound != null && currentSound != null &&
            sound.isSameSource(currentSound) && this.items == items && prepared
        // Crossfade only when the same source id re-emits new content; sourceId is compared before
        // loadSource overwrites it.
        if (!unchanged) { loadSource(id, sound, items, crossfadePage = sourceId == id); return }
        this.sound = sound
        // A pending fade-out toward stop is cancelled and the volume restored.
        if (fading && fadingOut) resetFade()
        setVolume(sound.volume)
        onChanged()
    }

    /** Stop and discard the given source only — no-op when [id] is not the current arming. */
    fun stopSource(id: String) {
        // Ignores a stop for a source that is no longer armed.
        if (sourceId != id) return
        sourceId = null
        reset()
    }

    /** Move to the next sequential item, or replay the current item when it is the only one or a crossfade is pending. */
    fun skipNext() {
        if (state != PlaybackState.playing || items.isEmpty()) return
        // While crossfading the new items are set but not yet loaded, so the current item restarts
        // instead of cutting in early.
        if (items.size == 1 || crossfading) {
            wrapCount++; sink.replay(); sink.play(); onChanged(); return
        }
        index = (index + 1) % items.size
        if (index == 0) wrapCount++
        loadTrack(index)
        sink.play(); onChanged()
    }

    /** Move to the next item not yet played in this run; when none is left, stop and set [errorMessage]. */
    fun shuffleNext() {
        if (items.isEmpty() || crossfading) return
        playedIndices.add(index)
        // Scans forward from index+1, wrapping: size 4, index 2, played {0,2} checks 3,0,1,2 and
        // takes 3.
        var next = ((index + 1)..(index + items.size)).map { it % items.size }
            .firstOrNull { it !in playedIndices }
        if (next == null) {
            sink.pause(); state = PlaybackState.stopped
            errorMessage = "None of it can be played on this device."
            onChanged(); return
        }
        // next <= index means the scan wrapped past the end.
        if (next <= index) wrapCount++
        index = next
        loadTrack(index)
        // When not playing the item is only loaded, not started.
        if (state == PlaybackState.playing) sink.play()
        onChanged()
    }

    private fun startPlayback() { sink.play(); state = PlaybackState.playing }
    private fun loadTrack(target: Int) { sink.loadItem(items[target]); prepared = true }

    private fun onFadeComplete(token: Int, autoplay: Boolean) {
        if (token != fadeToken) return
        // The new first item starts silent; stopped holds unless autoplay starts it.
        crossfading = false; loadTrack(0); applyVolume(0.0); state = PlaybackState.stopped
        if (!autoplay) { resetFade(); setVolume(targetVolume) }
        else {
            startPlayback()
            // The fade-in reuses the token, so any newer load or reset cancels it.
            scheduleFade(0.0, { targetVolume }, token) {
                resetFade(); setVolume(targetVolume); onChanged()
            }
        }
        onChanged()
    }

    companion object {
        private const val DEFAULT_VOLUME = 0.3
        private const val DEFAULT_FADE_MILLIS = 600L
    }
}
