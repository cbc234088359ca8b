// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A data channel that keeps what it is sent. Messages from the peer reach the app when a test calls
 * the registered observer's onMessage (see getObserver()).
 */
public class DataChannel {

    /** Options for a new channel; the app uses the defaults. */
    public static class Init {
    }

    /** One message. */
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /** Channel events. */
    public interface Observer {
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    private final List<Buffer> sent = new ArrayList<Buffer>();
    private Observer observer;

    public DataChannel() {
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /** The observer last registered, or null. */
    public Observer getObserver() {
        return observer;
    }

    /** Keeps the buffer; nothing is sent anywhere. */
    public boolean send(Buffer buffer) {
        sent.add(buffer);
        return true;
    }

    /** The buffers given to send, oldest first. */
    public List<Buffer> getSent() {
        return sent;
    }

    /** Nothing is ever queued. */
    public long bufferedAmount() {
        return 0;
    }
}
