// Plain stand-in for the watch (a BLE device), for runs and tests; see README "Stand-ins".
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A watch in reach of the phone, on Robolectric's Bluetooth shadows. What it says comes from a
 * script file (format at the top of stubs/watch/pd199n.watch). It advertises its name and the
 * service FFC0 each second while in range and unconnected, accepts the connection and the bond,
 * answers reads with the script's values and each write (and a read, where a rule says "read") with
 * the script's notification frames, and records every write. All of it runs on the main looper, so
 * a test drives time:
 *
 * <pre>
 * StandInWatch watch = StandInWatch.fromScript("stubs/watch/pd199n.watch");
 * Activity main = LaunchActivityTest.launch(199);
 * watch.comeInRange();
 * shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
 * watch.isConnected(); watch.isBonded();
 * watch.commands();                                  // frames written to FF12, in order
 * watch.writes(NordicBleUUID.UDS_CHAR_CURRENT_TIME_UUID);
 * watch.notify(NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID, "0000...");
 * watch.setRssi(-92); watch.alertPhone(2); watch.leaveRange();
 * watch.firmware();                                 // the image a firmware update (DFU) left
 * watch.blocks();                                   // 4 KB blocks taken (script "blocks")
 * </pre>
 */
public class StandInWatch {
    /** Link loss, as the phone reports it when the watch goes out of reach. */
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final UUID CCC = uuid("2902");
    private static final UUID COMMAND = uuid("FF12");
    private static final UUID MASS_DATA = uuid("FF21");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, byte[]> values = new LinkedHashMap<>();
    private final List<Rule> rules = new ArrayList<>();
    private final List<Write> written = new ArrayList<>();
    private String name;
    private String address;
    private int rssi = -60;
    private BluetoothDevice device;
    private boolean inRange;
    private Link link;
    private int lastBondState = BluetoothDevice.BOND_NONE;
    /** Script "dfu": the command that restarts the watch in DFU mode; dfu: that mode, while on. */
    private Rule dfuCommand;
    private Dfu dfu;
    private byte[] firmware;
    private Blocks blocks;

    public static StandInWatch fromScript(String path) {
        StandInWatch watch = new StandInWatch();
        watch.read(new File(path));
        return watch;
    }

    public String name() {
        return name;
    }

    public String address() {
        return address;
    }

    /** Starts advertising (every second while unconnected) and accepting the phone's connection. */
    public StandInWatch comeInRange() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> main.postDelayed(() -> connect(gatt), 100));
        inRange = true;
        main.removeCallbacks(tick);
        main.post(tick);
        return this;
    }

    /** Stops advertising; a connection drops as a link loss. */
    public void leaveRange() {
        inRange = false;
        main.removeCallbacks(tick);
        dropLink();
    }

    public boolean isConnected() {
        return link != null;
    }

    public boolean isBonded() {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /** The image the last firmware update (DFU) left in the watch, or null. */
    public byte[] firmware() {
        return firmware;
    }

    /** The 4 KB blocks (script "blocks") received with a right CRC, oldest first. */
    public List<byte[]> blocks() {
        return blocks.received;
    }

    /** Values the phone wrote to this characteristic (in any service), oldest first. */
    public List<byte[]> writes(UUID characteristic) {
        return writes(null, characteristic);
    }

    public List<byte[]> writes(UUID service, UUID characteristic) {
        List<byte[]> list = new ArrayList<>();
        for (Write w : written) {
            if ((service == null || w.service.equals(service)) && w.characteristic.equals(characteristic)) {
                list.add(w.value);
            }
        }
        return list;
    }

    /** Frames written to the command characteristic FF12, oldest first. */
    public List<byte[]> commands() {
        return writes(COMMAND);
    }

    /** The signal strength the phone reads and sees in the advertisements. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (link != null) {
            shadowOf(link.gatt).setRssi(rssi);
        }
    }

    /** Sends a notification now, if connected and the phone has enabled it. */
    public void notify(UUID characteristic, String hex) {
        send(link, characteristic, hex(hex));
    }

    /** Writes an alert level to the phone's Immediate Alert service (find the phone), if connected. */
    public void alertPhone(int level) {
        BluetoothGattServer server = StandInGattServer.openServer();
        if (link == null || server == null) {
            return;
        }
        BluetoothGattCharacteristic alert = server.getService(uuid("1802")).getCharacteristic(uuid("2A06"));
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 0, alert, false, false, 0, new byte[] {(byte) level});
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (link != null && (shadowOf(link.gatt).isClosed() || !adapter.isEnabled())) {
                dropLink();
            }
            if (link == null && adapter.isEnabled()) {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, rssi, advertisement());
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    /** Flags, the complete service list (FFC0, in DFU mode the DFU service) and the complete local name. */
    private byte[] advertisement() {
        byte[] nameBytes = (dfu != null ? Dfu.NAME : name).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        out.writeBytes(dfu != null ? Dfu.ADVERTISED : new byte[] {3, 0x03, (byte) 0xC0, (byte) 0xFF});
        out.writeBytes(new byte[] {(byte) (nameBytes.length + 1), 0x09});
        out.writeBytes(nameBytes);
        return out.toByteArray();
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!inRange || link != null || shadow.isClosed() || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return;
        }
        link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (BluetoothGattService service : profile()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadow.setRssi(rssi);
        shadow.notifyConnection(address);
    }

    private void dropLink() {
        Link lost = link;
        link = null;
        if (lost != null && !shadowOf(lost.gatt).isClosed()) {
            lost.app.onConnectionStateChange(lost.gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
            followBondState();
        }
    }

    /** The watch's services: UDS (FFC0), Device Information, Immediate Alert, Link Loss, Heart Rate. */
    private List<BluetoothGattService> profile() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (dfu != null) {
            return Arrays.asList(service(Dfu.SERVICE, Dfu.CONTROL, write | notify, Dfu.PACKET, write));
        }
        return Arrays.asList(
                service("FFC0", "FF11", read | notify, "FF12", write, "FF13", read | notify,
                        "FF14", read | write | notify, "FF15", read | write, "FF21", notify),
                service("180A", "2A28", read, "2A29", read, "2A24", read, "2A27", read, "2A25", read),
                service("1802", "2A06", write),
                service("1803", "2A06", read | write),
                service("180D", "2A37", notify, "2A39", write));
    }

    /** Arguments: the service's 16-bit UUID, then pairs of characteristic UUID and properties. */
    private BluetoothGattService service(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid((String) characteristics[i]), properties, 0);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
            }
            c.setValue(values.getOrDefault(c.getUuid(), new byte[0]));
            service.addCharacteristic(c);
        }
        return service;
    }

    private void send(Link to, UUID characteristic, byte[] frame) {
        if (to == null || to != link || !to.subscribed.contains(characteristic)) {
            return;
        }
        for (BluetoothGattService service : to.gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
            if (c != null) {
                c.setValue(frame);
                to.app.onCharacteristicChanged(to.gatt, c, frame);
                followBondState();
                return;
            }
        }
    }

    /** Answers a write (or a read: value null) with the frames of every matching rule, 20 ms apart. */
    private void answer(Link to, UUID characteristic, byte[] value) {
        int delay = 0;
        for (Rule rule : rules) {
            if (rule.written.equals(characteristic) && rule.matches(value)) {
                delay += 20;
                main.postDelayed(() -> send(to, rule.notified, rule.frame), delay);
            }
        }
    }

    /**
     * Plays the phone's Bluetooth stack for the bond: createBond on the shadow device bonds at once,
     * so the bond-state broadcasts the stack would send follow here. Bonding is always accepted.
     */
    private void followBondState() {
        int state = device.getBondState();
        if (state != lastBondState) {
            if (state == BluetoothDevice.BOND_BONDED && lastBondState == BluetoothDevice.BOND_NONE) {
                sendBondState(BluetoothDevice.BOND_BONDING, lastBondState);
                lastBondState = BluetoothDevice.BOND_BONDING;
            }
            sendBondState(state, lastBondState);
            lastBondState = state;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bonded = new HashSet<>();
            if (adapter.getBondedDevices() != null) {
                bonded.addAll(adapter.getBondedDevices());
            }
            if (state == BluetoothDevice.BOND_BONDED) {
                bonded.add(device);
            } else {
                bonded.remove(device);
            }
            shadowOf(adapter).setBondedDevices(bonded);
        }
        if (state == BluetoothDevice.BOND_NONE) {
            shadowOf(device).setCreatedBond(true);
        }
    }

    private void sendBondState(int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** One connection: sits between the phone's GATT and the phone's callback, and ends with the link. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> subscribed = new HashSet<>();
        /** In DFU mode: the DFU library waits for the stack's report of a write, made after the call. */
        final boolean later = dfu != null;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void report(Runnable call) {
            Runnable reported = () -> {
                call.run();
                followBondState();
            };
            if (later) main.post(reported);
            else reported.run();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (link != this) return;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) link = null;
            app.onConnectionStateChange(g, status, newState);
            followBondState();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (link != this) return;
            app.onServicesDiscovered(g, status);
            followBondState();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (link != this) return;
            app.onCharacteristicRead(g, c, status);
            followBondState();
            answer(this, c.getUuid(), null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (link != this) return;
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            written.add(new Write(c.getService().getUuid(), c.getUuid(), value));
            report(() -> app.onCharacteristicWrite(g, c, status));
            answer(this, c.getUuid(), value);
            if (dfu != null) {
                dfu.onWrite(this, c.getUuid(), value);
            } else if (dfuCommand != null && dfuCommand.written.equals(c.getUuid()) && dfuCommand.matches(value)) {
                main.postDelayed(() -> restart(new Dfu()), 20);
            }
            if (blocks != null && blocks.frames.written.equals(c.getUuid()) && blocks.frames.matches(value)) {
                blocks.onWrite(this, value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (link != this) return;
            if (CCC.equals(d.getUuid())) {
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    subscribed.remove(d.getCharacteristic().getUuid());
                } else {
                    subscribed.add(d.getCharacteristic().getUuid());
                }
            }
            report(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (link != this) return;
            app.onReadRemoteRssi(g, rssi, status);
            followBondState();
        }
    }

    /** The watch restarts: the link drops, and it comes back in the given DFU mode, or (null) as itself. */
    private void restart(Dfu mode) {
        dfu = mode;
        shadowOf(device).setName(mode != null ? Dfu.NAME : name);
        dropLink();
    }

    /**
     * DFU mode (script "dfu"): a Nordic legacy DFU bootloader, as the Nordic DFU library's legacy
     * exchange meets it: it advertises the DFU service as "DfuTarg", takes on its control point the
     * start (the image sizes follow on the packet characteristic), the packet receipt notification
     * interval, the receive, validate and activate requests, answers each with success, and on
     * "activate and reset" keeps the image received and restarts as itself.
     */
    private class Dfu {
        static final String NAME = "DfuTarg";
        static final String SERVICE = "00001530-1212-efde-1523-785feabcd123";
        static final String CONTROL = "00001531-1212-efde-1523-785feabcd123";
        static final String PACKET = "00001532-1212-efde-1523-785feabcd123";
        /** The complete 128-bit service list: the DFU service, least significant byte first. */
        static final byte[] ADVERTISED = hex("1107 23d1bcea5f782315deef121230150000");
        private final ByteArrayOutputStream image = new ByteArrayOutputStream();
        private boolean sizes;
        private boolean receiving;
        private long size;
        private int interval;
        private int packets;

        void onWrite(Link to, UUID characteristic, byte[] v) {
            if (characteristic.equals(uuid(CONTROL))) {
                switch (v[0]) {
                    case 1: sizes = true; break;
                    case 3: receiving = true; break;
                    case 4: reply(to, 0x10, 4, 1); break;
                    case 5: firmware = image.toByteArray(); main.postDelayed(() -> restart(null), 20); break;
                    case 6: main.postDelayed(() -> restart(null), 20); break;
                    case 8: interval = (v[1] & 0xFF) | (v[2] & 0xFF) << 8; break;
                    default: break;
                }
            } else if (sizes) {
                sizes = false;
                for (int i = 0; i + 4 <= v.length; i += 4) {
                    size += (v[i] & 0xFF) | (v[i + 1] & 0xFF) << 8 | (v[i + 2] & 0xFF) << 16 | (long) (v[i + 3] & 0xFF) << 24;
                }
                reply(to, 0x10, 1, 1);
            } else if (receiving) {
                image.writeBytes(v);
                packets++;
                if (image.size() >= size) {
                    receiving = false;
                    reply(to, 0x10, 3, 1);
                } else if (interval > 0 && packets % interval == 0) {
                    int n = image.size();
                    reply(to, 0x11, n, n >> 8, n >> 16, n >> 24);
                }
            }
        }

        private void reply(Link to, int... frame) {
            byte[] bytes = new byte[frame.length];
            for (int i = 0; i < frame.length; i++) bytes[i] = (byte) frame[i];
            main.postDelayed(() -> send(to, uuid(CONTROL), bytes), 20);
        }
    }

    /**
     * Script "blocks <prefix>": takes the frames written to FF12 that start with prefix as data in
     * 4 KB blocks (the library's Write4kData2Device): 256 frames of prefix, packet index (3 bytes)
     * and 16 data bytes, then a CRC frame (CRC-16/CCITT of the block at bytes 4-5). A block with a
     * right CRC is kept and answered on FF21 with ACK (01), else with NACK (02).
     */
    private class Blocks {
        final Rule frames = new Rule();
        final List<byte[]> received = new ArrayList<>();
        private final ByteArrayOutputStream block = new ByteArrayOutputStream();

        void onWrite(Link to, byte[] v) {
            if (block.size() < 4096) {
                block.write(v, 4, 16);
                return;
            }
            int crc = 0xFFFF;
            for (byte b : block.toByteArray()) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
            }
            boolean right = crc == ((v[4] & 0xFF) | (v[5] & 0xFF) << 8);
            if (right) received.add(block.toByteArray());
            block.reset();
            byte[] answer = new byte[20];
            answer[0] = 1;
            answer[2] = 1;
            answer[6] = (byte) (right ? 1 : 2);
            System.arraycopy(v, 1, answer, 7, 5);
            main.postDelayed(() -> send(to, MASS_DATA, answer), 20);
        }
    }

    private static class Write {
        final UUID service;
        final UUID characteristic;
        final byte[] value;

        Write(UUID service, UUID characteristic, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * "on [written] prefix notify notified frame": prefix "*" matches any value; prefix "read"
     * matches a read of the written characteristic (value null).
     */
    private static class Rule {
        UUID written = COMMAND;
        byte[] prefix;
        boolean read;
        UUID notified;
        byte[] frame;

        boolean matches(byte[] value) {
            return value == null ? read : !read && (prefix == null || (value.length >= prefix.length
                    && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix)));
        }
    }

    private void read(File file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String raw : lines) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "include": read(new File(file.getParentFile(), rest)); break;
                case "name": name = rest; break;
                case "mac": address = rest; break;
                case "rssi": rssi = Integer.parseInt(rest); break;
                case "model": values.put(uuid("2A24"), rest.getBytes(StandardCharsets.UTF_8)); break;
                case "software": values.put(uuid("2A28"), rest.getBytes(StandardCharsets.UTF_8)); break;
                case "hardware": values.put(uuid("2A27"), rest.getBytes(StandardCharsets.UTF_8)); break;
                case "manufacturer": values.put(uuid("2A29"), rest.getBytes(StandardCharsets.UTF_8)); break;
                case "value": {
                    String[] v = rest.split("\\s+", 2);
                    values.put(uuid(v[0]), hex(v[1]));
                    break;
                }
                case "on": rules.add(rule(rest.split("\\s+"), file, raw)); break;
                case "dfu": dfuCommand = new Rule(); dfuCommand.prefix = hex(rest); break;
                case "blocks": blocks = new Blocks(); blocks.frames.prefix = hex(rest); break;
                case "drop": {
                    String[] d = rest.split("\\s+");
                    UUID written = d.length > 1 ? uuid(d[0]) : COMMAND;
                    rules.removeIf(r -> r.written.equals(written) && r.prefix != null && Arrays.equals(r.prefix, hex(d[d.length - 1])));
                    break;
                }
                default: throw new IllegalArgumentException(file + ": cannot read line: " + raw);
            }
        }
    }

    private static Rule rule(String[] words, File file, String raw) {
        int notify = Arrays.asList(words).indexOf("notify");
        if (notify < 1 || notify > 2 || words.length < notify + 3) {
            throw new IllegalArgumentException(file + ": cannot read line: " + raw);
        }
        Rule rule = new Rule();
        if (notify == 2) rule.written = uuid(words[0]);
        String prefix = words[notify - 1];
        rule.read = "read".equals(prefix);
        rule.prefix = "*".equals(prefix) || rule.read ? null : hex(prefix);
        rule.notified = uuid(words[notify + 1]);
        rule.frame = hex(String.join("", Arrays.copyOfRange(words, notify + 2, words.length)));
        return rule;
    }

    /** A 16-bit UUID (e.g. FF12) on the Bluetooth base UUID, or a full UUID. */
    private static UUID uuid(String text) {
        return UUID.fromString(text.length() == 4 ? "0000" + text + "-0000-1000-8000-00805f9b34fb" : text);
    }

    private static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
