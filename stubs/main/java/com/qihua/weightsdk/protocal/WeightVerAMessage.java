// Stand-in for com.qihua.weightsdk.protocal.WeightVerAMessage of the scale maker's SDK (a device
// library that cannot be had here): one reading of the verA protocol, the standard fields plus
// the tare (frame format: see SerialPortUtil). Not a WeightMessage subclass, so EventBus hands it
// only to verA subscribers.
package com.qihua.weightsdk.protocal;

public class WeightVerAMessage {
    public String stabFlag;
    public String zeroFlag;
    public String netFlag;
    public String netSign;
    public String net;
    public String unit;
    public String tareSign;
    public String tare;
}
