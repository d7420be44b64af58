// Stand-in for the native serial port library: the device path is opened as a file, so what is
// written reaches it and what it holds is read back. The baud rate and flags are kept, not applied.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private FileInputStream input;
    private FileOutputStream output;
    public final int baudRate;
    public final int flags;

    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new IOException("Can't open serial port " + device.getPath());
        }
        this.baudRate = baudRate;
        this.flags = flags;
        output = new FileOutputStream(device, true);
        input = new FileInputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
