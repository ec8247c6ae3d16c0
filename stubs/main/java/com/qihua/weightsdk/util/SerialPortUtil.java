// Stand-in for com.qihua.weightsdk.util.SerialPortUtil of the scale maker's SDK (a device
// library that cannot be had here). It opens the port through the SerialPort stand-in, reads it
// on its own thread, parses each frame and posts it to EventBus.getDefault().
//
// Frame format (the stand-in's own): one ASCII line ending in "\n" ("\r" before it is dropped),
// fields separated by ",":
//   protocol 0 (WeightMessage):     stable,zero,netFlag,sign,net,unit          e.g. S,N,G,+,1.250,kg
//   protocol 1 (WeightVerAMessage): stable,zero,netFlag,sign,net,unit,tareSign,tare
//                                                                   e.g. U,N,N,-,0.500,kg,+,0.120
// stable is S (stable) or U, zero is Z (at zero) or N, netFlag is G (gross) or N (net), signs
// are + or -, net and tare are decimal numbers, unit is letters. Any other line is skipped.
// Commands written to the scale: QihuaProtocal's keyZero "ZERO\n", keyTare "TARE\n",
// keyClearTare "CLEARTARE\n".
package com.qihua.weightsdk.util;

import com.qihua.weightsdk.protocal.WeightMessage;
import com.qihua.weightsdk.protocal.WeightVerAMessage;
import com.wits.serialport.SerialPort;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.greenrobot.eventbus.EventBus;

public class SerialPortUtil {

    private static final String FRAME = "[SU],[ZN],[GN],[+-],\\d+(\\.\\d+)?,[A-Za-z]+";
    private static final String FRAME_VER_A = FRAME + ",[+-],\\d+(\\.\\d+)?";

    private final int protocol;
    private SerialPort port;
    private Thread reader;

    /** protocol 0: standard frames (WeightMessage); 1: verA frames (WeightVerAMessage). */
    public SerialPortUtil(int protocol) { this.protocol = protocol; }

    public void openSerialPort(String path, int baudrate) throws IOException {
        port = new SerialPort(new File(path), baudrate, 0);
        InputStream in = port.getInputStream();
        reader = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            byte[] buf = new byte[256];
            try {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    for (int i = 0; i < n; i++) {
                        if (buf[i] != '\n') { line.append((char) (buf[i] & 0xff)); continue; }
                        Object msg = parse(line.toString().replace("\r", ""));
                        line.setLength(0);
                        if (msg != null) EventBus.getDefault().post(msg);
                    }
                }
            } catch (IOException ignored) {
                // closed or interrupted: the reader ends
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void closeSerialPort() {
        if (reader != null) reader.interrupt();
        if (port != null) port.close();
        reader = null;
        port = null;
    }

    public void sendSerialPort(byte[] data) throws IOException {
        port.getOutputStream().write(data);
        port.getOutputStream().flush();
    }

    private Object parse(String frame) {
        String[] f = frame.split(",");
        if (protocol == 1) {
            if (!frame.matches(FRAME_VER_A)) return null;
            WeightVerAMessage m = new WeightVerAMessage();
            m.stabFlag = f[0]; m.zeroFlag = f[1]; m.netFlag = f[2]; m.netSign = f[3];
            m.net = f[4]; m.unit = f[5]; m.tareSign = f[6]; m.tare = f[7];
            return m;
        }
        if (!frame.matches(FRAME)) return null;
        WeightMessage m = new WeightMessage();
        m.stabFlag = f[0]; m.zeroFlag = f[1]; m.netFlag = f[2]; m.netSign = f[3];
        m.net = f[4]; m.unit = f[5];
        return m;
    }
}
