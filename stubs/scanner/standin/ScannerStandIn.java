// Stand-in for the Miaxis fingerprint scanner (a device, not to be had here): see README.
// It answers the drivers' command frames from a raw 8-bit grey image file; "finger present"
// means that the file exists. Run on its own: java ScannerStandIn.java PORT IMAGE [DPI]
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ScannerStandIn {
	static final int STATUS_OK = 0;
	static final int STATUS_FAILED = 1;
	/** Bytes in a feature and a template: 256, or 512 as some sensors give. */
	public volatile int featureLength = 256;
	/** Bytes in the power-off-time reply: 2, or 1 as some firmware gives. */
	public volatile int powerOffTimeLength = 2;

	private final File image;
	private final int dpiX;
	private final int dpiY;
	private byte[] captured;
	private final byte[][] features = new byte[4][];
	private byte[] template;
	private int powerOffTime;
	private ServerSocket server;

	public ScannerStandIn(File image, int dpiX, int dpiY) {
		this.image = image;
		this.dpiX = dpiX;
		this.dpiY = dpiY;
	}

	public ScannerStandIn(File image) {
		this(image, 500, 500);
	}

	/** Serves each TCP connection on loopback; port 0 takes a free one. Returns the port. */
	public int listen(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					start(() -> {
						try (Socket s = socket) {
							serve(s.getInputStream(), s.getOutputStream());
						}
					});
				} catch (IOException e) {
					// closed
				}
			}
		}, "scanner-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	public void close() throws IOException {
		if (server != null) server.close();
	}

	interface Session {
		void run() throws IOException;
	}

	/** Runs one connection's session on a daemon thread. */
	public static void start(Session session) {
		Thread thread = new Thread(() -> {
			try {
				session.run();
			} catch (IOException e) {
				// the driver went away
			}
		}, "scanner-stand-in-session");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads command frames (0x02, 16-bit length, command, package number, two zero bytes,
	 * payload, XOR checksum, 0x03) and answers each, until the stream ends.
	 */
	public void serve(InputStream input, OutputStream out) throws IOException {
		DataInputStream in = new DataInputStream(input);
		try {
			while (true) {
				if (in.readUnsignedByte() != 0x02) continue;
				int len = in.readUnsignedShort();
				byte[] body = new byte[len];
				in.readFully(body);
				int checkSum = in.readUnsignedByte();
				in.readUnsignedByte(); // 0x03
				int expected = (len >> 8) ^ (len & 0xFF);
				for (byte b : body) expected ^= b & 0xFF;
				byte[] payload = new byte[Math.max(0, len - 4)];
				System.arraycopy(body, Math.min(4, len), payload, 0, payload.length);
				synchronized (this) {
					if (len < 4 || checkSum != expected) {
						reply(out, STATUS_FAILED, new byte[0]);
					} else {
						answer(body[0] & 0xFF, payload, out);
					}
				}
			}
		} catch (EOFException e) {
			// the driver closed the connection
		}
	}

	private void answer(int command, byte[] payload, OutputStream out) throws IOException {
		switch (command) {
		case 0x23: // device version
			reply(out, STATUS_OK, "ScannerStandIn 1.0".getBytes(StandardCharsets.US_ASCII));
			break;
		case 0x28: // algorithm version
			reply(out, STATUS_OK, "ScannerStandIn Alg 1.0".getBytes(StandardCharsets.US_ASCII));
			break;
		case 0x29: // detect finger
			reply(out, image.exists() ? STATUS_OK : STATUS_FAILED, new byte[0]);
			break;
		case 0x30: // gen image
			captured = image.exists() ? Files.readAllBytes(image.toPath()) : null;
			reply(out, captured != null ? STATUS_OK : STATUS_FAILED, new byte[0]);
			break;
		case 0x31: // up image: one frame, or two halves where one won't fit the 16-bit length
			if (captured == null) {
				reply(out, STATUS_FAILED, new byte[0]);
			} else if (captured.length + 2 > 0xFFFF) {
				int half = captured.length / 2;
				reply(out, STATUS_OK, Arrays.copyOfRange(captured, 0, half));
				reply(out, STATUS_OK, Arrays.copyOfRange(captured, half, captured.length));
			} else {
				reply(out, STATUS_OK, captured);
			}
			break;
		case 0x33: // gen feature into slot payload[0]
			int slot = payload.length > 0 ? payload[0] : 0;
			boolean ok = captured != null && slot >= 1 && slot <= 3;
			if (ok) features[slot] = feature(captured, featureLength);
			reply(out, ok ? STATUS_OK : STATUS_FAILED, new byte[0]);
			break;
		case 0x36: // up feature of slot payload[0]
			int upSlot = payload.length > 0 ? payload[0] : 0;
			byte[] feature = upSlot >= 1 && upSlot <= 3 ? features[upSlot] : null;
			reply(out, feature != null ? STATUS_OK : STATUS_FAILED, feature != null ? feature : new byte[0]);
			break;
		case 0x34: // gen template from the three features
			template = features[1] != null && features[2] != null && features[3] != null ? template(features) : null;
			reply(out, template != null ? STATUS_OK : STATUS_FAILED, new byte[0]);
			break;
		case 0x35: // up template
			reply(out, template != null ? STATUS_OK : STATUS_FAILED, template != null ? template : new byte[0]);
			break;
		case 0x50: // LED
		case 0x53: // power off
			reply(out, STATUS_OK, new byte[0]);
			break;
		case 0x51: // set power-off time: high byte, low byte
			powerOffTime = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
			reply(out, STATUS_OK, new byte[0]);
			break;
		case 0x52: // get power-off time
			byte[] time = {(byte) (powerOffTime >> 8), (byte) powerOffTime};
			reply(out, STATUS_OK, Arrays.copyOfRange(time, 2 - powerOffTimeLength, 2));
			break;
		case 0x90: // sensor parameters: dpi X at 26-27, Y at 28-29, big-endian
			byte[] par = new byte[30];
			par[26] = (byte) (dpiX >> 8);
			par[27] = (byte) dpiX;
			par[28] = (byte) (dpiY >> 8);
			par[29] = (byte) dpiY;
			reply(out, STATUS_OK, par);
			break;
		default:
			reply(out, STATUS_FAILED, new byte[0]);
		}
	}

	/** The mean grey of each of length equal runs of the image. */
	public static byte[] feature(byte[] img, int length) {
		byte[] f = new byte[length];
		for (int k = 0; k < length; k++) {
			int from = (int) ((long) k * img.length / length);
			int to = Math.max(from + 1, (int) ((long) (k + 1) * img.length / length));
			long sum = 0;
			for (int i = from; i < to && i < img.length; i++) sum += img[i] & 0xFF;
			f[k] = (byte) (sum / (to - from));
		}
		return f;
	}

	/** The byte-wise mean of the features in slots 1 to 3. */
	static byte[] template(byte[][] slots) {
		byte[] t = new byte[slots[1].length];
		for (int k = 0; k < t.length; k++) {
			t[k] = (byte) (((slots[1][k] & 0xFF) + (slots[2][k] & 0xFF) + (slots[3][k] & 0xFF)) / 3);
		}
		return t;
	}

	/** 0x02, length (status, reserved byte, payload), body, XOR of length and body, 0x03. */
	static void reply(OutputStream out, int status, byte[] payload) throws IOException {
		int len = payload.length + 2;
		byte[] frame = new byte[len + 5];
		frame[0] = 0x02;
		frame[1] = (byte) (len >> 8);
		frame[2] = (byte) len;
		frame[3] = (byte) status;
		System.arraycopy(payload, 0, frame, 5, payload.length);
		byte checkSum = 0;
		for (int i = 1; i < len + 3; i++) checkSum ^= frame[i];
		frame[len + 3] = checkSum;
		frame[len + 4] = 0x03;
		out.write(frame);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java ScannerStandIn.java PORT IMAGE [DPI]");
			System.exit(2);
		}
		int dpi = args.length > 2 ? Integer.parseInt(args[2]) : 500;
		ScannerStandIn scanner = new ScannerStandIn(new File(args[1]), dpi, dpi);
		System.out.println("Scanner stand-in on 127.0.0.1:" + scanner.listen(Integer.parseInt(args[0])) + " serving " + args[1]);
		Thread.currentThread().join();
	}
}
