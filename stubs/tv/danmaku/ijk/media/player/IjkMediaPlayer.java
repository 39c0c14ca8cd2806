/*
 * Stand-in for the ijkplayer video player (tv.danmaku.ijk.media.player.IjkMediaPlayer), a native
 * renderer that is not served here. It decodes nothing: preparing opens a connection to the stream's
 * host and port (rtsp 554 and http 80 unless the URL gives one); it reports prepared and, with
 * "start-on-prepared", plays while the server keeps the connection, then completion when the server
 * ends it; a connection that fails reports an error, and completion after it unless the error
 * listener handles it. Listeners are called on the thread that made the player.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler handler = new Handler();
    private final Map<String, Long> options = new HashMap<>();
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnFrameListener onFrame;
    private URI source;
    private Socket socket;
    private boolean preparing;
    private volatile boolean playing;
    private boolean released;

    /**
     * The category is ignored in this stub, so options of the same name under different categories
     * overwrite each other, unlike ijkplayer, which keeps format, codec, player and sws options
     * apart and passes them to the native player.
     */
    public void setOption(int category, String name, long value) {
        options.put(name, value);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnFrameListener(OnFrameListener listener) {
        onFrame = listener;
    }

    public void enable_nv21_notify(boolean enabled) {
        setOption(OPT_CATEGORY_PLAYER, "nv21-notify", enabled ? 1 : 0);
    }

    public void draw_by_user(boolean enabled) {
        setOption(OPT_CATEGORY_PLAYER, "draw-by-user", enabled ? 1 : 0);
    }

    /**
     * This stub has an empty body and draws nothing on the holder's surface, unlike ijkplayer,
     * which renders the video onto it.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void setDataSource(String path) throws IOException {
        if (source != null || released) {
            throw new IllegalStateException("data source already set");
        }
        URI uri = URI.create(path);
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("no host in " + path);
        }
        source = uri;
    }

    /**
     * Unlike ijkplayer, which demuxes and decodes the stream natively, this stub only opens a
     * connection and reads and discards its bytes.
     */
    public void prepareAsync() {
        if (source == null || preparing || playing || released) {
            throw new IllegalStateException("not ready to prepare");
        }
        preparing = true;
        final URI uri = source;
        final int port = uri.getPort() > 0 ? uri.getPort() : "http".equals(uri.getScheme()) ? 80 : 554;
        new Thread("IjkMediaPlayer") {
            @Override
            public void run() {
                Socket connection = new Socket();
                try {
                    connection.connect(new InetSocketAddress(uri.getHost(), port), 5000);
                } catch (IOException e) {
                    post(false, connection);
                    return;
                }
                post(true, connection);
                try {
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) >= 0) {
                        // the stream's data is not decoded
                    }
                } catch (IOException e) {
                    // closed by stop, reset or release
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playing && socket == connection) {
                            playing = false;
                            if (onCompletion != null) {
                                onCompletion.onCompletion(IjkMediaPlayer.this);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void post(final boolean connected, final Socket connection) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!preparing) {
                    close(connection);
                    return;
                }
                preparing = false;
                if (connected) {
                    socket = connection;
                    Long start = options.get("start-on-prepared");
                    playing = start != null && start != 0;
                    if (onPrepared != null) {
                        onPrepared.onPrepared(IjkMediaPlayer.this);
                    }
                } else if (onError == null || !onError.onError(IjkMediaPlayer.this, MEDIA_ERROR_IO, 0)) {
                    if (onCompletion != null) {
                        onCompletion.onCompletion(IjkMediaPlayer.this);
                    }
                }
            }
        });
    }

    private static void close(Socket connection) {
        try {
            connection.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
        preparing = false;
        if (socket != null) {
            close(socket);
            socket = null;
        }
    }

    public void reset() {
        stop();
        source = null;
    }

    public void release() {
        reset();
        released = true;
    }
}
