/*
 * Turns a MAC address string into a Wake-on-LAN magic packet and sends it over UDP to a given host
 * and port. All failures come back as a Result with a flag and a message instead of an exception.
 * send uses parseMac to check the address, builds the packet and sends it three times.
 */
package app.calvolia.muse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Wake-on-LAN マジックパケット送信。ネットワーク処理専用、UI に触らない。 */
public final class WolSender {

    private WolSender() {}

    /** MAC 文字列を 6 オクテットに変換。12 桁の hex（: / - 区切り可）でなければ null。 */
    public static byte[] parseMac(String mac) {
        if (mac == null) return null;
        // Separators are removed before trim, so "AA:BB:CC:DD:EE:FF" becomes twelve hex
        // characters, while any other character makes the length or the parse fail.
        String hex = mac.replace(":", "").replace("-", "").trim();
        if (hex.length() != 12) return null;
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            try {
                // Each pair is read in base 16, so "FF" becomes 255, which is stored as the byte
                // -1.
                out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    /**
     * マジックパケットを broadcast/unicast で送る。
     * @return 結果メッセージ（送信成否を含む）
     */
    public static Result send(String macStr, String targetHost, int port) {
        byte[] mac = parseMac(macStr);
        if (mac == null) {
            return new Result(false, "MAC の形式が不正です: " + macStr);
        }
        // 6 オクテット 0xFF + MAC を 16 回繰り返し
        byte[] packet = new byte[6 + 16 * mac.length];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xFF;
        }
        for (int i = 0; i < 16; i++) {
            // Repetition i starts at offset 6 + 6i, so the last copy (i = 15) fills bytes 96 to
            // 101 of the 102-byte packet.
            System.arraycopy(mac, 0, packet, 6 + i * mac.length, mac.length);
        }
        DatagramSocket sock = null;
        try {
            InetAddress addr = InetAddress.getByName(targetHost);
            sock = new DatagramSocket();
            // Needed so that a broadcast address can be used as targetHost.
            sock.setBroadcast(true);
            DatagramPacket dp = new DatagramPacket(packet, packet.length, addr, port);
            // UDP は届かないことがあるので 3 回送る。
            for (int i = 0; i < 3; i++) {
                sock.send(dp);
                // The pause falls only between sends, so a successful call waits about 200 ms in
                // total.
                if (i < 2)
                    Thread.sleep(100);
            }
            return new Result(true, "送信しました: " + macStr + " → " + targetHost + ":" + port);
        } catch (Exception e) {
            // Host lookup, socket and interruption failures all end here as a failure Result with
            // the exception text.
            return new Result(false, "送信に失敗しました: " + e);
        } finally {
            if (sock != null)
                sock.close();
        }
    }

    public static final class Result {
        public final boolean ok;
        public final String message;
        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }
}
