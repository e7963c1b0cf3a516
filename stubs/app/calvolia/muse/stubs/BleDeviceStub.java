/*
 * STAND-IN, not app code: the common part of the BLE device stand-ins that replace real sensors
 * when the app runs under Robolectric (the host). It makes Robolectric's Bluetooth shadows act as a
 * device does towards the app: while present, it advertises (delivers its scan result to every
 * active LE scan whose filters match), and it accepts each connectGatt to its address by offering
 * its GATT service and reporting the connection from its own device thread. Subclasses say what
 * the device advertises and which service it offers.
 */
package app.calvolia.muse.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public abstract class BleDeviceStub {
    protected final String address;
    protected final BluetoothDevice device;
    private volatile boolean present = true;
    /** Connections the app opened to this device, oldest first. */
    protected final List<BluetoothGatt> connections = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService deviceThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-stub");
        t.setDaemon(true);
        return t;
    });

    protected BleDeviceStub(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(name);
        sd.setGattConnectionInterceptor(this::onNewConnection);
        deviceThread.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
    }

    /** The advertising data: AD structures of length, type and data. */
    protected abstract byte[] advertisement();

    /** The GATT service the device offers to a new connection. */
    protected abstract BluetoothGattService service();

    /** Absent: no advertising, and connection attempts are never answered. */
    public void setPresent(boolean on) { present = on; }

    public String address() { return address; }

    /** Stops advertising for good. */
    public void shutdown() {
        present = false;
        deviceThread.shutdownNow();
    }

    private void advertise() {
        if (!present) return;
        try {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner == null) return;
            ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55,
                    SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadow.getActiveScans())) {
                if (p.scanCallback() == null) continue;
                boolean match = p.scanFilters().isEmpty();
                for (ScanFilter f : p.scanFilters()) match |= f.matches(result);
                if (match) p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } catch (RuntimeException e) {
            // the scan list changed while it was read: try again on the next tick
        }
    }

    private void onNewConnection(BluetoothGatt gatt) {
        if (!present) return;
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattService s = service();
        sg.addDiscoverableService(s);
        prepare(sg, s);
        connections.add(gatt);
        deviceThread.execute(() -> sg.notifyConnection(address));
    }

    /** Called for each new connection before it is reported. */
    protected void prepare(ShadowBluetoothGatt gatt, BluetoothGattService s) {}

    /** Runs work on the device's own thread. */
    protected void onDeviceThread(Runnable r) { deviceThread.execute(r); }

    protected static byte[] ad(int type, byte[] data) {
        byte[] out = new byte[data.length + 2];
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }
}
