// Stand-in for com.qihua.weightsdk.protocal.QihuaProtocal of the scale maker's SDK (a device
// library that cannot be had here): the command frames that SerialPortUtil.sendSerialPort
// writes to the scale, plain ASCII lines (see SerialPortUtil for the reading frames).
package com.qihua.weightsdk.protocal;

import java.nio.charset.StandardCharsets;

public class QihuaProtocal {

    private static final QihuaProtocal INSTANCE = new QihuaProtocal();

    public final byte[] keyZero = "ZERO\n".getBytes(StandardCharsets.US_ASCII);
    public final byte[] keyTare = "TARE\n".getBytes(StandardCharsets.US_ASCII);
    public final byte[] keyClearTare = "CLEARTARE\n".getBytes(StandardCharsets.US_ASCII);

    public static QihuaProtocal getInstance() { return INSTANCE; }
}
