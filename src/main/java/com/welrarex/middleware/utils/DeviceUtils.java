/*
 * Static helpers that read hardware identifiers, hash them into a device code, and compute digests
 * and hex strings. getDeviceId combines the MAC address from getMacAddress, the CPU serial from
 * getCpuSerial and the hex-encoded build serial from getSerial. When all three come back as their
 * fallback values, it uses the ANDROID_ID and the MediaDrm unique id instead. The joined text is
 * hashed by md5, and the middle of the hash is turned into decimal digits by hexToDigits. The file
 * and DRM helpers share bytesToHex for hex encoding.
 */
package com.welrarex.middleware.utils;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.welrarex.middleware.core.LogcatManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {

    /**
     * 获取CPU序列号
     **/
    public static String getCpuSerial() {
        // Reads the serial line of /proc/cpuinfo through the shell helper; the output is used only
        // when it contains the word Serial.
        final Shell.ShellResult result = Shell.execute("cat /proc/cpuinfo | grep Serial", true);
        String serial;

        if (result.output != null && result.output.contains("Serial")) {
            // Takes everything after the first colon, trimmed, so a line like Serial : 00ab12
            // yields 00ab12.
            serial = result.output.substring(result.output.indexOf(":") + 1).trim();

        } else {
            // Sixteen zeros is the fallback value that getDeviceId tests for to detect a missing
            // CPU serial.
            serial = "0000000000000000";
        }

        return serial;
    }

    /**
     * Parses a comma-separated list such as 1.5,2 into {1.5f, 2.0f}. Null or empty input returns
     * null, and a non-numeric item makes Float.parseFloat throw NumberFormatException.
     */
    public static float[] splitToFloats(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        String[] split = str.split(",");
        float[] results = new float[split.length];

        for (int i = 0, len = split.length; i < len; i++) {
            results[i] = Float.parseFloat(split[i]);
        }

        return results;
    }

    /**
     * 获取MAC地址
     **/
    public static String getMacAddress() {
        // Only the first line of the eth0 address file is used; a null or empty list from
        // LineReader means the file gave nothing.
        final List<String> list = LineReader.readLines(new File("/sys/class/net/eth0/address"));

        if (list == null || list.size() == 0) {
            // Eight zeros is the sentinel that getDeviceId compares against to detect a missing
            // MAC address.
            return "00000000";
        }

        final String mac = list.get(0);

        if (TextUtils.isEmpty(mac)) {
            return "00000000";
        }

        // Strips the colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
        return mac.replaceAll(":", "");
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
     * characters. Null or empty input, or a missing MD5 algorithm, gives an empty string.
     */
    public static String md5(String str) {
        String result = "";

        if (TextUtils.isEmpty(str)) {
            return result;
        }

        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] bs = digest.digest(str.getBytes());
            int i;
            StringBuilder buf = new StringBuilder();

            for (byte b : bs) {
                i = b;

                // Maps the signed byte to 0..255, so -1 becomes 255 and is written as ff.
                if (i < 0) {
                    i += 256;
                }

                // Pads single-digit values so each byte takes exactly two hex characters, e.g. 10
                // becomes 0a.
                if (i < 16) {
                    buf.append("0");
                }

                buf.append(Integer.toHexString(i));
            }

            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Reads the input as pairs of uppercase hex digits and writes each pair's value as a
     * three-digit decimal number, so 0A05FF becomes 010005255 and 16 hex characters give 24
     * digits. An odd length makes charAt run past the end; that exception is caught and the method
     * returns 00.
     */
    public static String hexToDigits(String s) {
        StringBuilder result = new StringBuilder();

        try {
            int i, temp;
            byte b1, b2;

            for (i = 0; i < s.length(); i = i + 2) {
                if (s.charAt(i) >= 'A' && s.charAt(i) <= 'F') {
                    b1 = (byte) (s.charAt(i) - 'A' + 10);
                } else {
                    b1 = (byte) (s.charAt(i) - '0');
                }

                if (s.charAt(i + 1) >= 'A' && s.charAt(i + 1) <= 'F') {
                    b2 = (byte) (s.charAt(i + 1) - 'A' + 10);
                } else {
                    b2 = (byte) (s.charAt(i + 1) - '0');
                }

                // Joins the high and low nibble; the mask keeps the value in 0..255.
                temp = ((b1 << 4) | b2);
                temp = (temp & 0x000000FF);

                // Zero-pads to three digits so every byte has a fixed width, e.g. 7 becomes 007
                // and 42 becomes 042.
                if (temp < 10) {
                    result.append("00");
                } else if (temp < 100) {
                    result.append("0");
                }

                result.append(temp);
            }

            return result.toString();
        } catch (Exception e) {
            return "00";
        }
    }

    /**
     * 获取机器码
     **/
    public static String getDeviceId(Context context, String cpuSerial) {
        String macId = getMacAddress();
        final String cpuId = getCpuSerial();
        String serNum = getSerial();
        LogcatManager.printLogcat("[%s,%s,%s]", macId, serNum, cpuId);

        // 无硬件标识时改用 ANDROID_ID、DRM 设备 ID 与传入的序列号
        if (TextUtils.equals(macId, "00000000") && "756e6b6e6f776e".equals(serNum) && "0000000000000000".equals(cpuId)) {
            // This branch runs only when all three readers returned their sentinel values; the
            // caller's cpuSerial then stands in for the CPU part.
            serNum = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            macId = getDrmId();
        } else {
            // Outside the fallback, the caller's cpuSerial is ignored and replaced by the serial
            // read from /proc/cpuinfo.
            cpuSerial = cpuId;
        }

        // Hashes the joined identifiers and keeps hex characters 8 to 23 of the 32-character MD5.
        // It uppercases them because hexToDigits decodes only A to F as letters, and returns 24
        // decimal digits.
        return DeviceUtils.hexToDigits(DeviceUtils.md5(macId + serNum + cpuSerial).substring(8, 24).toUpperCase());
    }

    public static String getDrmId() {
        MediaDrm mediaDrm = null;
        String drmId = "";
        // Scheme UUID built from two fixed constants and passed to MediaDrm to choose the DRM
        // plugin.
        UUID WidevineUUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

        try {
            mediaDrm = new MediaDrm(WidevineUUID);
            // Hex-encodes the whole property value. Any failure, including an unsupported scheme,
            // leaves the result as an empty string.
            drmId = bytesToHex(mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID), -1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaDrm != null) {
                // Releases the MediaDrm object on every path once it was created.
                mediaDrm.release();
            }
        }

        return drmId;
    }

    /**
     * 获取设备硬件序列号的16进制字符串
     **/
    public static String getSerial() {
        // Hex-encodes Build.SERIAL with no length limit; getDeviceId compares the result against a
        // fixed hex string to detect a missing serial.
        return bytesToHex(Build.SERIAL.getBytes(), -1);
    }

    /**
     * Encodes up to max bytes as two lowercase hex characters each, with -1 meaning no limit.
     * {0x0A, 0xFF} gives 0aff, and with max 1 it gives 0a. A null array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes, int max) {
        StringBuffer sb = new StringBuffer();

        if (bytes == null) {
            return sb.toString();
        }

        int i = 0;

        for (byte b : bytes) {
            if (max != -1 && i >= max) {
                break;
            }

            // Masking with 0xff turns the signed byte into 0..255 before formatting.
            String str = Integer.toHexString(b & 0xff);

            if (str.length() == 1) {
                sb.append("0").append(str);
            } else {
                sb.append(str);
            }

            i++;
        }

        return sb.toString().toLowerCase();
    }

    public static File getExternalStorageDir() {
        // Returns null unless external storage is mounted, so callers must check before using the
        // path.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        return Environment.getExternalStorageDirectory();
    }

    public static String fileMd5(File file) {
        // Uppercase hex MD5 of the file's contents; when computeFileDigest returns null,
        // bytesToHex yields an empty string.
        return bytesToHex(computeFileDigest(file), -1).toUpperCase();
    }

    /**
     * 计算指定文件的md5值
     */
    public static byte[] computeFileDigest(File file) {
        // A null, missing or unreadable file returns null; an I/O error or a missing algorithm
        // also ends in null.
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }

        DigestInputStream digestInputStream = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            digestInputStream = new DigestInputStream(fileInputStream, messageDigest);
            int len = 256 * 1024;
            byte[] byteArray = new byte[len];
            int length;

            // The loop body is empty because DigestInputStream updates the digest as a side effect
            // of each read; the file is read in 256 KiB chunks until read returns -1.
            while ((length = digestInputStream.read(byteArray)) > 0) {
                // Do nothing
            }

            return digestInputStream.getMessageDigest().digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        } finally {
            if (digestInputStream != null) {
                try {
                    // Closing the digest stream also closes the wrapped file stream.
                    digestInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
