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
 * answers reads with the script's values and each write with the script's notification frames,
 * and records every write. All of it runs on the main looper, so a test drives time:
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
 * </pre>
 */
public class StandInWatch {
    /** Link loss, as the phone reports it when the watch goes out of reach. */
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final UUID CCC = uuid("2902");
    private static final UUID COMMAND = uuid("FF12");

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

    /** Flags, the complete 16-bit service list (FFC0) and the complete local name. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xC0, (byte) 0xFF, (byte) (nameBytes.length + 1), 0x09});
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
            afterPhoneCall();
        }
    }

    /** The watch's services: UDS (FFC0), Device Information, Immediate Alert, Link Loss, Heart Rate. */
    private List<BluetoothGattService> profile() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        return Arrays.asList(
                service("FFC0", "FF11", read | notify, "FF12", write, "FF13", read | notify,
                        "FF14", read | write | notify, "FF15", read | write, "FF21", notify),
                service("180A", "2A28", read, "2A29", read, "2A24", read, "2A27", read, "2A25", read),
                service("1802", "2A06", write),
                service("1803", "2A06", read | write),
                service("180D", "2A37", notify, "2A38", write));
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
                afterPhoneCall();
                return;
            }
        }
    }

    /** Answers a write with the frames of every script rule that matches it, 20 ms apart. */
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
    private void afterPhoneCall() {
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

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (link != this) return;
            if (newState == BluetoothProfile.STATE_DISCONNECTED) link = null;
            app.onConnectionStateChange(g, status, newState);
            afterPhoneCall();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (link != this) return;
            app.onServicesDiscovered(g, status);
            afterPhoneCall();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (link != this) return;
            app.onCharacteristicRead(g, c, status);
            afterPhoneCall();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (link != this) return;
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            written.add(new Write(c.getService().getUuid(), c.getUuid(), value));
            app.onCharacteristicWrite(g, c, status);
            afterPhoneCall();
            answer(this, c.getUuid(), value);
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
            app.onDescriptorWrite(g, d, status);
            afterPhoneCall();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (link != this) return;
            app.onReadRemoteRssi(g, rssi, status);
            afterPhoneCall();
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

    /** "on [written] prefix notify notified frame": prefix "*" matches any value. */
    private static class Rule {
        UUID written = COMMAND;
        byte[] prefix;
        UUID notified;
        byte[] frame;

        boolean matches(byte[] value) {
            return prefix == null || (value.length >= prefix.length
                    && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix));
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
        rule.prefix = "*".equals(prefix) ? null : hex(prefix);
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
