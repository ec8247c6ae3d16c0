// Stand-in for com.wits.serialport.SerialPort, the vendor's serial port library (a native
// device library that cannot be had here). It opens the device file itself for reading and
// writing: real I/O on the tty (e.g. one end of a socat pty pair). The baud rate is set with
// `stty`; the flags are not used.
package com.wits.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream in;
    private final FileOutputStream out;
    private final InputStream reader;
    private volatile boolean closed;

    /** Throws when the device file can't be opened for reading and writing. */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        in = new FileInputStream(device);
        try {
            out = new FileOutputStream(device);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate)).start().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reader = new InputStream() {
            // A blocked read on a tty does not end when another thread closes it, so the read
            // waits for available bytes instead: it ends with -1 once the port is closed and
            // with InterruptedIOException when its thread is interrupted.
            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                while (!closed) {
                    int n = in.available();
                    if (n > 0) return in.read(b, off, Math.min(n, len));
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                return -1;
            }
        };
    }

    public InputStream getInputStream() { return reader; }

    public OutputStream getOutputStream() { return out; }

    public void close() {
        closed = true;
        try { in.close(); } catch (IOException ignored) {}
        try { out.close(); } catch (IOException ignored) {}
    }
}
