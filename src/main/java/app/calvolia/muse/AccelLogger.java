/*
 * Reads and controls a BLE sensor's acceleration logger and downloads its acceleration memory.
 * Each public call holds the shared BleReader.BLE_LOCK, opens a new GATT connection through
 * openSession, runs a short sequence of reads and writes, and closes the connection in a finally
 * block. Every GATT operation goes through one Session callback object: a helper calls beginStep,
 * starts the Android operation, then blocks in awaitStep until the matching callback completes the
 * step or the wait times out. fetch also puts the Session into collecting mode, where Notify
 * packets are stored by sequence number, and decodePages then turns the collected frames into
 * per-page JSON. No exception escapes a public method; each one returns an object with an "error"
 * field instead.
 */
package app.calvolia.muse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// 【加速度ロガー】センサのモード切替・ロガー制御・状態読み取り・加速度メモリーの読み出しを BLE で行う。
public final class AccelLogger {
    /**
     * Checked exception that carries a user-facing message; the public methods catch it, together
     * with any other exception, and turn getMessage() into errorJson.
     */
    static final class AccException extends Exception {
        AccException(String message) { super(message); }
    }

    /**
     * Service holding the mode, logger-control and logger-status characteristics, all looked up
     * through ctrlChar.
     */
    private static final UUID CTRL_SERVICE_UUID =
            UUID.fromString("ab705110-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID MODE_UUID = // 1byte rw 0x00通常/0x01ロガー
            UUID.fromString("ab705117-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID LOG_CTRL_UUID = // 7byte w [開始,0,odr,start u16,end u16]
            UUID.fromString("ab705118-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID LOG_STATUS_UUID = // 3byte r [状態, page u16]
            UUID.fromString("ab705119-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID ACCEL_SERVICE_UUID =
            UUID.fromString("ab705030-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID VIB_COUNT_UUID = // 8byte r [earthquake u32, vibration u32]
            UUID.fromString("ab705031-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID ACC_REQ_UUID = // 6byte w [02,01,start u16,end u16]
            UUID.fromString("ab705032-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID ACC_STATUS_UUID = // 3byte r [状態, フレーム数 u16]
            UUID.fromString("ab705033-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID ACC_DATA_UUID = // 20byte notify [seq u16, ...]
            UUID.fromString("ab705034-0a3a-11e8-ba89-0ed5f89f718b");
    // 読み出し中に併せて Notify を有効化する特性（失敗しても続行）。
    private static final UUID MEM_SERVICE_UUID =
            UUID.fromString("ab705000-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID MEM_SENSING_UUID =
            UUID.fromString("ab70500a-0a3a-11e8-ba89-0ed5f89f718b");
    /**
     * Standard Client Characteristic Configuration Descriptor; enableNotify writes the
     * notification-enable value to it.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 1 回の fetch が要求してよいページ数の上限（1 ページ=13 フレーム）。
    public static final int MAX_FETCH_PAGES = 200;

    /**
     * Upper bound on the wait for connection plus service discovery; openSession also caps it by
     * the remaining overall deadline.
     */
    private static final long CONNECT_MS = 15000;
    /**
     * Timeout for each single read, write or descriptor-write step, also capped by the remaining
     * deadline.
     */
    private static final long STEP_MS = 8000;
    /**
     * fetch stops waiting once no packet has arrived for this long, even if frames are still
     * missing.
     */
    private static final long NOTIFY_IDLE_MS = 8000;
    /**
     * Longest time awaitReady keeps polling the memory status before it gives up.
     */
    private static final long READY_POLL_MS = 15000;

    // 最後に接続できたセンサの MAC（次回はまずこれをスキャンで探す）
    private static volatile String lastAccelMac;

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private AccelLogger() {}

    // ステータス: モード・ロガー状態・現在のページ・回数 を読む（すべて読み取り専用）。
    public static JSONObject status(Context ctx) {
        // Shares the lock with BleReader, so only one BLE connection from either class is in
        // progress at a time.
        synchronized (BleReader.BLE_LOCK) {
            BluetoothGatt gatt = null;
            Session sess = new Session();
            try {
                // One 45-second budget covers the connect and every read that follows.
                long deadline = timeout();
                gatt = openSession(ctx, sess, deadline);
                JSONObject r = new JSONObject();
                // 1) モード（0x01 = ロガー）
                BluetoothGattCharacteristic mode = ctrlChar(gatt, MODE_UUID);
                if (mode == null) throw new AccException("モード特性が見つかりません");
                byte[] mb = readCharacteristic(sess, gatt, mode, deadline);
                // An empty read gives -1, which is reported with mode_name "unknown".
                int m = (mb == null || mb.length < 1) ? -1 : (mb[0] & 0xFF);
                r.put("mode", m);
                r.put("mode_name", m == 1 ? "acceleration_logger" : (m == 0 ? "normal" : "unknown"));
                // 2) ロガー状態 [0]=1 なら記録中, [1..2]=現在のページ u16
                BluetoothGattCharacteristic ls = ctrlChar(gatt, LOG_STATUS_UUID);
                // A missing status characteristic is not an error; the logger fields are left out
                // of the result.
                if (ls != null) {
                    byte[] lb = readCharacteristic(sess, gatt, ls, deadline);
                    if (lb != null && lb.length >= 3) {
                        ByteBuffer bb = ByteBuffer.wrap(lb).order(ByteOrder.LITTLE_ENDIAN);
                        r.put("logger_running", (lb[0] & 0xFF) == 1);
                        r.put("logger_status", lb[0] & 0xFF);
                        // Masking turns the signed short into an unsigned page number; bytes 01 10
                        // 27 give status 1 and page 0x2710 = 10000.
                        r.put("running_page", bb.getShort(1) & 0xFFFF);
                    }
                }
                // 3) 地震/振動の回数 [0..3]=地震, [4..7]=振動（u32 LE）
                BluetoothGattService sv = gatt.getService(ACCEL_SERVICE_UUID);
                BluetoothGattCharacteristic vc = (sv == null) ? null : sv.getCharacteristic(VIB_COUNT_UUID);
                if (vc != null) {
                    byte[] vb = readCharacteristic(sess, gatt, vc, deadline);
                    if (vb != null && vb.length >= 8) {
                        ByteBuffer vbb = ByteBuffer.wrap(vb).order(ByteOrder.LITTLE_ENDIAN);
                        // The long mask keeps counts above 2^31 positive, so bytes FF FF FF FF
                        // read as 4294967295 instead of -1.
                        r.put("earthquake_count", vbb.getInt(0) & 0xFFFFFFFFL);
                        r.put("vibration_count", vbb.getInt(4) & 0xFFFFFFFFL);
                    }
                }
                return r;
            } catch (Exception e) {
                // Any failure, including a JSONException, drops the partly built result and
                // returns only the error message.
                return errorJson(e.getMessage());
            } finally {
                // Runs on success and on error; gatt is still null if openSession threw, and
                // closeQuietly ignores that.
                closeQuietly(gatt);
            }
        }
    }

    // モード切替: 0=通常 / 1=加速度ロガー。
    public static JSONObject setMode(Context ctx, int mode) {
        synchronized (BleReader.BLE_LOCK) {
            BluetoothGatt gatt = null;
            Session sess = new Session();
            try {
                // Input is checked before connecting, so invalid values never open a BLE
                // connection.
                if (mode != 0 && mode != 1) throw new AccException("mode は 0（通常）か 1（加速度ロガー）です");
                long deadline = timeout();
                gatt = openSession(ctx, sess, deadline);
                BluetoothGattCharacteristic mC = ctrlChar(gatt, MODE_UUID);
                if (mC == null) throw new AccException("モード特性が見つかりません");
                // Only returns after the write callback reports GATT_SUCCESS; otherwise
                // writeCharacteristic throws.
                writeCharacteristic(sess, gatt, mC, new byte[]{(byte) mode}, deadline);
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("mode", mode);
                r.put("note", "モード切替は加速度エリアを消去し、約2分かかります。切替中は通常の読み取りが止まります");
                return r;
            } catch (Exception e) {
                return errorJson(e.getMessage());
            } finally {
                closeQuietly(gatt);
            }
        }
    }

    // ロガー制御: [開始フラグ, 0, ODR, start u16, end u16] を書き込み、直後のロガー状態も返す。
    public static JSONObject logControl(Context ctx, boolean start, int odr, int startPage, int endPage) {
        synchronized (BleReader.BLE_LOCK) {
            BluetoothGatt gatt = null;
            Session sess = new Session();
            try {
                // Both ranges are checked before any connection is made.
                if (odr < 0 || odr > 5) throw new AccException("odr は 0..5 です");
                // 0x2800 is 10240, the upper page limit; for example start 5 with end 3 is
                // rejected.
                if (startPage < 1 || endPage > 0x2800 || endPage < startPage)
                    throw new AccException("ページ範囲は 1..10240 で start<=end です");
                long deadline = timeout();
                gatt = openSession(ctx, sess, deadline);
                BluetoothGattCharacteristic lc = ctrlChar(gatt, LOG_CTRL_UUID);
                if (lc == null) throw new AccException("ロガー制御特性が見つかりません");
                // Seven little-endian bytes; start=true, odr 2, pages 1..100 give 01 00 02 01 00
                // 64 00.
                ByteBuffer bb = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte) (start ? 1 : 0));
                bb.put((byte) 0x00);
                bb.put((byte) odr);
                // Page values up to 10240 fit in a short, so the casts lose nothing.
                bb.putShort((short) startPage);
                bb.putShort((short) endPage);
                writeCharacteristic(sess, gatt, lc, bb.array(), deadline);
                JSONObject r = new JSONObject();
                r.put("ok", true);
                r.put("started", start);
                r.put("odr", odr);
                r.put("start_page", startPage);
                r.put("end_page", endPage);
                // 書き込み直後の状態も添える。
                BluetoothGattCharacteristic ls = ctrlChar(gatt, LOG_STATUS_UUID);
                if (ls != null) {
                    byte[] lb = readCharacteristic(sess, gatt, ls, deadline);
                    if (lb != null && lb.length >= 3) {
                        ByteBuffer rb = ByteBuffer.wrap(lb).order(ByteOrder.LITTLE_ENDIAN);
                        r.put("logger_running", (lb[0] & 0xFF) == 1);
                        r.put("running_page", rb.getShort(1) & 0xFFFF);
                    }
                }
                return r;
            } catch (Exception e) {
                return errorJson(e.getMessage());
            } finally {
                closeQuietly(gatt);
            }
        }
    }

    // 取得: 要求したページ区間を Notify で集め、フレーム順に並べてページ単位に整形する。
    public static JSONObject fetch(Context ctx, int startPage, int endPage) {
        synchronized (BleReader.BLE_LOCK) {
            BluetoothGatt gatt = null;
            Session sess = new Session();
            // Computed before validation; for pages 10..12 it is 3.
            int pageCount = (endPage - startPage + 1);
            try {
                if (startPage < 1 || endPage > 0x2800 || pageCount < 1)
                    throw new AccException("ページ範囲は 1..10240 です");
                // Limits one request to MAX_FETCH_PAGES pages.
                if (pageCount > MAX_FETCH_PAGES)
                    throw new AccException("一度に読めるのは " + MAX_FETCH_PAGES + " ページまでです");

                // Uses a 150-second budget instead of timeout()'s 45 seconds, because the whole
                // Notify stream has to arrive within it.
                long deadline = System.currentTimeMillis() + 150000;
                gatt = openSession(ctx, sess, deadline);
                BluetoothGattService as = gatt.getService(ACCEL_SERVICE_UUID);
                if (as == null) throw new AccException("加速度サービスが見つかりません");
                BluetoothGattCharacteristic reqC = as.getCharacteristic(ACC_REQ_UUID);
                BluetoothGattCharacteristic statC = as.getCharacteristic(ACC_STATUS_UUID);
                BluetoothGattCharacteristic dataC = as.getCharacteristic(ACC_DATA_UUID);
                if (reqC == null || statC == null || dataC == null)
                    throw new AccException("加速度メモリー特性が見つかりません");
                // The memory-sensing characteristic is optional; memC stays null if its service is
                // absent.
                BluetoothGattService ms = gatt.getService(MEM_SERVICE_UUID);
                BluetoothGattCharacteristic memC =
                        (ms == null) ? null : ms.getCharacteristic(MEM_SENSING_UUID);

                Map<Integer, byte[]> frameMap = new TreeMap<Integer, byte[]>();
                // Collection starts before Notify is enabled and the request is written, so
                // packets that arrive early are already stored; it also starts the idle timer.
                sess.beginCollect(frameMap);

                try {
                    enableNotify(sess, gatt, dataC, deadline); // 加速度データの Notify
                    if (memC != null) try { enableNotify(sess, gatt, memC, deadline); } catch (Exception me) {
                        // この Notify の失敗は致命扱いにしない。
                    }
                    ByteBuffer req = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                    // Request layout is 02 01, then start and end as little-endian u16; pages 1..2
                    // give 02 01 01 00 02 00.
                    req.put((byte) 0x02).put((byte) 0x01)
                            .putShort((short) startPage).putShort((short) endPage);
                    writeCharacteristic(sess, gatt, reqC, req.array(), deadline);

                    // Packets that arrive while awaitReady polls are already collected into
                    // frameMap.
                    int expected = awaitReady(sess, gatt, statC, deadline); // 期待フレーム数
                    // 期待数が揃うか、期限切れか、NOTIFY_IDLE_MS 以上パケットが来なくなるまで待つ。
                    while (frameMap.size() < expected
                            && System.currentTimeMillis() < deadline
                            && System.currentTimeMillis() - sess.lastPacketAtMs <= NOTIFY_IDLE_MS) {
                        // Returns as soon as any new packet arrives or the wait ends; the loop
                        // then checks its three exit conditions again.
                        sess.awaitPackets(Math.min(NOTIFY_IDLE_MS, deadline - System.currentTimeMillis()));
                    }
                    // Copies what arrived and stops collection, so later notifications are
                    // dropped.
                    Map<Integer, byte[]> got = sess.snapshotAndEnd();
                    JSONObject r = new JSONObject();
                    r.put("start_page", startPage);
                    r.put("end_page", endPage);
                    r.put("frames_expected", expected);
                    r.put("frames_received", got.size());
                    r.put("pages", decodePages(got, pageCount));
                    // Set when fewer frames arrived than the memory status reported.
                    if (got.size() < expected) r.put("partial", true);
                    return r;
                } finally {
                    // Collection also stops on the error path; the notification switch-off only
                    // changes local routing and any failure there is ignored.
                    sess.endCollect();
                    try { gatt.setCharacteristicNotification(dataC, false); } catch (Exception ignore) {}
                }
            } catch (Exception e) {
                return errorJson(e.getMessage());
            } finally {
                closeQuietly(gatt);
            }
        }
    }

    // 1 ページ = 13 フレーム。最小のフレーム番号を基準に、[0]=ページ番号・温湿度、
    // [1]=照度・気圧・騒音・eTVOC・eCO2、[2..12]=加速度サンプル（X,Y,Z の i16）として整形する。
    private static JSONArray decodePages(Map<Integer, byte[]> got, int pageCount) {
        // Pages are grouped by sequence number, anchored at the start of the 13-frame page that
        // holds the smallest number received, so a lost first frame shifts no page boundary.
        JSONArray pages = new JSONArray();
        try {
            if (got.isEmpty()) return pages;
            int firstNotify = Integer.MAX_VALUE;
            for (Integer k : got.keySet()) if (k < firstNotify) firstNotify = k;
            firstNotify -= firstNotify % 13;
            for (int k = 0; k < pageCount; k++) {
                // Page k takes sequence numbers f0..f0+12; with the smallest number 0, page 2
                // starts at 26.
                int f0 = firstNotify + k * 13;
                JSONObject pg = new JSONObject();
                JSONArray samples = new JSONArray();
                int present = 0;
                // Frame 0 of a page: page number at bytes 2-3, then signed temperature and
                // humidity in hundredths, so 0x09C4 = 2500 gives 25.0.
                byte[] frame0 = got.get(f0);
                if (frame0 != null && frame0.length >= 20) {
                    ByteBuffer bb = ByteBuffer.wrap(frame0).order(ByteOrder.LITTLE_ENDIAN);
                    present++;
                    pg.put("page", bb.getShort(2) & 0xFFFF);
                    pg.put("temperature", bb.getShort(16) / 100.0);
                    pg.put("humidity", bb.getShort(18) / 100.0);
                }
                // Frame 1: light at 2-3, unsigned pressure at 4-7 in thousandths (1013250 gives
                // 1013.25), noise in hundredths at 8-9, eTVOC at 10-11, eCO2 at 12-13.
                byte[] frame1 = got.get(f0 + 1);
                if (frame1 != null && frame1.length >= 20) {
                    ByteBuffer bb = ByteBuffer.wrap(frame1).order(ByteOrder.LITTLE_ENDIAN);
                    present++;
                    pg.put("light", bb.getShort(2));
                    pg.put("pressure", (bb.getInt(4) & 0xFFFFFFFFL) / 1000.0);
                    pg.put("noise", bb.getShort(8) / 100.0);
                    pg.put("eTVOC", bb.getShort(10));
                    pg.put("eCO2", bb.getShort(12));
                }
                // Frames 2..11 hold three X,Y,Z samples of six bytes each from byte 2, and frame
                // 12 holds two, so a full page gives 30+2 = 32 samples.
                for (int i = 2; i < 13; i++) {
                    byte[] frame = got.get(f0 + i);
                    // A missing or short frame leaves no placeholder, so the samples after it move
                    // up in the array.
                    if (frame == null || frame.length < 20) continue;
                    ByteBuffer bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                    present++;
                    int nRows = (i < 12) ? 3 : 2; // 最後のフレームだけ 2 サンプル
                    for (int r = 0; r < nRows; r++) {
                        int base = 2 + r * 6;
                        JSONArray s = new JSONArray();
                        s.put(bb.getShort(base));
                        s.put(bb.getShort(base + 2));
                        s.put(bb.getShort(base + 4));
                        samples.put(s);
                    }
                }
                // present counts how many of the page's 13 frames arrived.
                if (present > 0) { // 1 フレームも無いページは捨てる。欠けがあるページは partial
                    pg.put("frames_present", present);
                    if (present < 13) pg.put("partial", true);
                    pg.put("samples", samples);
                    pg.put("sample_count", samples.length());
                    pages.put(pg);
                }
            }
        } catch (Exception ignore) {}
        // Any exception ends decoding early, and only the pages already added are returned.
        return pages;
    }

    // === GATT セッション（1本 = 1セッション + コールバック相関）======
    private static final class Session extends BluetoothGattCallback {
        /**
         * Counted down once by a service-discovery result, a failure to start discovery, or a
         * disconnect.
         */
        final CountDownLatch connectLatch = new CountDownLatch(1);
        /**
         * Replaced on every step, so a late callback for an earlier step cannot release the
         * current wait.
         */
        private volatile CountDownLatch stepLatch;
        /**
         * Stays -1 until a callback arrives, and a disconnect also completes the step with -1.
         */
        volatile int stepStatus = -1;
        volatile byte[] stepValue;
        private volatile UUID stepUuid;
        /**
         * connected becomes true only after service discovery succeeds.
         */
        volatile boolean connected, disconnected;
        /**
         * Failure reason that openSession reports when the connection does not come up.
         */
        volatile String fatal;
        /**
         * Guards collectOut and is also the monitor for wait and notifyAll between handleNotify
         * and awaitPackets.
         */
        private final Object packetLock = new Object();
        /**
         * Non-null only while fetch is collecting; notifications that arrive at other times are
         * dropped.
         */
        private Map<Integer, byte[]> collectOut;
        volatile long lastPacketAtMs;

        synchronized void beginStep() { beginStep(null); }
        /**
         * Must run before the Android operation starts, so that a fast callback finds the new
         * latch.
         */
        synchronized void beginStep(UUID uuid) {
            stepStatus = -1; stepValue = null; stepUuid = uuid;
            stepLatch = new CountDownLatch(1);
        }
        /**
         * Returns false on timeout, on interruption (which keeps the interrupt flag set), or when
         * no step has begun.
         */
        boolean awaitStep(long ms) {
            CountDownLatch l = stepLatch;
            if (l == null) return false;
            try { return l.await(ms, TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        private void completeStep(byte[] val, int status) { completeStep(null, val, status); }
        /**
         * A callback for a different characteristic than the pending one is ignored; a null UUID,
         * as sent on disconnect, always completes the step.
         */
        private void completeStep(UUID completedUuid, byte[] val, int status) {
            UUID expected = stepUuid;
            if (expected != null && completedUuid != null && !expected.equals(completedUuid)) return;
            stepValue = val; stepStatus = status;
            CountDownLatch l = stepLatch;
            if (l != null) l.countDown();
        }

        /**
         * Resets the idle clock, so fetch's idle window counts from the start of collection.
         */
        void beginCollect(Map<Integer, byte[]> out) {
            synchronized (packetLock) { collectOut = out; }
            lastPacketAtMs = System.currentTimeMillis();
        }
        void endCollect() { synchronized (packetLock) { collectOut = null; } }
        /**
         * The caller gets an independent sorted copy, and collection ends in the same locked
         * block.
         */
        Map<Integer, byte[]> snapshotAndEnd() {
            synchronized (packetLock) {
                Map<Integer, byte[]> s = (collectOut == null)
                        ? new TreeMap<Integer, byte[]>() : new TreeMap<Integer, byte[]>(collectOut);
                collectOut = null;
                return s;
            }
        }
        /**
         * Waits until the map grows or ms have passed; returns at once when not collecting. wait
         * releases packetLock, so handleNotify can still insert.
         */
        void awaitPackets(long ms) {
            synchronized (packetLock) {
                Map<Integer, byte[]> out = collectOut;
                if (out == null) return;
                int before = out.size();
                long end = System.currentTimeMillis() + ms;
                while (out.size() == before) {
                    long w = end - System.currentTimeMillis();
                    if (w <= 0) break;
                    try { packetLock.wait(w); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); break;
                    }
                }
            }
        }

        /**
         * Connecting only starts discovery; connectLatch is released by onServicesDiscovered
         * unless discovery cannot start or permission is missing.
         */
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try { if (!gatt.discoverServices()) { fatal = "サービス検出を開始できません"; connectLatch.countDown(); } }
                catch (SecurityException e) { fatal = "Bluetooth許可がありません"; connectLatch.countDown(); }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnected = true;
                // A disconnect after a successful connect does not overwrite fatal.
                if (!connected && fatal == null) fatal = "接続が切断されました";
                connectLatch.countDown();
                completeStep(null, -1);
                synchronized (packetLock) { packetLock.notifyAll(); }
            }
        }
        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) connected = true;
            else fatal = "サービス検出失敗: " + status;
            connectLatch.countDown();
        }
        /**
         * Older callback form, where the value is taken from the characteristic; the overload
         * below receives it as a parameter.
         */
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            completeStep(c.getUuid(), c.getValue(), status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            completeStep(c.getUuid(), value, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            completeStep(c.getUuid(), null, status);
        }
        /**
         * Completes using the parent characteristic's UUID, which matches beginStep(chr.getUuid())
         * in enableNotify.
         */
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            completeStep(d.getCharacteristic().getUuid(), null, status);
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (ACC_DATA_UUID.equals(c.getUuid())) handleNotify(c.getValue());
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (ACC_DATA_UUID.equals(c.getUuid())) handleNotify(value);
        }
        /**
         * Only the acceleration-data characteristic's notifications reach here; the memory-sensing
         * ones that fetch also enables are not frames and are dropped.
         */
        private void handleNotify(byte[] v) {
            if (v == null || v.length < 2) return;
            // Sequence is the first two bytes little-endian with the top bit masked off; bytes 05
            // 80 give 0x8005 & 0x7FFF = 5.
            int seq = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0x7FFF;
            synchronized (packetLock) {
                if (collectOut == null) return;
                // The first copy of each sequence is kept; duplicates still refresh lastPacketAtMs
                // below.
                if (!collectOut.containsKey(seq)) collectOut.put(seq, v); // 重複 Notify はここで捨てる
                lastPacketAtMs = System.currentTimeMillis();
                packetLock.notifyAll();
            }
        }
    }

    // === GATT 手順 ===
    private static BluetoothGattCharacteristic ctrlChar(BluetoothGatt g, UUID uuid) {
        BluetoothGattService s = g.getService(CTRL_SERVICE_UUID);
        return (s == null) ? null : s.getCharacteristic(uuid);
    }

    /**
     * Throws AccException for a missing adapter, Bluetooth off, or missing connect permission
     * before any scan starts.
     */
    private static BluetoothGatt openSession(Context ctx, Session sess, long deadline)
            throws AccException {
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter a = (bm == null) ? null : bm.getAdapter();
        if (a == null) throw new AccException("Bluetoothが利用できません");
        if (!a.isEnabled()) throw new AccException("BluetoothがOFFです");
        if (!BleReader.hasConnectPerm(ctx)) throw new AccException("BLUETOOTH_CONNECT 許可がありません");
        BluetoothDevice dev = null;
        // (0) センサ MAC が未設定なら、前回接続できた MAC をまず短時間スキャンで探す。
        String configuredMac = BridgeState.getSensorMac();
        String lastMac = lastAccelMac;
        if (configuredMac == null && lastMac != null && BleReader.hasScanPerm(ctx))
            dev = BleReader.scanUntilFound(a, lastMac, 4000);
        // (1) なお無ければ 8秒スキャン
        if (dev == null && BleReader.hasScanPerm(ctx))
            dev = BleReader.findDevice(a, 8000);
        // (2) 最終フォールバック = 設定済み MAC か既定 MAC
        if (dev == null) {
            // Last resort is a direct device object without scanning; a malformed address throws
            // IllegalArgumentException, which is reported as sensor not found.
            try {
                String mac = BridgeState.getSensorMac();
                if (mac == null) mac = "00:00:5E:00:53:01";
                dev = a.getRemoteDevice(mac);
            } catch (IllegalArgumentException e) {
                throw new AccException("センサが見つかりません");
            }
        }
        BluetoothGatt g;
        try {
            // autoConnect=false, LE トランスポート
            g = dev.connectGatt(ctx, false, sess, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            throw new AccException("Bluetooth許可がありません");
        } catch (Exception e) {
            throw new AccException("接続に失敗しました: " + e.getMessage());
        }
        if (g == null) throw new AccException("接続に失敗しました");
        try {
            // The wait is the smaller of CONNECT_MS and remaining(deadline), and remaining is
            // never below one second.
            boolean ok = sess.connectLatch.await(Math.min(CONNECT_MS, remaining(deadline)), TimeUnit.MILLISECONDS);
            // On failure the connection is closed here, because the caller's finally only sees the
            // gatt that was returned.
            if (!ok || !sess.connected) {
                String why = (sess.fatal == null) ? "接続がタイムアウトしました" : sess.fatal;
                closeQuietly(g);
                throw new AccException(why);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            closeQuietly(g);
            throw new AccException("中断されました");
        }
        // The address is remembered only after services were discovered, for the next
        // openSession's first scan.
        try { lastAccelMac = dev.getAddress(); } catch (Exception ignore) {}
        return g;
    }

    // 加速度メモリー状態 [状態, フレーム数 u16LE] をポーリングする。
    // 状態 1 = 準備完了（フレーム数を返す）、3 = エラー、それ以外は 250ms 待って再読み取り。
    private static int awaitReady(Session sess, BluetoothGatt g, BluetoothGattCharacteristic statC,
                                  long deadline) throws AccException {
        // Polling stops at the overall deadline or after READY_POLL_MS, whichever comes first.
        long until = Math.min(deadline, System.currentTimeMillis() + READY_POLL_MS);
        while (System.currentTimeMillis() < until) {
            byte[] s = readCharacteristic(sess, g, statC, until);
            // A reply shorter than three bytes ends polling with an error instead of retrying.
            if (s == null || s.length < 3) throw new AccException("加速度メモリー状態の形式が不正です");
            int rawStatus = s[0] & 0xFF;
            if (rawStatus == 3) {
                throw new AccException("読み出しの準備がエラーになりました（モードと範囲を確認してください）");
            } else if (rawStatus == 1) {
                // Returns the frame count; bytes 01 1A 00 give 26 frames, which is two pages of
                // 13.
                return ByteBuffer.wrap(s).order(ByteOrder.LITTLE_ENDIAN).getShort(1) & 0xFFFF;
            } else {
                try { Thread.sleep(250); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); throw new AccException("中断されました"); }
            }
        }
        // Reached only when until passes without status 1 or 3.
        throw new AccException("読み出しの準備がタイムアウトしました");
    }

    // CCCD に通知有効値を書き込み、完了を待つ。
    private static void enableNotify(Session sess, BluetoothGatt g, BluetoothGattCharacteristic chr,
                                     long deadline) throws AccException {
        // Local routing is enabled first; the CCCD write that follows is what asks the sensor to
        // start sending.
        if (!g.setCharacteristicNotification(chr, true)) throw new AccException("Notifyを有効化できません");
        BluetoothGattDescriptor d = chr.getDescriptor(CCCD_UUID);
        if (d == null) throw new AccException("CCCDが見つかりません");
        // The step is keyed by the characteristic UUID because onDescriptorWrite reports the
        // parent characteristic's UUID.
        sess.beginStep(chr.getUuid());
        try {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // A failed start, a timeout and a non-success status all give the same message.
            if (!g.writeDescriptor(d) || !sess.awaitStep(Math.min(STEP_MS, remaining(deadline))) || sess.stepStatus != BluetoothGatt.GATT_SUCCESS)
                throw new AccException("Notify有効化に失敗しました");
        } catch (SecurityException e) { throw new AccException("Bluetooth許可がありません"); }
    }

    private static byte[] readCharacteristic(Session sess, BluetoothGatt g,
                                             BluetoothGattCharacteristic chr, long deadline) throws AccException {
        // beginStep runs before the read is issued, so the callback can never arrive before its
        // latch exists.
        sess.beginStep(chr.getUuid());
        try {
            if (!g.readCharacteristic(chr)) throw new AccException("読み取りを開始できません");
        } catch (SecurityException e) { throw new AccException("Bluetooth許可がありません"); }
        // The message tells a disconnect apart from a plain timeout.
        if (!sess.awaitStep(Math.min(STEP_MS, remaining(deadline))))
            throw new AccException(sess.disconnected ? "接続が切断されました" : "読み取りがタイムアウトしました");
        if (sess.stepStatus != BluetoothGatt.GATT_SUCCESS)
            throw new AccException("読み取り失敗: " + sess.stepStatus);
        // The value may be null; callers check its length before use.
        return sess.stepValue;
    }

    private static void writeCharacteristic(Session sess, BluetoothGatt g,
                                            BluetoothGattCharacteristic chr, byte[] value, long deadline) throws AccException {
        sess.beginStep(chr.getUuid());
        try {
            // The default write type is write with response, which produces the
            // onCharacteristicWrite callback that awaitStep waits for.
            chr.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            chr.setValue(value);
            if (!g.writeCharacteristic(chr)) throw new AccException("書き込みを開始できません");
        } catch (SecurityException e) { throw new AccException("Bluetooth許可がありません"); }
        if (!sess.awaitStep(Math.min(STEP_MS, remaining(deadline))))
            throw new AccException(sess.disconnected ? "接続が切断されました" : "書き込みがタイムアウトしました");
        if (sess.stepStatus != BluetoothGatt.GATT_SUCCESS)
            throw new AccException("書き込み失敗: " + sess.stepStatus);
    }

    /**
     * Overall budget for status, setMode and logControl; fetch uses its own longer deadline.
     */
    private static long timeout() { return System.currentTimeMillis() + 45000; }
    /**
     * Never below one second, so a wait still gets 1000 ms when the deadline is nearly or already
     * past; with 300 ms left it returns 1000.
     */
    private static long remaining(long deadline) { return Math.max(1000, deadline - System.currentTimeMillis()); }

    /**
     * Accepts null and ignores errors, so it can be called in any finally block; disconnect runs
     * before close.
     */
    private static void closeQuietly(BluetoothGatt g) {
        if (g == null) return;
        try { g.disconnect(); } catch (Exception ignore) {}
        try { g.close(); } catch (Exception ignore) {}
    }

    /**
     * A null message becomes a generic one, and a failed put is ignored, so an object is always
     * returned.
     */
    private static JSONObject errorJson(String msg) {
        JSONObject e = new JSONObject();
        try { e.put("error", msg == null ? "不明なエラー" : msg); } catch (Exception ignore) {}
        return e;
    }
}
