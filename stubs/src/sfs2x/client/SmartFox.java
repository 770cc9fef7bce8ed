// Stand-in for the SmartFox 2X Java client. It opens no socket and calls no address: connect, crypto,
// requests and the answers of the game's zone (InProcessZone, in this process) are carried as tasks
// and events on the client's event thread (one "SFSEvents" thread for every client here), as the real
// client dispatches its events on its own thread. awaitEvents() lets tests wait for that thread; a
// test may set failCrypto to make the crypto handshake fail.
package sfs2x.client;

import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox {
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SFSEvents");
        thread.setDaemon(true);
        return thread;
    });
    private static int pending;
    public static volatile boolean failCrypto;

    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    volatile boolean connected;
    volatile Room room;
    InProcessZone.Account account;

    /**
     * The debug flag is ignored here; the real client turns on its debug logging with it.
     */
    public SmartFox(boolean debug) {
    }

    /**
     * Waits until every task and event so far, and those they caused, has been handled; true when
     * there was any.
     */
    public static synchronized boolean awaitEvents() throws InterruptedException {
        boolean busy = pending > 0;
        while (pending > 0) {
            SmartFox.class.wait();
        }
        return busy;
    }

    private static void post(Runnable task) {
        synchronized (SmartFox.class) {
            pending++;
        }
        events.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (SmartFox.class) {
                    if (--pending == 0) {
                        SmartFox.class.notifyAll();
                    }
                }
            }
        });
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeAllEventListeners() {
        listeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false in this stub; the real client reports whether its BlueBox HTTP tunnel is in
     * use.
     */
    public boolean useBlueBox() {
        return false;
    }

    public Room getLastJoinedRoom() {
        return room;
    }

    public void connect(ConfigData config) {
        connect(config.host, config.port);
    }

    public void connect(String host, int port) {
        post(() -> {
            connected = true;
            dispatch(SFSEvent.CONNECTION, "success", true);
        });
    }

    public void initCrypto() {
        post(() -> dispatch(SFSEvent.CRYPTO_INIT, "success", connected && !failCrypto));
    }

    public void send(IRequest request) {
        post(() -> {
            if (connected) {
                InProcessZone.handle(this, request);
            }
        });
    }

    public void disconnect() {
        post(() -> lose("manual"));
    }

    /**
     * Drops the connection as a network failure would.
     */
    public void killConnection() {
        post(() -> lose("unknown"));
    }

    private void lose(String reason) {
        if (connected) {
            connected = false;
            InProcessZone.leave(this);
            account = null;
            dispatch(SFSEvent.CONNECTION_LOST, "reason", reason);
        }
    }

    // On the event thread: hands an event with its arguments (name, value, ...) to the listeners.
    void dispatch(String type, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        for (IEventListener listener : listeners.getOrDefault(type, List.of())) {
            try {
                listener.dispatch(new BaseEvent(type, map));
            } catch (SFSException e) {
                e.printStackTrace();
            }
        }
    }
}
