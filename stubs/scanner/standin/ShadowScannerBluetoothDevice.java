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

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowScannerBluetoothDevice extends ShadowBluetoothDevice {
	/** The scanner that every Bluetooth device reaches. */
	public static volatile ScannerStandIn scanner;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket link = Shadow.extract(socket);
		ScannerStandIn target = scanner;
		ScannerStandIn.start(() -> target.serve(link.getOutputStreamSink(), link.getInputStreamFeeder()));
		return socket;
	}
}
