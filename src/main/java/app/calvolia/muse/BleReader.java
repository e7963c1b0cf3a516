/*
 * Reads the BLE environment sensor once: finds the device (the configured MAC, or a scan for the
 * local name the sensor advertises), connects, reads the latest sensing data and, when it can,
 * the latest calculation data, decodes both little-endian records into a ReadingStore.Reading and
 * hands it to ReadingStore.update. Every GATT step goes through one Reader callback object: a step
 * is begun, the Android call is made, and the caller blocks until the callback completes it or the
 * wait times out. The whole read holds BLE_LOCK, shared with AccelLogger, so only one connection
 * to the sensor is open at a time. Nothing is thrown: every failure ends in ReadingStore.setError
 * with a Japanese message, and the GATT is disconnected and closed on every path.
 */
package app.calvolia.muse;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 環境センサーを 1 回読み取り、ReadingStore に渡す。 */
public final class BleReader {
    /** BLE 接続は同時に 1 本（AccelLogger と共有）。 */
    static final Object BLE_LOCK = new Object();

    /** センサーが広告するローカル名。 */
    private static final String SENSOR_NAME = "Rbt";
    private static final UUID SENSOR_SERVICE_UUID =
            UUID.fromString("ab705010-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID LATEST_DATA_UUID = // 17byte r 最新の計測値
            UUID.fromString("ab705012-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID LATEST_CALC_UUID = // 18byte r 最新の計算値
            UUID.fromString("ab705013-0a3a-11e8-ba89-0ed5f89f718b");

    private static final long SCAN_MS = 8000;
    /** 接続とサービス検出を合わせた待ち時間の上限。 */
    private static final long CONNECT_MS = 15000;
    /** 1 回の読み取りの待ち時間の上限。 */
    private static final long STEP_MS = 8000;

    private BleReader() {}

    static boolean hasScanPerm(Context c) {
        String p = Build.VERSION.SDK_INT >= 31
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasConnectPerm(Context c) {
        return Build.VERSION.SDK_INT < 31
                || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 指定 MAC を LE スキャンで探す。見つからなければ null。 */
    static BluetoothDevice scanUntilFound(BluetoothAdapter a, String mac, long ms) {
        return scan(a, new ScanFilter.Builder().setDeviceAddress(mac).build(), ms);
    }

    /** ローカル名 "Rbt" を広告する最初のデバイス。見つからなければ null。 */
    static BluetoothDevice findDevice(BluetoothAdapter a, long ms) {
        return scan(a, new ScanFilter.Builder().setDeviceName(SENSOR_NAME).build(), ms);
    }

    /**
     * Scans with one filter until the first result or the timeout. The result is checked against
     * the filter again, since not every stack applies filters; the scan is stopped on every path.
     */
    private static BluetoothDevice scan(BluetoothAdapter a, ScanFilter filter, long ms) {
        BluetoothLeScanner scanner = a == null ? null : a.getBluetoothLeScanner();
        if (scanner == null) return null;
        final BluetoothDevice[] found = new BluetoothDevice[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult r) {
                if (!filter.matches(r)) return;
                synchronized (found) { if (found[0] == null) found[0] = r.getDevice(); }
                latch.countDown();
            }
            @Override public void onScanFailed(int errorCode) { latch.countDown(); }
        };
        try {
            scanner.startScan(Collections.singletonList(filter),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb);
            latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // 権限不足などでスキャンできなければ見つからない扱い
        } finally {
            try { scanner.stopScan(cb); } catch (Exception ignored) {}
        }
        synchronized (found) { return found[0]; }
    }

    /** 読取失敗。理由を ReadingStore に残す（最新値はそのまま）。 */
    private static final class ReadFailure extends Exception {
        ReadFailure(String message) { super(message); }
    }

    /** センサーを 1 回読む。失敗はすべて ReadingStore.setError に残し、例外は投げない。 */
    static void readOnce(Context ctx) {
        synchronized (BLE_LOCK) {
            BluetoothGatt gatt = null;
            try {
                BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter a = bm == null ? null : bm.getAdapter();
                if (a == null) throw new ReadFailure("Bluetoothが利用できません");
                if (!a.isEnabled()) throw new ReadFailure("BluetoothがOFFです");
                if (!hasConnectPerm(ctx)) throw new ReadFailure("BLUETOOTH_CONNECT 許可がありません");
                BluetoothDevice dev;
                String mac = BridgeState.getSensorMac();
                if (mac != null) {
                    try {
                        dev = a.getRemoteDevice(mac);
                    } catch (IllegalArgumentException e) {
                        throw new ReadFailure("センサーの MAC アドレスが不正です: " + mac);
                    }
                } else {
                    if (!hasScanPerm(ctx)) throw new ReadFailure("BLUETOOTH_SCAN 許可がありません");
                    dev = findDevice(a, SCAN_MS);
                    if (dev == null) throw new ReadFailure("センサーが見つかりません（" + SENSOR_NAME + "）");
                }
                Reader cb = new Reader();
                gatt = dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE);
                if (gatt == null) throw new ReadFailure("接続に失敗しました");
                if (!await(cb.connectLatch, CONNECT_MS)) throw new ReadFailure("センサーに接続できませんでした（時間切れ）");
                if (cb.fatal != null) throw new ReadFailure(cb.fatal);
                BluetoothGattService s = gatt.getService(SENSOR_SERVICE_UUID);
                BluetoothGattCharacteristic data = s == null ? null : s.getCharacteristic(LATEST_DATA_UUID);
                if (data == null) throw new ReadFailure("計測値の特性が見つかりません");
                byte[] raw = read(cb, gatt, data);
                if (raw == null || raw.length < 17) throw new ReadFailure("計測値を読み取れませんでした");
                ReadingStore.Reading r = decodeData(raw);
                // The calculation record is optional: without it calcFull stays false.
                BluetoothGattCharacteristic calc = s.getCharacteristic(LATEST_CALC_UUID);
                byte[] craw = calc == null ? null : read(cb, gatt, calc);
                if (craw != null && craw.length >= 18) decodeCalc(craw, r);
                r.readAtIso = ReadingStore.nowIso();
                r.readAtMillis = System.currentTimeMillis();
                r.sensorMac = dev.getAddress();
                ReadingStore.update(r);
            } catch (ReadFailure e) {
                ReadingStore.setError(e.getMessage());
            } catch (SecurityException e) {
                ReadingStore.setError("Bluetooth許可がありません");
            } catch (Exception e) {
                ReadingStore.setError("センサーの読み取りに失敗しました: " + e.getMessage());
            } finally {
                if (gatt != null) {
                    try { gatt.disconnect(); } catch (Exception ignored) {}
                    try { gatt.close(); } catch (Exception ignored) {}
                }
            }
        }
    }

    private static boolean await(CountDownLatch l, long ms) {
        try {
            return l.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 1 回の読み取り。失敗・時間切れは null。 */
    private static byte[] read(Reader cb, BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        CountDownLatch l = cb.beginStep(c.getUuid());
        if (!gatt.readCharacteristic(c)) return null;
        if (!await(l, STEP_MS) || cb.stepStatus != BluetoothGatt.GATT_SUCCESS) return null;
        return cb.stepValue;
    }

    /**
     * Latest sensing data, 17 bytes: seq u8; temperature s16 ×0.01 ℃; humidity s16 ×0.01 %;
     * light s16 lx; pressure s32 ×0.001 hPa; noise s16 ×0.01 dB; eTVOC s16 ppb; eCO2 s16 ppm.
     */
    static ReadingStore.Reading decodeData(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        ReadingStore.Reading r = new ReadingStore.Reading();
        r.seq = b[0] & 0xFF;
        r.temperature = bb.getShort(1) / 100.0;
        r.humidity = bb.getShort(3) / 100.0;
        r.light = bb.getShort(5);
        r.pressure = bb.getInt(7) / 1000.0;
        r.noise = bb.getShort(11) / 100.0;
        r.eTVOC = bb.getShort(13);
        r.eCO2 = bb.getShort(15);
        return r;
    }

    /**
     * Latest calculation data, 18 bytes: seq u8; discomfort index s16 ×0.01; heat-stroke index
     * s16 ×0.01 ℃; vibration u8; SI u16 ×0.1; PGA u16 ×0.1; seismic intensity u16 ×0.001;
     * acceleration X, Y, Z s16 ×0.1.
     */
    static void decodeCalc(byte[] b, ReadingStore.Reading r) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        r.thi = bb.getShort(1) / 100.0;
        r.wbgt = bb.getShort(3) / 100.0;
        r.vibration = b[5] & 0xFF;
        r.si = (bb.getShort(6) & 0xFFFF) / 10.0;
        r.pga = (bb.getShort(8) & 0xFFFF) / 10.0;
        r.seismicIntensity = (bb.getShort(10) & 0xFFFF) / 1000.0;
        r.accX = bb.getShort(12) / 10.0;
        r.accY = bb.getShort(14) / 10.0;
        r.accZ = bb.getShort(16) / 10.0;
        r.calcFull = true;
    }

    /** 接続・サービス検出・読み取りの完了を待ち合わせるコールバック。 */
    private static final class Reader extends BluetoothGattCallback {
        final CountDownLatch connectLatch = new CountDownLatch(1);
        volatile String fatal;
        private volatile CountDownLatch stepLatch;
        private volatile UUID stepUuid;
        volatile int stepStatus;
        volatile byte[] stepValue;

        synchronized CountDownLatch beginStep(UUID uuid) {
            stepUuid = uuid;
            stepStatus = -1;
            stepValue = null;
            stepLatch = new CountDownLatch(1);
            return stepLatch;
        }

        /** 待っている特性以外の完了は無視する。 */
        private void completeStep(UUID uuid, byte[] value, int status) {
            if (!uuid.equals(stepUuid)) return;
            stepValue = value;
            stepStatus = status;
            CountDownLatch l = stepLatch;
            if (l != null) l.countDown();
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    if (!g.discoverServices()) { fatal = "サービス検出を開始できません"; connectLatch.countDown(); }
                } catch (SecurityException e) {
                    fatal = "Bluetooth許可がありません";
                    connectLatch.countDown();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (fatal == null && connectLatch.getCount() > 0) fatal = "接続が切断されました: " + status;
                connectLatch.countDown();
            }
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) fatal = "サービス検出失敗: " + status;
            connectLatch.countDown();
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            completeStep(c.getUuid(), c.getValue(), status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            completeStep(c.getUuid(), value, status);
        }
    }
}
