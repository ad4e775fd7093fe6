/*
 * Set up by JUnit as a rule for each test, this class holds what the job tests drive the app
 * through. open records each screen it builds so that after can destroy it. waitFor advances
 * Robolectric's paused main looper by the wall time that has passed, so work the app's own threads
 * post there gets run. event polls the Pinpoint client behind Amplify Analytics. http and rtmp
 * start loopback servers. after takes the screens down, waits until FrameRenderer's static
 * instance is none the screens held, and only then closes the servers.
 */
package com.valtaro.android.vlive;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amplifyframework.core.Amplify;
import com.sun.net.httpserver.HttpServer;
import com.valtaro.android.vlive.activity.LiveMainActivity;
import com.valtaro.android.vlive.render.FrameRenderer;
import com.valtaro.android.vlive.widget.CameraView;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the app as a phone starts it, its screens (destroyed after the test),
 * the main looper run in real time while the app's threads work, the analytics events it records,
 * and the servers it reaches, on loopback.
 */
public class Jobs extends ExternalResource {
    /**
     * Both servers bind only this address, and the URLs handed to the app use it.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Wall-clock milliseconds at rule creation, once per test. event compares it with each event's
     * local_time so events recorded by earlier tests are skipped.
     */
    private final long mStart = System.currentTimeMillis();
    /**
     * Screens built by open, taken through pause, stop and destroy in after.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    /**
     * Closed in after, once the screens are gone.
     */
    private final List<Closeable> mServers = new ArrayList<>();

    /**
     * The app on the phone (phone.Device); the system's last crash handler (which keeps what it
     * gets) is in place before the app's.
     */
    public static class App extends phone.Device {
        /**
         * Static so the lambda and the tests can reach it without the instance. Cleared on each
         * attach because every test gets a new application while this list lives on.
         */
        static final List<Throwable> sCrashes = new CopyOnWriteArrayList<>();

        @Override
        public void attachBaseContext(Context base) {
            sCrashes.clear();
            // Set before super.attachBaseContext, so any handler the app installs during its own
            // start finds this one as the default it replaces.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                sCrashes.add(e);
                e.printStackTrace();
            });
            super.attachBaseContext(base);
        }
    }

    public <T extends Activity> T open(Class<T> screen) {
        // setup takes the activity through create, start, post-create, resume and becoming visible
        // before returning it.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /** Opens the live screen and waits for a camera frame drawn through the beauty filter. */
    public LiveMainActivity openWithPreview() {
        LiveMainActivity live = open(LiveMainActivity.class);
        waitForFrame();
        return live;
    }

    public void waitForFrame() {
        // mBeautyFilter becomes non-null once a frame has gone through the beauty filter, which is
        // what callers wait on.
        waitFor("a camera frame through the beauty filter", () -> FrameRenderer.getInstance().mBeautyFilter != null);
    }

    /** Runs the main looper in step with real time until done holds, for at most 30 s. */
    public void waitFor(String what, BooleanSupplier done) {
        long start = System.nanoTime();
        // done is checked before each sleep, so a supplier that is already true returns at once
        // without running the looper. last and now bound the slice of real time each pass hands to
        // the looper.
        for (long last = start, now = start; !done.getAsBoolean(); last = now) {
            // The 30 s limit is measured from the first call and checked before each sleep, so the
            // final pass may run a little past it.
            if (now - start > 30_000_000_000L) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            now = System.nanoTime();
            // idleFor runs the main looper's due messages and advances its clock by the real time
            // elapsed. Delayed messages therefore fire about when they would on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
        }
    }

    /** The content of the popup window shown last. */
    public static View popup() {
        // Robolectric remembers the latest popup window shown; with none, getLatestPopupWindow
        // gives null and this call throws.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Waits for an analytics event of this type and arg1 recorded during the test; its attributes. */
    public JSONObject event(String type, String arg1) {
        JSONObject[] found = new JSONObject[1];
        // The Pinpoint plugin's escape hatch is its AnalyticsClient, whose getAllEvents lists what
        // has been recorded.
        AnalyticsClient client = (AnalyticsClient) Amplify.Analytics.getPlugin("awsPinpointAnalyticsPlugin").getEscapeHatch();
        waitFor(type + " event " + arg1, () -> {
            // Every poll rescans all events and keeps the last match, so a later event with the
            // same type and arg1 wins over an earlier one.
            for (JSONObject event : client.getAllEvents()) {
                JSONObject attributes = event.optJSONObject("attributes");
                if (type.equals(event.optString("event_type")) && arg1.equals(attributes.optString("arg1"))
                        && Long.parseLong(attributes.optString("local_time", "0")) >= mStart) {
                    found[0] = attributes;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Serves body at every path; the paths asked for go to asked. Returns the base URL. */
    public String http(byte[] body, List<String> asked) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before any response is sent. A list whose add blocks, as one
            // test in LiveJobsTest uses, therefore holds the response back.
            asked.add(exchange.getRequestURI().getPath());
            // A fixed length equal to body.length, so the client reads exactly the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // stop(0) closes at once, without waiting for exchanges in progress.
        mServers.add(() -> server.stop(0));
        // Paths are appended to this base, such as base + "/1.png".
        return "http://" + LOOPBACK + ":" + server.getAddress().getPort();
    }

    public RtmpServer rtmp() throws IOException {
        RtmpServer server = new RtmpServer();
        mServers.add(server);
        return server;
    }

    @Override
    protected void after() {
        // A camera view releases its renderer when its screen goes; the next screen gets another.
        List<FrameRenderer> released = new ArrayList<>();
        for (ActivityController<?> screen : mScreens) {
            // The renderer is taken before destroy, while the view still holds it.
            CameraView camera = screen.get().findViewById(R.id.camera_view);
            if (camera != null) {
                released.add(camera.mFrameRender);
            }
            // Steps each screen down in lifecycle order, as the system would when it goes.
            screen.pause().stop().destroy();
        }
        // mInstance is private, so it is read by reflection. The wait ends once it is none of the
        // renderers collected, whether it is now null or a new instance.
        waitFor("the renderer's release", () -> !released.contains(
                ReflectionHelpers.<FrameRenderer>getStaticField(FrameRenderer.class, "mInstance")));
        // Servers close after the screens, so no stream or download is cut off while the app still
        // runs. Close errors are ignored.
        for (Closeable server : mServers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * An RTMP server for one publisher on loopback, giving up after 30 s of silence: it answers
     * connect, createStream and publish, then counts the audio and video messages.
     */
    public static class RtmpServer implements Closeable {
        /**
         * Port 0 picks a free port, and a backlog of 1 matches the single publisher served.
         */
        private final ServerSocket mServer = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
        /**
         * Volatile because close runs on the test thread while serve sets this on its own thread.
         */
        private volatile Socket mClient;
        /**
         * Counted on the server thread and read by tests through get(), hence atomic.
         */
        public final AtomicInteger mAudio = new AtomicInteger();
        public final AtomicInteger mVideo = new AtomicInteger();
        /**
         * The last video payload taken as an AVC sequence header; videoSize parses it.
         */
        public volatile byte[] mAvcConfig;
        /**
         * Set when the publisher sends deleteStream, which marks the end of a live.
         */
        public volatile boolean mDeleted;

        RtmpServer() throws IOException {
            // After 30 s with no connection, accept throws a SocketTimeoutException; serve catches
            // it as an IOException and prints it.
            mServer.setSoTimeout(30_000);
            Thread thread = new Thread(this::serve, "rtmp_test_server");
            // A daemon thread, so a server left waiting never keeps the test JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        public String url() {
            // Uses the bound port, with "live" as the application path the publisher connects to.
            return "rtmp://" + LOOPBACK + ":" + mServer.getLocalPort() + "/live";
        }

        private void serve() {
            try (Socket client = mServer.accept()) {
                mClient = client;
                client.setSoTimeout(30_000);
                DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
                OutputStream out = client.getOutputStream();
                byte[] c1 = new byte[1536];
                // The handshake: one byte of C0, then the 1536 bytes of C1.
                in.readUnsignedByte();
                in.readFully(c1);
                // Answers with S0, a zeroed S1, and S2 echoing C1, in one flush.
                out.write(3);
                out.write(new byte[1536]);
                out.write(c1);
                out.flush();
                // C2 is read and ignored.
                in.readFully(new byte[1536]);
                // The RTMP default chunk size, which applies until the publisher sends a
                // set-chunk-size message.
                int chunkSize = 128;
                // The publisher starts each message with a full header and goes on in type 3 chunks.
                while (in.read() >= 0) {
                    byte[] header = new byte[11];
                    in.readFully(header);
                    // Bytes 0 to 2 of the 11-byte header are the timestamp, 3 to 5 the big-endian
                    // 24-bit length, 6 the message type and 7 to 10 the stream id.
                    int length = (header[3] & 0xff) << 16 | (header[4] & 0xff) << 8 | header[5] & 0xff;
                    byte[] payload = new byte[length];
                    // A 300-byte message at chunk size 128 is read as 128 bytes, then a skipped
                    // byte and 128 more, then another skipped byte and the last 44.
                    for (int pos = 0; pos < length; pos += Math.min(chunkSize, length - pos)) {
                        if (pos > 0) {
                            // Skips the one-byte header of each continuation chunk.
                            in.readUnsignedByte();
                        }
                        in.readFully(payload, pos, Math.min(chunkSize, length - pos));
                    }
                    switch (header[6]) {
                        case 1:
                            // Type 1 sets the chunk size. Its first four bytes, big-endian, apply
                            // to every message read after this one.
                            chunkSize = ByteBuffer.wrap(payload).getInt();
                            break;
                        case 8:
                            mAudio.incrementAndGet();
                            break;
                        case 9:
                            // Only a payload with these first two bytes is kept as the sequence
                            // header; a later one replaces it. Every video message is counted
                            // either way.
                            if (payload[0] == 0x17 && payload[1] == 0) {
                                mAvcConfig = payload;
                            }
                            mVideo.incrementAndGet();
                            break;
                        case 20:
                            // Type 20 is an AMF0 command.
                            command(payload, out);
                            break;
                        default:
                    }
                }
            } catch (IOException e) {
                // A timeout, the socket closed by close(), or an end of stream inside a message
                // all end serving here.
                System.out.println("rtmp test server: " + e);
            }
        }

        private void command(byte[] payload, OutputStream out) throws IOException {
            // The name is the AMF0 string after the marker at byte 0. For "connect", the length is
            // 7 and the name fills bytes 3 to 9.
            int length = (payload[1] & 0xff) << 8 | payload[2] & 0xff;
            String name = new String(payload, 3, length, StandardCharsets.UTF_8);
            // The number marker follows the name at 3 + length, so the transaction's 8 bytes start
            // at 4 + length, which is 11 for "connect".
            double transaction = ByteBuffer.wrap(payload, 4 + length, 8).getDouble();
            if (name.equals("connect")) {
                reply(out, "_result", transaction, "NetConnection.Connect.Success");
            } else if (name.equals("createStream")) {
                // createStream is answered with stream id 1.
                reply(out, "_result", transaction, 1.0);
            } else if (name.equals("publish")) {
                // onStatus goes out with transaction 0, not the publish call's number.
                reply(out, "onStatus", 0, "NetStream.Publish.Start");
            } else if (name.equals("deleteStream")) {
                mDeleted = true;
            }
        }

        /** An AMF0 command: name, transaction, null, then a stream id or an object with a code. */
        private static void reply(OutputStream out, String name, double transaction, Object info) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The string marker, followed by the name.
            body.write(2);
            key(body, name);
            // The number marker, followed by the 8-byte transaction.
            body.write(0);
            body.writeBytes(ByteBuffer.allocate(8).putDouble(transaction).array());
            // A null command object, then either a number or an object.
            body.write(5);
            if (info instanceof Double) {
                body.write(0);
                body.writeBytes(ByteBuffer.allocate(8).putDouble((Double) info).array());
            } else {
                body.write(3);
                key(body, "code");
                body.write(2);
                key(body, (String) info);
                // An empty key followed by the object-end marker closes the object.
                body.writeBytes(new byte[]{0, 0, 9});
            }
            byte[] payload = body.toByteArray();
            // A type-0 chunk header on chunk stream 3 with timestamp 0, message type 20 and stream
            // id 0. The length goes in one byte only, so a reply must stay under 256 bytes.
            out.write(new byte[]{3, 0, 0, 0, 0, 0, (byte) payload.length, 20, 0, 0, 0, 0});
            out.write(payload);
            out.flush();
        }

        private static void key(ByteArrayOutputStream body, String key) {
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            // The length as 16 bits, big-endian; write keeps only the low 8 bits of each value.
            body.write(bytes.length >> 8);
            body.write(bytes.length);
            body.writeBytes(bytes);
        }

        /** Width and height coded in the SPS of the AVC sequence header the publisher sent. */
        public int[] videoSize() {
            // The SPS's fields start after the record's header and its own first four bytes.
            Bits sps = new Bits(mAvcConfig, 13 + 4);
            // Each ue() or read() here only steps past a field on the way to the two sizes.
            sps.ue();
            // When the byte at index 14, the one after the SPS's own header byte, equals 100,
            // three more ue fields and two bits come before the rest.
            if ((mAvcConfig[14] & 0xff) == 100) {
                sps.ue();
                sps.ue();
                sps.ue();
                sps.read(2);
            }
            sps.ue();
            // When this field is 0, one more ue field follows it.
            if (sps.ue() == 0) {
                sps.ue();
            }
            sps.ue();
            sps.read(1);
            // The size is coded in 16-pixel units less one, so a coded 67 gives 1088.
            int width = (sps.ue() + 1) * 16;
            int height = (sps.ue() + 1) * 16;
            sps.read(2);
            if (sps.read(1) == 1) {
                // A cropped width takes 2 × (left + right): 1088 with a crop of 0 and 4 gives
                // 1080.
                width -= 2 * (sps.ue() + sps.ue());
                height -= 2 * (sps.ue() + sps.ue());
            }
            return new int[]{width, height};
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket ends a waiting accept, and closing the client ends a
            // blocked read, so serve returns.
            mServer.close();
            if (mClient != null) {
                mClient.close();
            }
        }
    }

    private static class Bits {
        private final byte[] mData;
        /**
         * The absolute bit position in mData, most significant bit of each byte first.
         */
        private int mBit;

        Bits(byte[] data, int start) {
            mData = data;
            mBit = start * 8;
        }

        int read(int n) {
            int value = 0;
            for (int i = 0; i < n; i++, mBit++) {
                // The shift brings the bit at mBit to the low end, and & 1 keeps just that bit.
                // Reading 3 bits from a byte of 0xA0 at position 0 gives 101, which is 5.
                value = value << 1 | mData[mBit / 8] >> (7 - mBit % 8) & 1;
            }
            return value;
        }

        /** An unsigned Exp-Golomb number. */
        int ue() {
            int zeros = 0;
            while (read(1) == 0) {
                zeros++;
            }
            // For the bits 00111, two zeros come before the 1, then read(2) takes 11 = 3, so the
            // result is (1 << 2) - 1 + 3 = 6.
            return (1 << zeros) - 1 + read(zeros);
        }
    }
}
