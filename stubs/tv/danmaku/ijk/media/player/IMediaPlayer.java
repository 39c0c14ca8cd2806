/*
 * Stand-in for the ijkplayer video player's interface (tv.danmaku.ijk.media.player.IMediaPlayer), a
 * native renderer that is not served here: only the listener types that com.dalrorio.player calls.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer player);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer player, int what, int extra);
    }

    interface OnFrameListener {
        void onFrame(IMediaPlayer player, int width, int height, byte[] data);
    }
}
