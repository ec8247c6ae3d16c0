// Stand-in for com.qihua.weightsdk.protocal.WeightMessage of the scale maker's SDK (a device
// library that cannot be had here): one reading of the standard protocol, as SerialPortUtil
// parses it (frame format: see SerialPortUtil).
package com.qihua.weightsdk.protocal;

public class WeightMessage {
    /** "S" stable, "U" unstable. */
    public String stabFlag;
    /** "Z" at zero, "N" not. */
    public String zeroFlag;
    /** "G" gross, "N" net. */
    public String netFlag;
    /** "+" or "-". */
    public String netSign;
    public String net;
    public String unit;
}
