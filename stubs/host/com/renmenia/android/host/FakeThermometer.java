/*
 * Stand-in for a BLE thermometer: on Robolectric's Bluetooth shadows it advertises its name to the
 * phone's LE scans, accepts the GATT connection and serves the serial service fee7 (framed commands
 * on fec7, framed replies as fec8 indications) and the OAD service ffc0 (image header, block count,
 * 16-byte blocks with CRC-16/XMODEM, verify). Every reply is built from its own state: its clock,
 * the readings and stored records it is given, battery, versions and the images it receives.
 * Callbacks reach the app on the device's own thread, in the order a real link gives them.
 * Records read to the end (a read from index >= count) are dropped from the device.
 */
package com.renmenia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.renmenia.android.bluetooth.DeviceUUID;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class FakeThermometer {
	private static final int RSSI = -60, RECORD = 10, CHUNK = 20, CALIBRATION = 300;
	private final String name, address;
	private final long base;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private final byte[] ad;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final AtomicBoolean advertPending = new AtomicBoolean();
	private volatile boolean on;
	private volatile Link link;
	private volatile ScheduledExecutorService radio;
	private volatile byte[] received;
	private final List<byte[]> records = new ArrayList<>();
	private int clockSec, battery = 80;
	private long clockWall;
	private String firmware = "V1.0", hardware = "H1.0";
	private byte[] running = { 0, 0, 0, 0x7C, 'A', 'A', 'A', 'A' }, header, image;
	private int next, blocks;

	/** clockBase: the epoch (ms) the device clock counts seconds from, i.e. the app's Kit.getBaseTime(). */
	public FakeThermometer(String name, String address, long clockBase) {
		this.name = name;
		this.address = address;
		base = clockBase;
		clockWall = System.currentTimeMillis();
		clockSec = (int) ((clockWall - base) / 1000);
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		ad = new byte[n.length + 9];
		ad[0] = 2; // flags: LE general discoverable, no BR/EDR
		ad[1] = 1;
		ad[2] = 6;
		ad[3] = (byte) (n.length + 1); // complete local name
		ad[4] = 9;
		System.arraycopy(n, 0, ad, 5, n.length);
		ad[n.length + 5] = 3; // 16-bit service fee7
		ad[n.length + 6] = 3;
		ad[n.length + 7] = (byte) 0xE7;
		ad[n.length + 8] = (byte) 0xFE;
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connecting);
	}

	/** Powers on: advertises to the phone's LE scans while unconnected and accepts connections. */
	public synchronized FakeThermometer start() {
		if (radio == null) {
			radio = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			});
			on = true;
			radio.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
		}
		return this;
	}

	/** Powers off: drops the connection and ends the device's thread. */
	public synchronized void stop() {
		ScheduledExecutorService r = radio;
		if (r != null) {
			on = false;
			drop();
			r.shutdown();
			try {
				r.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			radio = null;
		}
	}

	/** A measurement now: sent live when the app listens, else kept as a stored record. */
	public void pushReading(double temp, double humidity, double envTemp) {
		run(() -> {
			byte[] r = record(clock(), temp, humidity, envTemp);
			if (!frame(link, 0x01, r)) {
				records.add(r);
			}
		});
	}

	/** A record the device took at the given time (epoch ms) and keeps until the app has read it. */
	public void addStoredRecord(long time, double temp, double humidity, double envTemp) {
		run(() -> records.add(record((time - base) / 1000, temp, humidity, envTemp)));
	}

	public void setBattery(int percent) {
		run(() -> battery = percent);
	}

	public void setVersions(String firmware, String hardware) {
		run(() -> {
			this.firmware = firmware;
			this.hardware = hardware;
		});
	}

	/** The last firmware image received in full and verified, or null. */
	public byte[] image() {
		return received;
	}

	public boolean isConnected() {
		Link l = link;
		return l != null && l.up();
	}

	private void advertise() {
		if (on && !isConnected() && advertPending.compareAndSet(false, true)) {
			main.post(() -> {
				advertPending.set(false);
				if (on && !isConnected()) {
					for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
						cb.onLeScan(device, RSSI, ad);
					}
				}
			});
		}
	}

	/** The phone opened a GATT client: offer the services and accept the link shortly after. */
	private void connecting(BluetoothGatt g) {
		if (!on) {
			return;
		}
		ShadowBluetoothGatt s = shadowOf(g);
		Map<UUID, BluetoothGattCharacteristic> cs = new HashMap<>();
		BluetoothGattService serial = new BluetoothGattService(DeviceUUID.Service_Serialport, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		add(serial, cs, DeviceUUID.Charact_Serialport01, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		add(serial, cs, DeviceUUID.Charact_Serialport02, BluetoothGattCharacteristic.PROPERTY_INDICATE);
		add(serial, cs, DeviceUUID.Charact_Serialport03, BluetoothGattCharacteristic.PROPERTY_READ);
		BluetoothGattService oad = new BluetoothGattService(DeviceUUID.Service_OAD, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		add(oad, cs, DeviceUUID.Charact_Identify, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		add(oad, cs, DeviceUUID.Charact_Block, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
		s.addDiscoverableService(serial);
		s.addDiscoverableService(oad);
		for (BluetoothGattCharacteristic c : cs.values()) {
			if (c.getDescriptor(DeviceUUID.CLIENT_CHARACTERISTIC_CONFIG) != null) {
				s.allowCharacteristicNotification(c);
			}
		}
		Link l = new Link(g, s, s.getGattCallback(), cs);
		s.setGattCallback(l);
		ScheduledExecutorService r = radio;
		if (r != null) {
			r.schedule(() -> {
				if (on && !s.isClosed()) {
					link = l;
					synchronized (FakeThermometer.class) {
						s.notifyConnection(address);
					}
				}
			}, 100, TimeUnit.MILLISECONDS);
		}
	}

	private static void add(BluetoothGattService s, Map<UUID, BluetoothGattCharacteristic> cs, UUID u, int props) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, props,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((props & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(DeviceUUID.CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		s.addCharacteristic(c);
		cs.put(u, c);
	}

	private void drop() {
		Link l = link;
		if (l != null && l.up()) {
			synchronized (FakeThermometer.class) {
				l.s.notifyDisconnection(address);
			}
		}
	}

	private void run(Runnable r) {
		if (radio == null) {
			r.run();
		} else {
			post(r);
		}
	}

	private void post(Runnable r) {
		ScheduledExecutorService e = radio;
		if (e != null) {
			try {
				e.execute(() -> {
					try {
						r.run();
					} catch (Throwable t) {
						System.err.println(name + ": app callback failed");
						t.printStackTrace();
					}
				});
			} catch (RejectedExecutionException ignored) {
				// powered off: the radio is gone
			}
		}
	}

	private int clock() {
		return clockSec + (int) ((System.currentTimeMillis() - clockWall) / 1000);
	}

	/** Handles what the phone wrote, after its write response went out. */
	private void written(Link l, UUID u, byte[] w) {
		if (l != link) {
			return;
		}
		if (u.equals(DeviceUUID.Charact_Serialport01)) {
			if (w.length < 9 || w[0] != (byte) 0xFE || ((w[2] & 0xFF) << 8 | (w[3] & 0xFF)) != w.length) {
				return;
			}
			switch (w[8]) {
			case 0x02:
				if (w.length >= 13) {
					clockSec = le(w, 9, 4);
					clockWall = System.currentTimeMillis();
				}
				break;
			case 0x04:
				frame(l, 0x03, put(new byte[2], 0, CALIBRATION, 2));
				break;
			case 0x05:
				frame(l, 0x04, put(put(new byte[4], 0, records.size(), 2), 2, RECORD, 2));
				break;
			case 0x06:
				int from = le(w, 9, 2), k = Math.max(0, Math.min(4, records.size() - from));
				byte[] data = new byte[k * RECORD];
				for (int i = 0; i < k; i++) {
					System.arraycopy(records.get(from + i), 0, data, i * RECORD, RECORD);
				}
				if (k == 0) {
					records.subList(0, Math.min(from, records.size())).clear();
				}
				frame(l, 0x05, data);
				break;
			case 0x07:
				frame(l, 0x02, new byte[] { (byte) battery });
				break;
			case (byte) 0x80:
				String[] hex = address.split(":");
				byte[] id = new byte[hex.length];
				for (int i = 0; i < hex.length; i++) {
					id[hex.length - 1 - i] = (byte) Integer.parseInt(hex[i], 16);
				}
				frame(l, 0x80, id);
				break;
			case (byte) 0x81:
				frame(l, 0x81, firmware.getBytes(StandardCharsets.US_ASCII));
				break;
			case (byte) 0x82:
				frame(l, 0x82, hardware.getBytes(StandardCharsets.US_ASCII));
				break;
			default:
				break; // 0x09 lowers the link rate: nothing to answer
			}
		} else if (u.equals(DeviceUUID.Charact_Identify)) {
			if (w.length == 1 && w[0] == (byte) 0xFF) {
				header = null;
				next = 0;
			} else if (w.length == 1 && w[0] == (byte) 0xFD) {
				notify(l, u, running.clone());
			} else if (w.length == 1 && w[0] == (byte) 0xFA) {
				notify(l, u, new byte[] { (byte) 0xFA, (byte) next, (byte) (next >> 8) });
			} else if (w.length >= 8 && header != null && w[0] == (byte) 0xFC) {
				boolean ok = next == blocks && Arrays.equals(Arrays.copyOfRange(image, 4, 12), header);
				notify(l, u, new byte[] { (byte) 0xFC, (byte) (ok ? 0 : 1), 0 });
				if (ok) {
					running = header;
					received = image;
					header = null;
					next = 0;
					radio.schedule(this::drop, 1, TimeUnit.SECONDS); // restarts into the new image
				}
			} else if (w.length >= 8 && ((w[0] ^ running[0]) & 1) == 0) {
				header = null;
				notify(l, u, running.clone()); // same image type as the running one: refused
			} else if (w.length >= 8) {
				header = Arrays.copyOf(w, 8);
				blocks = le(w, 2, 2) / 4;
				image = new byte[blocks * 16];
				next = 0;
			}
		} else if (u.equals(DeviceUUID.Charact_Block) && header != null && w.length == 20 && le(w, 0, 2) == next && next < blocks) {
			int crc = 0;
			for (int i = 2; i < 18; i++) {
				crc ^= (w[i] & 0xFF) << 8;
				for (int b = 0; b < 8; b++) {
					crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
				}
			}
			if ((crc & 0xFFFF) == le(w, 18, 2)) {
				System.arraycopy(w, 2, image, next++ * 16, 16);
			}
		}
	}

	/** One reply frame, FE 01 len(BE) 75 31 00 01 code data, as back-to-back indications. */
	private boolean frame(Link l, int code, byte[] data) {
		byte[] f = new byte[9 + data.length];
		f[0] = (byte) 0xFE;
		f[1] = 1;
		f[2] = (byte) (f.length >> 8);
		f[3] = (byte) f.length;
		f[4] = 0x75;
		f[5] = 0x31;
		f[7] = 1;
		f[8] = (byte) code;
		System.arraycopy(data, 0, f, 9, data.length);
		for (int i = 0; i < f.length; i += CHUNK) {
			if (!notify(l, DeviceUUID.Charact_Serialport02, Arrays.copyOfRange(f, i, Math.min(f.length, i + CHUNK)))) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	private boolean notify(Link l, UUID u, byte[] v) {
		if (l == null || l != link || !l.up() || !l.subscribed.contains(u)) {
			return false;
		}
		BluetoothGattCharacteristic c = l.chars.get(u);
		c.setValue(v);
		l.app.onCharacteristicChanged(l.g, c);
		return true;
	}

	/** Record: seconds u32, sensor Rs u16, humidity raw u16, ambient m°C u16, all little-endian. */
	private static byte[] record(long sec, double temp, double humidity, double envTemp) {
		double a = 0.01157 * 9.3777e-5, b = -0.01157, c = 44.77 - temp;
		long rs = Math.round((-b - Math.sqrt(Math.max(0, b * b - 4 * a * c))) / (2 * a));
		long hum = Math.round((humidity + 6) / 0.0019073486328125);
		byte[] r = put(new byte[RECORD], 0, sec, 4);
		put(r, 4, Math.max(0, rs), 2);
		put(r, 6, Math.max(0, Math.min(0xFFFF, hum)) & 0xFFFC, 2);
		return put(r, 8, Math.max(0, Math.min(0xFFFF, Math.round(envTemp * 1000))), 2);
	}

	private static byte[] put(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
		return b;
	}

	private static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = v << 8 | (b[off + i] & 0xFF);
		}
		return v;
	}

	/** The device end of one GATT connection: takes the shadow's synchronous callbacks and re-delivers them on the radio thread. */
	private final class Link extends BluetoothGattCallback {
		final BluetoothGatt g;
		final ShadowBluetoothGatt s;
		final BluetoothGattCallback app;
		final Map<UUID, BluetoothGattCharacteristic> chars;
		final Set<UUID> subscribed = new HashSet<>();

		Link(BluetoothGatt g, ShadowBluetoothGatt s, BluetoothGattCallback app, Map<UUID, BluetoothGattCharacteristic> chars) {
			this.g = g;
			this.s = s;
			this.app = app;
			this.chars = chars;
		}

		boolean up() {
			return !s.isClosed() && s.isConnected();
		}

		void later(Runnable r) {
			post(() -> {
				if (!s.isClosed()) {
					r.run();
				}
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			later(() -> app.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			later(() -> app.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			@SuppressWarnings("deprecation")
			byte[] v = d.getValue();
			BluetoothGattCharacteristic c = d.getCharacteristic();
			int bit = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ? 2 : 1;
			later(() -> {
				if (v != null && v.length > 0 && (v[0] & bit) != 0) {
					subscribed.add(c.getUuid());
				} else {
					subscribed.remove(c.getUuid());
				}
				app.onDescriptorWrite(gatt, d, status);
			});
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] w = c.getValue().clone();
			later(() -> app.onCharacteristicWrite(gatt, c, status));
			later(() -> written(this, c.getUuid(), w));
		}
	}
}
