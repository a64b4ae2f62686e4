// Stand-in for the Bluetooth link to the scanner, under Robolectric: see README.
// Each RFCOMM socket is a fresh one, its piped streams bridged to the scanner stand-in.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowScannerBluetoothDevice extends ShadowBluetoothDevice {
	/** The scanner that every Bluetooth device reaches. */
	public static volatile ScannerStandIn scanner;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket link = Shadow.extract(socket);
		// The uuid is ignored, so every socket reaches the one scanner, unlike Android, which
		// looks up that UUID's service on this device.
		ScannerStandIn target = scanner;
		PipedInputStream fromDriver = new PipedInputStream();
		// The drivers never flush, and a pipe's reader only wakes on a flush or after a second.
		link.setOutputStream(new PipedOutputStream(fromDriver) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		});
		ScannerStandIn.start(() -> target.serve(fromDriver, link.getInputStreamFeeder()));
		return socket;
	}
}
