// Test stand-in for the WebRTC native engine (JVM tests only; the app builds against the real AAR).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The tests' handle on the stand-in engine, and its signaling thread.
 *
 * <p>All stand-in callbacks (SdpObserver, PeerConnection.Observer, DataChannel.Observer,
 * RTCStatsCollectorCallback, VideoSink) run on one background thread, "webrtc-signaling-stub", as
 * the real engine runs them on its own threads; they never run on the app's main looper. A
 * callback that throws is printed and kept; the next flush() rethrows it.
 *
 * <p>The peer side: sentMessages reads what the app sent on a data channel, sendFromPeer delivers
 * a text message to the app's observer of that channel on the latest peer connection.
 */
public final class StubWebRtc {
    private static final long WAIT_SECONDS = 30;
    private static final List<PeerConnection> PEER_CONNECTIONS = new CopyOnWriteArrayList<>();
    private static final List<Throwable> FAILURES = new CopyOnWriteArrayList<>();
    private static volatile Thread signalingThread;
    private static final ThreadPoolExecutor SIGNALING = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "webrtc-signaling-stub");
                thread.setDaemon(true);
                signalingThread = thread;
                return thread;
            });

    private StubWebRtc() {
    }

    /** The most recently created peer connection; throws if none was created since reset(). */
    public static PeerConnection latestPeerConnection() {
        if (PEER_CONNECTIONS.isEmpty()) {
            throw new IllegalStateException("No PeerConnection has been created");
        }
        return PEER_CONNECTIONS.get(PEER_CONNECTIONS.size() - 1);
    }

    /** The UTF-8 texts the app sent on the connection's channel with this label (empty if no such channel). */
    public static List<String> sentMessages(PeerConnection connection, String label) {
        return call(() -> {
            List<String> messages = new ArrayList<>();
            for (DataChannel channel : connection.dataChannels()) {
                if (channel.label.equals(label)) {
                    messages.addAll(channel.sentMessages());
                }
            }
            return messages;
        });
    }

    /**
     * Delivers a text message from the peer to the app on the latest connection's channel with this
     * label. Returns once the app's observer has been called.
     */
    public static void sendFromPeer(String label, String text) {
        PeerConnection connection = latestPeerConnection();
        call(() -> {
            for (DataChannel channel : connection.dataChannels()) {
                if (channel.label.equals(label)) {
                    channel.receiveFromPeer(text);
                    return null;
                }
            }
            throw new IllegalArgumentException("The app created no data channel labelled '" + label + "'");
        });
    }

    /** The ICE servers the latest connection was configured with. */
    public static List<PeerConnection.IceServer> iceServers() {
        return new ArrayList<>(latestPeerConnection().configuration.iceServers);
    }

    /** Whether the latest connection has been closed. */
    public static boolean isClosed() {
        return latestPeerConnection().isClosed();
    }

    /**
     * Waits until the signaling thread has nothing left to do, including work queued by the work it
     * ran. Then rethrows, as an AssertionError, the first exception a callback threw since the last
     * flush. Callbacks only post to the app's main looper, so idle the looper after this.
     */
    public static void flush() {
        drain();
        if (!FAILURES.isEmpty()) {
            Throwable first = FAILURES.get(0);
            FAILURES.clear();
            throw new AssertionError("A WebRTC callback threw on the stand-in's signaling thread", first);
        }
    }

    /** Lets queued work finish, then forgets all peer connections and callback failures. */
    public static void reset() {
        drain();
        PEER_CONNECTIONS.clear();
        FAILURES.clear();
    }

    // ---- Used by the stand-in classes ----

    static void register(PeerConnection connection) {
        PEER_CONNECTIONS.add(connection);
    }

    /** Queues work on the signaling thread; what it throws is kept for flush(). */
    static void post(Runnable task) {
        SIGNALING.execute(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                FAILURES.add(failure);
                System.err.println("WebRTC stand-in: a callback threw on the signaling thread");
                failure.printStackTrace();
            }
        });
    }

    /** Runs work on the signaling thread and waits for its result, as the real engine's blocking calls do. */
    static <T> T call(Callable<T> task) {
        if (Thread.currentThread() == signalingThread) {
            try {
                return task.call();
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }
        Future<T> result = SIGNALING.submit(task);
        try {
            return result.get(WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (TimeoutException failure) {
            throw new IllegalStateException("The stand-in's signaling thread did not answer within "
                    + WAIT_SECONDS + " s; is a callback blocked?", failure);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(failure);
        }
    }

    private static void drain() {
        if (Thread.currentThread() == signalingThread) {
            throw new IllegalStateException("flush() and reset() cannot run on the signaling thread");
        }
        // Each round waits for everything queued before it; work queued meanwhile needs another round.
        for (int round = 0; round < 1000; round++) {
            call(() -> null);
            if (SIGNALING.getQueue().isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("The stand-in's signaling thread keeps queueing work");
    }
}
