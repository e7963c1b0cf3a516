/*
 * STAND-IN, not app code: a BLE heart-rate sensor, for Robolectric (the host). It advertises the
 * Heart Rate service 0x180D, accepts connections, offers the Heart Rate Measurement characteristic
 * 0x2A37 with its notification descriptor (CCCD 0x2902), and once a connection has subscribed
 * (written ENABLE_NOTIFICATION_VALUE to the CCCD) it sends each bpm value its user gives it, in
 * the 8-bit or the 16-bit measurement format. No values are built in.
 */
package app.calvolia.muse.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class HeartRateSensorStub extends BleDeviceStub {
    private static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    public HeartRateSensorStub(String address, String name) {
        super(address, name);
        this.name = name;
        measurement.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
    }

    @Override protected byte[] advertisement() {
        byte[] flags = ad(0x01, new byte[]{0x06});
        byte[] uuids = ad(0x03, new byte[]{0x0D, 0x18});
        byte[] n = ad(0x09, name.getBytes(StandardCharsets.US_ASCII));
        return ByteBuffer.allocate(flags.length + uuids.length + n.length).put(flags).put(uuids).put(n).array();
    }

    @Override protected BluetoothGattService service() { return service; }

    @Override protected void prepare(ShadowBluetoothGatt gatt, BluetoothGattService s) {
        gatt.allowCharacteristicNotification(measurement);
    }

    /** How many connections are open and subscribed now. */
    public int subscribers() {
        int n = 0;
        for (BluetoothGatt g : connections) if (subscribed(g)) n++;
        return n;
    }

    private static boolean subscribed(BluetoothGatt g) {
        ShadowBluetoothGatt sg = Shadow.extract(g);
        return sg.isConnected() && !sg.isClosed()
                && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());
    }

    /** Sends one measurement to every subscribed connection, from the device thread. */
    public void sendBpm(int bpm, boolean uint16) {
        byte[] value = uint16
                ? new byte[]{0x01, (byte) (bpm & 0xFF), (byte) (bpm >> 8)}
                : new byte[]{0x00, (byte) bpm};
        onDeviceThread(() -> {
            for (BluetoothGatt g : connections) {
                if (!subscribed(g)) continue;
                ShadowBluetoothGatt sg = Shadow.extract(g);
                sg.getGattCallback().onCharacteristicChanged(g, measurement, value);
            }
        });
    }
}
