/*
 * Mutes a MediaViewVideoRenderer when it is bound. It then reports through the callback whether
 * the renderer was already muted, together with its duration.
 */
package p.haeg.w

import com.facebook.ads.MediaViewVideoRenderer

internal class VideoMuteController(playerParams: PlayerParams) :
    BasePlayerAdapter(playerParams), PlayerLifecycle {

    override fun bindPlayer(player: Any?, callback: PlaybackCallback) {
        // The availability check comes before any reference to MediaViewVideoRenderer, so the
        // renderer class is not loaded when its library is absent.
        if (player == null || !ClassAvailability.isAvailable("com.facebook.ads.MediaViewVideoRenderer")) return
        withPlayerClass(MediaViewVideoRenderer::class.java, player) { renderer ->
            renderer?.apply { observePlayer(this, callback) }
        }
    }

    private fun observePlayer(player: MediaViewVideoRenderer, callback: PlaybackCallback) {
        val playbackStatus = player.muteAndGetState()
        val videoDuration = player.duration
        sendPlaybackState(callback, playbackStatus, videoDuration)
    }

    // Mutes the player and reports whether it had already been muted
    private fun MediaViewVideoRenderer.muteAndGetState(): MuteState {
        val wasAlreadyMuted = this.volume == 0f
        // Example: volume 0.5 is set to 0 and reported as UnMuted, while volume 0 is left as is
        // and reported as Muted.
        return if (wasAlreadyMuted) {
            MuteState.Muted
        } else {
            this.volume = 0f
            MuteState.UnMuted
        }
    }


    private fun sendPlaybackState(
        callback: PlaybackCallback,
        status: MuteState,
        duration: Long
    ) {
        callback.onPlaybackState(
            PlaybackState(
                status,
                true,
                duration,
            )
        )
    }

    override fun onStop() {
        clearPlayer()
    }
}
