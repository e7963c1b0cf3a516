/*
 * STAND-IN, not app code: the BLE environment sensor, for Robolectric (the host). It advertises
 * the local name "Rbt", accepts connections, offers the service ab705010-… with the latest sensing
 * data (ab705012-…, 17 bytes) and the latest calculation data (ab705013-…, 18 bytes), and answers
 * their reads with the bytes that encode the values its user set last. Without calculation values
 * the calculation record reads as empty. No values are built in.
 */
package app.calvolia.muse.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public final class EnvSensorStub extends BleDeviceStub {
    private static final UUID SERVICE = UUID.fromString("ab705010-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID DATA = UUID.fromString("ab705012-0a3a-11e8-ba89-0ed5f89f718b");
    private static final UUID CALC = UUID.fromString("ab705013-0a3a-11e8-ba89-0ed5f89f718b");

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic data = readable(DATA);
    private final BluetoothGattCharacteristic calc = readable(CALC);
    private int seq = 0;

    public EnvSensorStub(String address) {
        super(address, "Rbt");
        service.addCharacteristic(data);
        service.addCharacteristic(calc);
    }

    private static BluetoothGattCharacteristic readable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    @Override protected byte[] advertisement() {
        byte[] flags = ad(0x01, new byte[]{0x06});
        byte[] name = ad(0x09, "Rbt".getBytes(StandardCharsets.US_ASCII));
        return ByteBuffer.allocate(flags.length + name.length).put(flags).put(name).array();
    }

    @Override protected BluetoothGattService service() { return service; }

    /**
     * Sets what the next reads return. Keys: temperature (℃), humidity (%), light (lx), pressure
     * (hPa), noise (dB), etvoc (ppb), eco2 (ppm); optional "calc": thi, wbgt, vibration, si, pga,
     * seismic, acc_x, acc_y, acc_z. Missing values read as 0; without "calc" the calculation record
     * is empty.
     */
    public synchronized void setValues(JSONObject v) {
        seq = (seq + 1) & 0xFF;
        ByteBuffer b = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) seq)
                .putShort((short) Math.round(v.optDouble("temperature", 0) * 100))
                .putShort((short) Math.round(v.optDouble("humidity", 0) * 100))
                .putShort((short) v.optInt("light", 0))
                .putInt((int) Math.round(v.optDouble("pressure", 0) * 1000))
                .putShort((short) Math.round(v.optDouble("noise", 0) * 100))
                .putShort((short) v.optInt("etvoc", 0))
                .putShort((short) v.optInt("eco2", 0));
        data.setValue(b.array());
        JSONObject c = v.optJSONObject("calc");
        if (c == null) {
            calc.setValue(new byte[0]);
            return;
        }
        ByteBuffer cb = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        cb.put((byte) seq)
                .putShort((short) Math.round(c.optDouble("thi", 0) * 100))
                .putShort((short) Math.round(c.optDouble("wbgt", 0) * 100))
                .put((byte) c.optInt("vibration", 0))
                .putShort((short) Math.round(c.optDouble("si", 0) * 10))
                .putShort((short) Math.round(c.optDouble("pga", 0) * 10))
                .putShort((short) Math.round(c.optDouble("seismic", 0) * 1000))
                .putShort((short) Math.round(c.optDouble("acc_x", 0) * 10))
                .putShort((short) Math.round(c.optDouble("acc_y", 0) * 10))
                .putShort((short) Math.round(c.optDouble("acc_z", 0) * 10));
        calc.setValue(cb.array());
    }
}
