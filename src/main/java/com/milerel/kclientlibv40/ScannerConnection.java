/*
 * Reads barcode text from a serial port, a Bluetooth socket or a TCP socket on one background
 * worker thread, splits it on a delimiter and posts each barcode through
 * CDadosCarregados.eventManager under the tag given to startListening. The three open methods
 * store their settings, start the worker if none exists and mark the object connected. With
 * tOnlyCopySettings they skip opening, so the worker opens the link on its first read. readData
 * picks a reader by connectionType, and each reader reopens its link whenever the handle is null,
 * so a dropped link is retried from the worker about once a second. disconnect sets stopRequested,
 * closes the handles and waits up to 6 s for the worker.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import android_serialport_api.SerialPort;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ScannerConnection {

    public String errorMessage = "";
    /**
     * Read by the worker for every barcode; while false, received data is still consumed but no
     * events are posted.
     */
    volatile boolean listening = false;
    boolean connected = false;
    /**
     * Checked by the worker's loop and by the readers; once true, they return without posting
     * further events.
     */
    volatile boolean stopRequested = false;
    String hTag = "";
    Thread workerThread = null;
    SerialPort serialPort = null;
    BluetoothSocket bluetoothSocket = null;
    Socket socket = null;
    /**
     * Separator between barcodes; when empty, each chunk returned by a read is posted as one
     * barcode.
     */
    String delimiter = "";
    ConnectionType connectionType = ConnectionType.UNDEFINED;
    String host = "";
    int port = 0;
    String bluetoothAddress = "";

    /**
     * Serial settings saved so readSerial can reopen the port; of these, only portPath and
     * baudRate are passed to SerialPort in this class.
     */
    String portPath;
    int baudRate;
    int parityMode;
    int stopBits;
    String serialSettings;
    boolean stripTerminator;

    public enum ConnectionType {
	UNDEFINED,
	SERIAL,
	BLUETOOTH,
	SOCKET;
    }

    /**
     * Closes the links and stops the worker if the object is collected while still open.
     */
    @Override
    protected void finalize() throws Throwable {
	try {
	    disconnect();
	} finally {
	    super.finalize();
	}
    }

    /**
     * Returns 0 on success, or a negative code with errorMessage set.
     */
    public int openSerial(String tPath, int tBaudRate, int tParityMode, int tStopBits, String tSerialSettings, boolean tStripTerminator, String tDelim, boolean tOnlyCopySettings, int RetryCnt) {
	// This is cleared on an open by the caller; the reopen that readSerial does from the worker keeps
	// a stop that disconnect has asked for.
	if (Thread.currentThread() != this.workerThread) {
	    this.stopRequested = false;
	}
	// Copy-only mode stores the settings and starts the worker without opening the port;
	// readSerial then opens it on the worker's first pass.
	if (tOnlyCopySettings) {
	    this.delimiter = tDelim;
	    this.connectionType = ConnectionType.SERIAL;
	    this.portPath = tPath;
	    this.baudRate = tBaudRate;
	    this.parityMode = tParityMode;
	    this.stopBits = tStopBits;
	    this.serialSettings = tSerialSettings;
	    this.stripTerminator = tStripTerminator;
	    // A worker is started only when none exists, so repeated opens, and reopens from the
	    // worker, share one reader thread.
	    if (this.workerThread == null) {
		this.workerThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			ScannerConnection.this.scannerThread();
		    }
		});
		Thread thread = this.workerThread;
		if (thread != null) {
		    thread.start();
		}
	    }
	    if (this.workerThread == null) {
		this.errorMessage = "Error creating scanner thread!";
		return -915;
	    }
	    // connected is set even though no port is open yet, so startListening succeeds before the
	    // first read.
	    this.connected = true;
	    return 0;
	}
	try {
	    this.serialPort = new SerialPort(new File(tPath), tBaudRate, 0);
	} catch (Exception ex) {
	    // Each failure retries at once with one fewer attempt; RetryCnt 3 gives at most three
	    // tries, and 1 or less gives a single try.
	    if (RetryCnt > 1) {
		return openSerial(tPath, tBaudRate, tParityMode, tStopBits, tSerialSettings, tStripTerminator, tDelim, tOnlyCopySettings, RetryCnt - 1);
	    }
	    this.errorMessage = "Error opening port " + tPath + "!\r\n" + CUtil.exceptionToString(ex);
	    return -602;
	}
	// Settings are stored only after the port has opened, so a failed open leaves the previous
	// ones in place.
	this.delimiter = tDelim;
	this.connectionType = ConnectionType.SERIAL;
	this.portPath = tPath;
	this.baudRate = tBaudRate;
	this.parityMode = tParityMode;
	this.stopBits = tStopBits;
	this.serialSettings = tSerialSettings;
	this.stripTerminator = tStripTerminator;
	// When readSerial reopens the port from the worker, workerThread already refers to that
	// thread, so no second thread is started.
	if (this.workerThread == null) {
	    this.workerThread = new Thread(new Runnable() {
		@Override
		public void run() {
		    ScannerConnection.this.scannerThread();
		}
	    });
	    Thread thread = this.workerThread;
	    if (thread != null) {
		thread.start();
	    }
	}
	if (this.workerThread == null) {
	    this.errorMessage = "Error creating scanner thread!";
	    return -915;
	}
	this.connected = true;
	return 0;
    }

    public int connectBluetooth(String tBtAddress, String tDelim, boolean tOnlyCopySettings, int RetryCnt) {
	if (Thread.currentThread() != this.workerThread) {
	    this.stopRequested = false;
	}
	if (tOnlyCopySettings) {
	    this.delimiter = tDelim;
	    this.connectionType = ConnectionType.BLUETOOTH;
	    this.bluetoothAddress = tBtAddress;
	    if (this.workerThread == null) {
		this.workerThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			ScannerConnection.this.scannerThread();
		    }
		});
		Thread thread = this.workerThread;
		if (thread != null) {
		    thread.start();
		}
	    }
	    if (this.workerThread == null) {
		this.errorMessage = "Error creating scanner thread!";
		return -915;
	    }
	    this.connected = true;
	    return 0;
	}
	// Turns a dash-separated or lowercase address into the uppercase, colon-separated form that
	// BluetoothAdapter.checkBluetoothAddress accepts.
	String tDeviceID = tBtAddress.replace('-', ':').toUpperCase().trim();
	BluetoothAdapter tmpAdapter = CDadosCarregados.bluetoothAdapter;
	if (tmpAdapter == null) {
	    this.errorMessage = "Error retrieving Bluetooth Adapter instance!";
	    return -702;
	}
	if (!tmpAdapter.isEnabled()) {
	    this.errorMessage = "Bluetooth Adapter is disabled!";
	    return -703;
	}
	// A malformed address fails at once, without using the retries.
	if (!BluetoothAdapter.checkBluetoothAddress(tDeviceID)) {
	    this.errorMessage = "Invalid Bluetooth MAC address!";
	    return -703;
	}
	BluetoothDevice tmpDevice = tmpAdapter.getRemoteDevice(tDeviceID);
	if (tmpDevice == null) {
	    if (RetryCnt > 1) {
		return connectBluetooth(tDeviceID, tDelim, tOnlyCopySettings, RetryCnt - 1);
	    }
	    this.errorMessage = "Error connecting to Bluetooth device!";
	    return -703;
	}
	StringHolder tException = new StringHolder("");
	// Any exception text from the connect attempt comes back through tException and is appended to
	// errorMessage on the last failure.
	BluetoothSocket tmpSocket = CUtil.connectBluetooth(tmpAdapter, tmpDevice, CDadosCarregados.bluetoothConnectMode, tException);
	if (tmpSocket == null) {
	    // Retries pass the already normalised address, so normalising it again leaves it
	    // unchanged.
	    if (RetryCnt > 1) {
		return connectBluetooth(tDeviceID, tDelim, tOnlyCopySettings, RetryCnt - 1);
	    }
	    this.errorMessage = "Error connecting to Bluetooth device!\r\n" + tException.value;
	    return -703;
	}
	this.bluetoothSocket = tmpSocket;
	this.delimiter = tDelim;
	this.connectionType = ConnectionType.BLUETOOTH;
	this.bluetoothAddress = tDeviceID;
	if (this.workerThread == null) {
	    this.workerThread = new Thread(new Runnable() {
		@Override
		public void run() {
		    ScannerConnection.this.scannerThread();
		}
	    });
	    Thread thread = this.workerThread;
	    if (thread != null) {
		thread.start();
	    }
	}
	if (this.workerThread == null) {
	    this.errorMessage = "Error creating scanner thread!";
	    return -915;
	}
	this.connected = true;
	return 0;
    }

    public int connectSocket(String tHost, int tPort, String tDelim, boolean tOnlyCopySettings) {
	boolean bIsIP4Address;
	InetSocketAddress tmpAddress = null;
	if (Thread.currentThread() != this.workerThread) {
	    this.stopRequested = false;
	}
	if (tOnlyCopySettings) {
	    this.delimiter = tDelim;
	    this.connectionType = ConnectionType.SOCKET;
	    this.host = tHost;
	    this.port = tPort;
	    if (this.workerThread == null) {
		this.workerThread = new Thread(new Runnable() {
		    @Override
		    public void run() {
			ScannerConnection.this.scannerThread();
		    }
		});
		Thread thread = this.workerThread;
		if (thread != null) {
		    thread.start();
		}
	    }
	    if (this.workerThread == null) {
		this.errorMessage = "Error creating scanner thread!";
		return -915;
	    }
	    this.connected = true;
	    return 0;
	}
	// A dotted IPv4 address is used directly, anything else goes through name resolution
	byte[] tIPAddr = new byte[4];
	int firstDot = tHost.indexOf('.');
	// A dot at position 0, or no dot at all, rules out a literal address.
	if (firstDot <= 0) {
	    bIsIP4Address = false;
	} else {
	    String val1 = CUtil.left(tHost, firstDot);
	    if (!val1.equals("") && CUtil.isDigits(val1, val1.length()) && CUtil.StringToInt(val1) >= 0 && CUtil.StringToInt(val1) <= 255) {
		tIPAddr[0] = (byte) CUtil.StringToInt(val1);
		int start2 = firstDot + 1;
		int secondDot = tHost.indexOf('.', start2);
		if (secondDot <= 0) {
		    bIsIP4Address = false;
		} else {
		    String val2 = CUtil.mid(tHost, start2, (secondDot - firstDot) - 1);
		    if (!val2.equals("") && CUtil.isDigits(val2, val2.length()) && CUtil.StringToInt(val2) >= 0 && CUtil.StringToInt(val2) <= 255) {
			tIPAddr[1] = (byte) CUtil.StringToInt(val2);
			int start3 = secondDot + 1;
			int thirdDot = tHost.indexOf('.', start3);
			if (thirdDot <= 0) {
			    bIsIP4Address = false;
			} else {
			    String val3 = CUtil.mid(tHost, start3, (thirdDot - secondDot) - 1);
			    if (!val3.equals("") && CUtil.isDigits(val3, val3.length()) && CUtil.StringToInt(val3) >= 0 && CUtil.StringToInt(val3) <= 255) {
				tIPAddr[2] = (byte) CUtil.StringToInt(val3);
				int start4 = thirdDot + 1;
				String val4 = CUtil.mid(tHost, start4);
				if (!val4.equals("") && CUtil.isDigits(val4, val4.length()) && CUtil.StringToInt(val4) >= 0 && CUtil.StringToInt(val4) <= 255) {
				    tIPAddr[3] = (byte) CUtil.StringToInt(val4);
				    bIsIP4Address = true;
				} else {
				    bIsIP4Address = false;
				}
			    } else {
				bIsIP4Address = false;
			    }
			}
		    } else {
			bIsIP4Address = false;
		    }
		}
	    } else {
		bIsIP4Address = false;
	    }
	}
	try {
	    if (bIsIP4Address) {
		// getByAddress builds the address from the bytes without a name lookup.
		tmpAddress = new InetSocketAddress(InetAddress.getByAddress(tIPAddr), tPort);
	    } else {
		tmpAddress = new InetSocketAddress(InetAddress.getByName(tHost), tPort);
	    }
	} catch (UnknownHostException ex) {
	    this.errorMessage = "Unable to connect to host!\r\n" + ex.getMessage();
	    return -702;
	}
	// connect is given no timeout, so this call blocks until the connection succeeds or the system
	// gives up.
	Socket tmpSocket = new Socket();
	try {
	    tmpSocket.connect(tmpAddress);
	} catch (Exception ex) {
	    this.errorMessage = "Error connecting the socket!\r\n" + ex.getMessage();
	    return -703;
	}
	// The socket is kept only after a successful connect; on failure the new socket is not stored.
	this.socket = tmpSocket;
	this.delimiter = tDelim;
	this.connectionType = ConnectionType.SOCKET;
	this.host = tHost;
	this.port = tPort;
	if (this.workerThread == null) {
	    this.workerThread = new Thread(new Runnable() {
		@Override
		public void run() {
		    ScannerConnection.this.scannerThread();
		}
	    });
	    Thread thread = this.workerThread;
	    if (thread != null) {
		thread.start();
	    }
	}
	if (this.workerThread == null) {
	    this.errorMessage = "Error creating scanner thread!";
	    return -915;
	}
	this.connected = true;
	return 0;
    }

    public int disconnect() {
	// Set before anything else, so the worker's loops stop once the blocking read they are in
	// returns.
	this.stopRequested = true;
	int code = 0;
	// Shutting down and closing the network sockets makes a read blocked on them fail, which lets
	// the worker see stopRequested.
	Socket socket = this.socket;
	if (socket != null) {
	    try {
		socket.shutdownInput();
	    } catch (Exception e) {
	    }
	    try {
		socket.shutdownOutput();
	    } catch (Exception e) {
	    }
	    try {
		socket.close();
	    } catch (Exception e) {
		code = -705;
	    }
	    this.socket = null;
	}
	if (this.bluetoothSocket != null) {
	    try {
		this.bluetoothSocket.close();
	    } catch (Exception e) {
		code = -705;
	    }
	    this.bluetoothSocket = null;
	}
	// Waits at most 6 s; the reference is dropped even if the worker is still running.
	if (this.workerThread != null) {
	    try {
		this.workerThread.join(6000L);
	    } catch (Exception ee) {
	    }
	    this.workerThread = null;
	}
	// The serial port is closed only after the wait, so this happens once the worker has left or
	// the wait has run out.
	if (this.serialPort != null) {
	    try {
		this.serialPort.close();
	    } catch (Exception e) {
	    }
	    this.serialPort = null;
	}
	this.connected = false;
	this.listening = false;
	// The result is -705 if closing either socket threw; other close errors are ignored.
	return code;
    }

    /**
     * Requires a prior successful open or connect; it only sets the tag and the flag the worker
     * reads.
     */
    public int startListening(String tTag) {
	if (!this.connected) {
	    this.errorMessage = "Not connected!";
	    return -912;
	}
	this.hTag = tTag;
	this.listening = true;
	return 0;
    }

    public int stopListening() {
	if (!this.connected) {
	    this.errorMessage = "Not connected!";
	    return -912;
	}
	this.listening = false;
	return 0;
    }

    /**
     * Worker loop: it reads until stopRequested, appends each chunk to the pending text and posts
     * every complete barcode.
     */
    void scannerThread() {
	String tBarcode = "";
	while (!this.stopRequested) {
	    // Text from the previous pass that had no delimiter yet stays at the front of tBarcode.
	    tBarcode = tBarcode + readData();
	    // Checked again after the read, so nothing is posted once disconnect has asked for a stop.
	    if (this.stopRequested) {
		return;
	    }
	    if (!tBarcode.equals("")) {
		if (this.delimiter.equals("")) {
		    if (this.listening) {
			raiseBarcodeEvent(tBarcode);
		    }
		    tBarcode = "";
		} else {
		    // Emit every complete barcode and keep the unterminated rest for the next read
		    int tDIdx = tBarcode.indexOf(this.delimiter);
		    // For example, with delimiter "\r" and pending text "AB\rCD\rE", this posts "AB" and
		    // "CD" and keeps "E"; when not listening, the complete parts are still removed.
		    while (tDIdx >= 0) {
			if (this.listening) {
			    raiseBarcodeEvent(CUtil.left(tBarcode, tDIdx));
			}
			tBarcode = CUtil.mid(tBarcode, tDIdx + this.delimiter.length());
			tDIdx = tBarcode.indexOf(this.delimiter);
		    }
		}
	    }
	}
    }

    void raiseBarcodeEvent(String tBarcode) {
	CDadosCarregados.eventManager.postEvent(this.hTag, tBarcode, "", "");
    }

    /**
     * An undefined connection type returns "" at once.
     */
    String readData() {
	if (this.stopRequested) {
	    return "";
	}
	if (this.connectionType == ConnectionType.SERIAL) {
	    return readSerial();
	}
	if (this.connectionType == ConnectionType.BLUETOOTH) {
	    return readBluetooth();
	}
	if (this.connectionType == ConnectionType.SOCKET) {
	    return readSocket();
	}
	return "";
    }

    String readSerial() {
	// Reopens with copy-only mode off and a single attempt; since this runs on the worker,
	// stopRequested is left as it is.
	if (this.serialPort == null) {
	    openSerial(this.portPath, this.baudRate, this.parityMode, this.stopBits, this.serialSettings, this.stripTerminator, this.delimiter, false, 1);
	}
	// The port is still closed, so wait a second before the caller's loop tries again.
	if (this.serialPort == null) {
	    CUtil.sleep(1000);
	    return "";
	}
	byte[] tBuffer = new byte[64];
	while (!this.stopRequested) {
	    try {
		// Blocks until the port delivers data; a read of 0 just loops, so only stopRequested, end
		// of stream or an error ends this loop.
		int tBytesRead = this.serialPort.getInputStream().read(tBuffer, 0, tBuffer.length);
		// End of stream: the port is closed and nulled so the next call reopens it.
		if (tBytesRead < 0) {
		    if (this.serialPort != null) {
			try {
			    this.serialPort.close();
			} catch (Exception e) {
			}
			this.serialPort = null;
		    }
		    return "";
		}
		if (tBytesRead > 0) {
		    // After the first chunk, further chunks are appended as long as each arrives within
		    // about 100 ms of the last, so a barcode that comes in pieces is returned as one
		    // string.
		    String tNewData = CUtil.bytesToString(tBuffer, tBytesRead);
		    try {
			int tAvBytes = this.serialPort.getInputStream().available();
			if (tAvBytes > 0) {
			    tBytesRead = this.serialPort.getInputStream().read(tBuffer, 0, tBuffer.length);
			} else {
			    CUtil.sleep(100);
			    tBytesRead = this.serialPort.getInputStream().available();
			    if (tBytesRead > 0) {
				tBytesRead = this.serialPort.getInputStream().read(tBuffer, 0, tBuffer.length);
			    }
			}
			// Ends when a read returns 0 or -1, or when no byte arrives within the 100 ms wait.
			while (tBytesRead > 0) {
			    tNewData = tNewData + CUtil.bytesToString(tBuffer, tBytesRead);
			    try {
				tAvBytes = this.serialPort.getInputStream().available();
				if (tAvBytes > 0) {
				    tBytesRead = this.serialPort.getInputStream().read(tBuffer, 0, tBuffer.length);
				} else {
				    CUtil.sleep(100);
				    tBytesRead = this.serialPort.getInputStream().available();
				    if (tBytesRead > 0) {
					tBytesRead = this.serialPort.getInputStream().read(tBuffer, 0, tBuffer.length);
				    }
				}
			    } catch (Exception ex) {
				// An error after data has arrived closes the port but still returns what was
				// collected.
				if (this.serialPort != null) {
				    try {
					this.serialPort.close();
				    } catch (Exception ignored) {
				    }
				    this.serialPort = null;
				}
				return tNewData;
			    }
			}
			return tNewData;
		    } catch (Exception ex) {
			if (this.serialPort != null) {
			    try {
				this.serialPort.close();
			    } catch (Exception ignored) {
			    }
			    this.serialPort = null;
			}
			return tNewData;
		    }
		}
	    } catch (Exception ex) {
		// An error before any data closes the port and returns nothing.
		if (this.serialPort != null) {
		    try {
			this.serialPort.close();
		    } catch (Exception ignored) {
		    }
		    this.serialPort = null;
		}
		return "";
	    }
	}
	return "";
    }

    /**
     * Follows the same pattern as readSerial on the Bluetooth socket: reconnect with one attempt
     * if needed, block for the first chunk, then gather chunks that arrive within 100 ms gaps.
     */
    String readBluetooth() {
	if (this.bluetoothSocket == null) {
	    connectBluetooth(this.bluetoothAddress, this.delimiter, false, 1);
	}
	if (this.bluetoothSocket == null) {
	    CUtil.sleep(1000);
	    return "";
	}
	byte[] tBuffer = new byte[64];
	while (!this.stopRequested) {
	    try {
		int tBytesRead = this.bluetoothSocket.getInputStream().read(tBuffer, 0, tBuffer.length);
		// End of stream closes and drops the socket so the next call reconnects.
		if (tBytesRead < 0) {
		    if (this.bluetoothSocket != null) {
			try {
			    this.bluetoothSocket.close();
			} catch (Exception e) {
			}
			this.bluetoothSocket = null;
		    }
		    return "";
		}
		if (tBytesRead > 0) {
		    String tNewData = CUtil.bytesToString(tBuffer, tBytesRead);
		    try {
			int tAvBytes = this.bluetoothSocket.getInputStream().available();
			if (tAvBytes > 0) {
			    tBytesRead = this.bluetoothSocket.getInputStream().read(tBuffer, 0, tBuffer.length);
			} else {
			    CUtil.sleep(100);
			    tBytesRead = this.bluetoothSocket.getInputStream().available();
			    if (tBytesRead > 0) {
				tBytesRead = this.bluetoothSocket.getInputStream().read(tBuffer, 0, tBuffer.length);
			    }
			}
			while (tBytesRead > 0) {
			    tNewData = tNewData + CUtil.bytesToString(tBuffer, tBytesRead);
			    try {
				tAvBytes = this.bluetoothSocket.getInputStream().available();
				if (tAvBytes > 0) {
				    tBytesRead = this.bluetoothSocket.getInputStream().read(tBuffer, 0, tBuffer.length);
				} else {
				    CUtil.sleep(100);
				    tBytesRead = this.bluetoothSocket.getInputStream().available();
				    if (tBytesRead > 0) {
					tBytesRead = this.bluetoothSocket.getInputStream().read(tBuffer, 0, tBuffer.length);
				    }
				}
			    } catch (Exception ex) {
				// As in readSerial, data gathered before an error is returned after the socket is
				// closed.
				if (this.bluetoothSocket != null) {
				    try {
					this.bluetoothSocket.close();
				    } catch (Exception ignored) {
				    }
				    this.bluetoothSocket = null;
				}
				return tNewData;
			    }
			}
			return tNewData;
		    } catch (Exception ex) {
			if (this.bluetoothSocket != null) {
			    try {
				this.bluetoothSocket.close();
			    } catch (Exception ignored) {
			    }
			    this.bluetoothSocket = null;
			}
			return tNewData;
		    }
		}
	    } catch (Exception ex) {
		// An error before any data closes and drops the socket and returns nothing.
		if (this.bluetoothSocket != null) {
		    try {
			this.bluetoothSocket.close();
		    } catch (Exception ignored) {
		    }
		    this.bluetoothSocket = null;
		}
		return "";
	    }
	}
	return "";
    }

    String readSocket() {
	boolean bDataReceived;
	if (this.socket == null) {
	    // Reconnects on the worker with the saved host and port; stopRequested is left as it is.
	    connectSocket(this.host, this.port, this.delimiter, false);
	}
	if (this.socket == null) {
	    CUtil.sleep(1000);
	    return "";
	}
	int tBytesRead = 1;
	byte[] tBuffer = new byte[64];
	while (!this.stopRequested) {
	    try {
		// The 3 s timeout makes the blocking read return regularly, so stopRequested is rechecked
		// while no data comes.
		this.socket.setSoTimeout(3000);
		tBytesRead = this.socket.getInputStream().read(tBuffer, 0, tBuffer.length);
	    } catch (SocketTimeoutException e) {
		// A timeout counts as no data, and the loop reads again.
		tBytesRead = 0;
	    } catch (Exception ex) {
		// Any other read error closes and drops the socket so the next call reconnects.
		if (this.socket != null) {
		    try {
			this.socket.shutdownInput();
		    } catch (Exception ignored) {
		    }
		    try {
			this.socket.shutdownOutput();
		    } catch (Exception ignored) {
		    }
		    try {
			this.socket.close();
		    } catch (Exception ignored) {
		    }
		    this.socket = null;
		    return "";
		}
	    }
	    // -1 means the peer closed the connection, so the socket is closed and dropped.
	    if (tBytesRead < 0 && this.socket != null) {
		try {
		    this.socket.shutdownInput();
		} catch (Exception e) {
		}
		try {
		    this.socket.shutdownOutput();
		} catch (Exception e) {
		}
		try {
		    this.socket.close();
		} catch (Exception e) {
		}
		this.socket = null;
		return "";
	    }
	    if (tBytesRead > 0) {
		String tNewData = CUtil.bytesToString(tBuffer, tBytesRead);
		// Collect whatever follows within a short timeout
		try {
		    // After the first chunk the timeout drops to 100 ms, so following chunks are appended
		    // until a 100 ms gap; the 3 s timeout is set again at the top of the next pass.
		    this.socket.setSoTimeout(100);
		    tBytesRead = this.socket.getInputStream().read(tBuffer, 0, tBuffer.length);
		    bDataReceived = true;
		} catch (SocketTimeoutException e) {
		    bDataReceived = false;
		    tBytesRead = 0;
		} catch (Exception ex) {
		    if (this.socket != null) {
			try {
			    this.socket.shutdownInput();
			} catch (Exception ignored) {
			}
			try {
			    this.socket.shutdownOutput();
			} catch (Exception ignored) {
			}
			try {
			    this.socket.close();
			} catch (Exception ignored) {
			}
			this.socket = null;
			return tNewData;
		    }
		    return tNewData;
		}
		// Ends on a timeout or on a read of 0 or -1; a -1 here only ends collection and leaves the
		// socket open.
		while (true) {
		    if (bDataReceived && tBytesRead > 0) {
			tNewData = tNewData + CUtil.bytesToString(tBuffer, tBytesRead);
			try {
			    tBytesRead = this.socket.getInputStream().read(tBuffer, 0, tBuffer.length);
			    bDataReceived = true;
			} catch (SocketTimeoutException e) {
			    bDataReceived = false;
			    tBytesRead = 0;
			} catch (Exception ex) {
			    // An error while collecting closes and drops the socket but returns the data
			    // gathered so far.
			    if (this.socket != null) {
				try {
				    this.socket.shutdownInput();
				} catch (Exception ignored) {
				}
				try {
				    this.socket.shutdownOutput();
				} catch (Exception ignored) {
				}
				try {
				    this.socket.close();
				} catch (Exception ignored) {
				}
				this.socket = null;
				return tNewData;
			    }
			    return tNewData;
			}
		    } else {
			return tNewData;
		    }
		}
	    }
	}
	return "";
    }

}
