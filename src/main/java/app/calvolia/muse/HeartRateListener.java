/*
 * Finds a BLE heart-rate sensor, connects to it, subscribes to its measurement notifications and
 * passes each decoded bpm to HeartRateStore, reporting state and errors there along the way.
 * start, stop and restart are synchronized entry points. All scan attempts run as the scanStep
 * runnable on a private HandlerThread, while scan and GATT callbacks arrive on threads owned by
 * the Bluetooth stack. Every failure path ends in scheduleRetry, which reposts scanStep after a
 * growing delay. That delay resets only in start, restart, or after a confirmed notification
 * subscription. The gatt, scanning and backoffStep fields are shared across these threads and
 * guarded by the instance monitor.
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.UUID;

/**
 * BLE 心拍センサーをスキャン・接続し、受信した心拍を HeartRateStore に取り込む。
 *
 * 流れ: スキャン（service UUID 0x180D でフィルタ）→ 接続 → service discover →
 * Notify 有効化（CCCD 0x2902 に write）→ onCharacteristicChanged で bpm を取り込む。
 * 失敗・切断したらバックオフ後に再スキャンする。
 */
public final class HeartRateListener {
    /** Heart Rate Service / Heart Rate Measurement / CCCD */
    public static final UUID HR_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    /**
     * handleMeasurement and onDescriptorWrite compare against this UUID, so notifications and
     * descriptor writes for other characteristics are ignored.
     */
    public static final UUID HR_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * The sensor starts sending measurements only after ENABLE_NOTIFICATION_VALUE is written to
     * this descriptor.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** 再接続バックオフ: 5s → 10s → 20s → 40s → 60s で頭打ち。 */
    private static final long[] BACKOFF_MS = {5000, 10000, 20000, 40000, 60000};
    /** 1回のスキャン試行の上限。 */
    private static final long SCAN_MS = 20000;

    /**
     * Holds the application context, so a short-lived context passed to the constructor is not
     * retained. It is used for system services, permission checks and connectGatt.
     */
    private final Context appContext;
    /**
     * Created in start and dropped in stop. The handler is null while stopped, so code that posts
     * copies it to a local and null-checks it first.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * Volatile because Bluetooth callbacks read it without the lock, to drop events that arrive
     * after stop.
     */
    private volatile boolean running;

    /**
     * The connection this listener owns. It is replaced in connect and cleared by teardownGatt, or
     * by a disconnect callback for the same object. The disconnect handler's identity check
     * against this field decides whether a retry follows.
     */
    private BluetoothGatt gatt;
    /**
     * True from just before a scan request until the first stop. stopScan clears it, so the
     * scanner's stopScan runs at most once per scan.
     */
    private boolean scanning;
    /**
     * Bumped for each started scan. A timeout posted for an earlier scan sees a different value
     * and does nothing.
     */
    private volatile int scanGen;
    /**
     * Index into BACKOFF_MS for the next retry. It keeps growing past the array end and is clamped
     * when used.
     */
    private int backoffStep;

    public HeartRateListener(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /** 既に動いていれば何もしない。 */
    public synchronized void start() {
        // Repeated calls are no-ops, so only one thread and handler exist at a time.
        if (running) {
            return;
        }
        running = true;
        backoffStep = 0;
        // A fresh thread is made on each start, because stop quits the previous one and a quit
        // Looper cannot run again.
        thread = new HandlerThread("hr-listener");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The first attempt runs at once, without any backoff.
        handler.post(scanStep);
    }

    /**
     * スキャンと接続を止める。最後の心拍値は HeartRateStore に残す。
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (handler != null) {
            // Only pending scan attempts are removed here. Timeout lambdas posted by startScan
            // stay queued, but they check running before acting.
            handler.removeCallbacks(scanStep);
        }
        // teardownGatt clears gatt before disconnecting, so the disconnect callback that follows
        // does not see its GATT as current and schedules no retry.
        teardownGatt();
        stopScan();
        if (thread != null) {
            // quitSafely lets messages that are already due finish, then ends the looper.
            thread.quitSafely();
            thread = null;
        }
        // A null handler tells scheduleRetry and the timeout code that nothing more can be posted.
        handler = null;
        // 値は残し、接続だけ落ちたことを示す。
        HeartRateStore.setDisconnected(null);
    }

    /**
     * バックオフを待たずに今すぐ再スキャンする。止まっていれば start() する。
     * 現在値は HeartRateStore に残したまま。
     */
    public synchronized void restart() {
        if (!running) {
            start();
            return;
        }
        backoffStep = 0;
        // Clears the old error before the new attempt, so a stale message is not shown during the
        // rescan.
        HeartRateStore.clearError();
        // Drops the connection and the scan first, so the new attempt starts from no connection
        // and no scan. Because gatt is nulled, the disconnect callback will not queue a retry of
        // its own.
        teardownGatt();
        stopScan();
        if (handler != null) {
            // Cancels any pending backoff retry, so only the immediate attempt remains queued.
            handler.removeCallbacks(scanStep);
            handler.post(scanStep);
        }
    }

    /**
     * Kept as a single instance in a field so removeCallbacks can find and cancel attempts that
     * were posted earlier.
     */
    private final Runnable scanStep = this::startScan;

    /**
     * Runs on the handler thread. Each missing precondition records an error and schedules a retry
     * instead of throwing, so the loop keeps going until Bluetooth, both permissions and the
     * scanner are available.
     */
    private void startScan() {
        if (!running) {
            return;
        }
        BluetoothAdapter adapter = null;
        BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) {
            adapter = bm.getAdapter();
        }
        if (adapter == null || !adapter.isEnabled()) {
            HeartRateStore.setError("BluetoothがOFFです");
            scheduleRetry();
            return;
        }
        if (!BleReader.hasScanPerm(appContext)) {
            HeartRateStore.setError("BLUETOOTH_SCAN 許可がありません");
            scheduleRetry();
            return;
        }
        // The connect permission is checked before scanning because a scan result leads straight
        // to connectGatt.
        if (!BleReader.hasConnectPerm(appContext)) {
            HeartRateStore.setError("BLUETOOTH_CONNECT 許可がありません");
            scheduleRetry();
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            HeartRateStore.setError("BLEスキャナが利用できません");
            scheduleRetry();
            return;
        }
        try {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(HR_SERVICE_UUID))
                    .build();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Set before the request so that a result arriving at once on another thread can still
            // be stopped by stopScan.
            synchronized (this) {
                scanning = true;
            }
            // The filter means only devices advertising the Heart Rate Service reach scanCallback.
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        } catch (Exception e) {
            synchronized (this) {
                scanning = false;
            }
            HeartRateStore.setError("スキャン開始に失敗しました: " + e.getMessage());
            scheduleRetry();
            return;
        }
        // The error is cleared only after the scan request was accepted without an exception.
        HeartRateStore.clearError();
        // Each accepted scan takes a new generation, which the timeout below captures.
        final int gen = ++scanGen;
        // Copied to a local because stop may set the field to null at the same time.
        Handler h = handler;
        if (h != null) {
            // 同じ世代のスキャンが時間内に何も拾えなければ止めて再試行する。
            h.postDelayed(() -> {
                // All three must hold. A scan that already found a device has scanning false, and
                // a newer scan has a larger scanGen, so only the current, still-running scan is
                // stopped and retried.
                if (running && gen == scanGen && isScanning()) {
                    stopScan();
                    scheduleRetry();
                }
            }, SCAN_MS);
        }
    }

    /**
     * Synchronized read, used by the timeout lambda on the handler thread and by scan results.
     */
    private synchronized boolean isScanning() {
        return scanning;
    }

    private void stopScan() {
        // The flag is read and cleared under the lock, so among concurrent callers only one sees
        // true and goes on to call the scanner.
        boolean wasScanning;
        synchronized (this) {
            wasScanning = scanning;
            scanning = false;
        }
        if (!wasScanning) {
            return;
        }
        try {
            // The scanner is looked up again here, not stored, so a null manager, adapter or
            // scanner simply skips the call.
            BluetoothManager bm = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (Exception ignored) {
            // stopScan は best-effort。
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive after stop, or after an earlier result already stopped the
            // scan, are dropped.
            if (!running || !isScanning()) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            // 同じ広告が何度も来るので、1回拾ったらすぐスキャンを止めて接続する。
            stopScan();
            // getName may throw SecurityException, in which case the advertised name is used. The
            // name may still be null, and setConnected then keeps the previously stored name.
            String name = null;
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
                // 取れなければadvertisement側の名前にフォールバック。
            }
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            connect(device, name);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Cleared so a later stopScan does not call the scanner for a scan that never ran.
            synchronized (HeartRateListener.this) {
                scanning = false;
            }
            if (!running) {
                return;
            }
            HeartRateStore.setError("スキャンに失敗しました: " + errorCode);
            scheduleRetry();
        }
    };

    /**
     * Connects directly (autoConnect false) over LE transport. The GATT is stored only once the
     * call returns non-null, and connection progress continues in gattCallback.
     */
    private void connect(BluetoothDevice device, String name) {
        if (!running) {
            return;
        }
        // The store is marked connected, with name and address, as soon as the attempt starts,
        // before the link is actually up.
        HeartRateStore.setConnected(name, device.getAddress());
        final BluetoothGatt g;
        try {
            g = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            HeartRateStore.setDisconnected("接続に失敗しました: " + e.getMessage());
            scheduleRetry();
            return;
        }
        if (g == null) {
            HeartRateStore.setDisconnected("接続に失敗しました");
            scheduleRetry();
            return;
        }
        synchronized (this) {
            // Stored under the lock, so teardownGatt and the disconnect callback agree on which
            // GATT is current.
            gatt = g;
        }
    }

    /**
     * Every failure after connecting calls disconnect. That leads to STATE_DISCONNECTED in
     * onConnectionStateChange, where the GATT is closed and a retry is scheduled, so cleanup
     * follows a single path.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                String name = null;
                try {
                    name = g.getDevice().getName();
                } catch (SecurityException ignored) {
                    // 名前が取れなくても接続自体は続ける。
                }
                // Re-announces the connection with the name from the connected device. An empty or
                // null name keeps the earlier one.
                HeartRateStore.setConnected(name, g.getDevice().getAddress());
                try {
                    // Notification setup waits for onServicesDiscovered. If discovery cannot
                    // start, disconnect sends the flow to the retry path.
                    if (!g.discoverServices()) {
                        HeartRateStore.setError("サービス検出を開始できません");
                        g.disconnect();
                    }
                } catch (SecurityException e) {
                    HeartRateStore.setError("Bluetooth許可がありません");
                    g.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean current;
                synchronized (HeartRateListener.this) {
                    // A callback for a GATT that stop or restart already replaced must not clear
                    // the new one or start a second retry cycle.
                    current = (gatt == g);
                    if (current) {
                        gatt = null;
                    }
                }
                try {
                    // Every disconnected GATT is closed, whether it is current or not.
                    g.close();
                } catch (Exception ignored) {
                    // close の失敗は無視。
                }
                // GATT_SUCCESS means an orderly disconnect and leaves the last error untouched.
                // Any other status is shown with its code.
                HeartRateStore.setDisconnected(status == BluetoothGatt.GATT_SUCCESS
                        ? null : "接続が切断されました: " + status);
                // A retry is scheduled only for the current connection, and only while running.
                if (current && running) {
                    scheduleRetry();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                HeartRateStore.setError("サービス検出失敗: " + status);
                g.disconnect();
                return;
            }
            // A missing service or characteristic makes the device unusable here, so it is
            // disconnected.
            BluetoothGattService service = g.getService(HR_SERVICE_UUID);
            BluetoothGattCharacteristic ch = service == null
                    ? null : service.getCharacteristic(HR_MEASUREMENT_UUID);
            if (ch == null) {
                HeartRateStore.setError("心拍サービスが見つかりません");
                g.disconnect();
                return;
            }
            try {
                // This only enables local delivery of notifications. The descriptor write below is
                // what asks the sensor to send them.
                if (!g.setCharacteristicNotification(ch, true)) {
                    HeartRateStore.setError("Notifyを有効化できません");
                    g.disconnect();
                    return;
                }
                BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD_UUID);
                if (cccd == null) {
                    HeartRateStore.setError("CCCDが見つかりません");
                    g.disconnect();
                    return;
                }
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The outcome of the write arrives in onDescriptorWrite. A false return here means
                // the write was never issued.
                if (!g.writeDescriptor(cccd)) {
                    HeartRateStore.setError("Notify有効化に失敗しました");
                    g.disconnect();
                }
            } catch (SecurityException e) {
                HeartRateStore.setError("Bluetooth許可がありません");
                g.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Ignores descriptor writes other than the CCCD of the measurement characteristic.
            if (!CCCD_UUID.equals(descriptor.getUuid())
                    || !HR_MEASUREMENT_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                return;
            }
            // A successful write confirms the subscription. This is the only callback that resets
            // the backoff.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 心拍の購読が成立したのでバックオフをリセット。
                synchronized (HeartRateListener.this) {
                    backoffStep = 0;
                }
            } else {
                HeartRateStore.setError("Notify有効化に失敗しました: " + status);
                g.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // API 33 未満向けの旧シグネチャ。値は characteristic から取る。
            handleMeasurement(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            handleMeasurement(characteristic, value);
        }

        // Readings from other characteristics, and payloads that parseHeartRate rejects with null,
        // are dropped without recording an error.
        private void handleMeasurement(BluetoothGattCharacteristic ch, byte[] value) {
            if (!HR_MEASUREMENT_UUID.equals(ch.getUuid())) {
                return;
            }
            Integer bpm = parseHeartRate(value);
            if (bpm != null) {
                HeartRateStore.updateValue(bpm);
            }
        }
    };

    /**
     * Takes and clears gatt under the lock, then disconnects and closes it outside the lock. close
     * is still attempted if disconnect throws.
     */
    private void teardownGatt() {
        BluetoothGatt g;
        synchronized (this) {
            g = gatt;
            gatt = null;
        }
        if (g != null) {
            try {
                g.disconnect();
            } catch (Exception ignored) {
                // best-effort
            }
            try {
                g.close();
            } catch (Exception ignored) {
                // 既にclose済みなど。
            }
        }
    }

    /** バックオフ後に再スキャンする。 */
    private void scheduleRetry() {
        // No retries are queued while stopped.
        if (!running) {
            return;
        }
        long delay;
        synchronized (this) {
            // Worked numbers: steps 0 to 4 give 5000, 10000, 20000, 40000 and 60000 ms. Step 7 is
            // clamped to index 4 and also waits 60000 ms. The counter grows on every call.
            delay = BACKOFF_MS[Math.min(backoffStep, BACKOFF_MS.length - 1)];
            backoffStep++;
        }
        Handler h = handler;
        if (h != null) {
            // Removes any queued attempt first, so at most one scan attempt is pending afterwards.
            h.removeCallbacks(scanStep);
            h.postDelayed(scanStep, delay);
        }
    }

    /**
     * Heart Rate Measurement の生データから bpm を読む。
     * flags bit0 = 0 なら心拍 uint8（byte[1]）、1 なら uint16 little endian（byte[1..2]）。
     */
    static Integer parseHeartRate(byte[] data) {
        // A payload needs at least the flags byte and one value byte. Anything shorter yields
        // null.
        if (data == null || data.length < 2) {
            return null;
        }
        int flags = data[0] & 0xFF;
        if ((flags & 0x01) == 0) {
            // Example: {0x00, 0x48} has bit 0 clear, so the result is 0x48 = 72.
            return data[1] & 0xFF;
        }
        // The 16-bit format needs three bytes. A two-byte payload with bit 0 set yields null.
        if (data.length < 3) {
            return null;
        }
        // Example: {0x01, 0x2C, 0x01} gives 0x2C | (0x01 << 8) = 44 + 256 = 300. Other flag bits
        // and any bytes after index 2 are ignored.
        return (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
    }
}
