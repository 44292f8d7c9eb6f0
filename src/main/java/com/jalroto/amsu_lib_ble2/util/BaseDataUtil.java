/*
 * Converts between ints, shorts, longs, byte arrays, hex text and character codes, and computes
 * additive checksums over hex strings. The methods are independent static helpers with no shared
 * state. Most multi-byte packers here put the low byte first (little-endian), while byte2Int and
 * bytes2Int read big-endian, so a caller must pick the pair that matches the field's byte order.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class BaseDataUtil {

    /**
     * Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] intToBytesLittle(int value) {

        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);

        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    public static String getStringByAsciiBytes(byte[] bytes) {

        // Counts the bytes up to the first zero so a NUL-terminated field decodes without its
        // padding; with no zero, the whole array is used.
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x00) {
                break;
            }
            count++;
        }
        String str = null;
        try {
            str = new String(bytes, 0, count, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public static byte[] getBytesByAsciiString(String str, int byte_maxlength) {
        // The result always has byte_maxlength bytes: longer strings are cut and shorter ones
        // zero-padded, so "AB" with 4 gives {0x41, 0x42, 0, 0}. String bytes use the platform
        // default charset.
        byte[] nameBytes = new byte[byte_maxlength];
        byte[] realBytes = str.getBytes();
        for (int i = 0; i < nameBytes.length; i++) {
            if (i < realBytes.length)
                nameBytes[i] = realBytes[i];
        }
        return nameBytes;
    }

    public static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];
        for (int i = 0; i < 2; i++) {
            // i = 0 writes the high byte to index 1 and i = 1 writes the low byte to index 0, so
            // 0x1234 becomes {0x34, 0x12}; the mask and cast keep one byte even for a negative
            // short.
            int offset = (targets.length - 1 - i) * 8;
            targets[targets.length - 1 - i] = (byte) ((s >>> offset) & 0xff);
        }
        return targets;
    }

    public static short bytesToShort(byte[] date) {
        // Reads date[0] as the low byte and date[1] as the high byte, the inverse of
        // shortToByteArray; the array needs at least two bytes.
        int one = (0x000000FF & (int) date[0]);
        int two = (0x000000FF & (int) date[1]) << 8;
        return (short) (one | two);
    }

    public static long bytesToLong(byte[] byteNum) {
        long num = 0;
        // Each byte is masked to 0..255 before widening so a negative byte does not sign-extend
        // into higher bits; byteNum[0] is the lowest byte, and eight bytes are required.
        num = (long) (0xFF & byteNum[0])
                | (long) (0xFF & byteNum[1]) << 8
                | (long) (0xFF & byteNum[2]) << 16
                | (long) (0xFF & byteNum[3]) << 24
                | (long) (0xFF & byteNum[4]) << 32
                | (long) (0xFF & byteNum[5]) << 40
                | (long) (0xFF & byteNum[6]) << 48
                | (long) (0xFF & byteNum[7]) << 56;
        return num;
    }

    public static byte[] longToByteArray(long s) {
        byte[] targets = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Uses the same layout as shortToByteArray, with index 0 holding the lowest byte, so
            // this inverts bytesToLong.
            int offset = (targets.length - 1 - i) * 8;
            targets[targets.length - 1 - i] = (byte) ((s >>> offset) & 0xff);
        }
        return targets;
    }
    public static byte[] shortToByte (short res) {

        short temp = res;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            // Takes the low byte, then shifts right by 8 for the next one, giving the same
            // little-endian pair as shortToByteArray.
            Integer integer = new Integer(temp & 0xff);
            b[i] = integer.byteValue();
            temp = (short) (temp >> 8);
        }
        return b;
    }
    /**
     * byte[] to hex string用
     *
     * @param bytes bytes[]
     * @return 大写16进制字符串，每个字节两位
     */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int n = 0; n < bytes.length; n++) {
            // For a negative byte, %02X formats its unsigned value, so -1 becomes "FF".
            sb.append(String.format("%02X", bytes[n]));
        }
        return sb.toString();
    }

    /**
     * 十进制字符串 to hex string用
     *
     * @param _10 十进制字符串
     * @return Hex
     */
    static String toHex(String _10) {
        String _16 = "";
        // 将字符串转换成10进制数
        try {
            // Non-numeric input is caught and yields an empty string.
            int _10_int = Integer.parseInt(_10);
            // 将10进制数转换成16进制数
            _16 = toHexInt(_10_int);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _16;
    }

    static String toHexInt(int _10_int) {
        String _16 = Integer.toHexString(_10_int);
        // Pads lengths 1 and 3 to an even digit count: 5 gives "05" and 300 gives "012c". Digits
        // are lowercase, and a five-digit result stays odd.
        if (_16.length() == 1 || _16.length() == 3) {
            _16 = "0" + _16;
        }
        return _16;
    }

    /**
     * 将字符串转换为ASCII码用
     *
     * @param str 字符串
     * @return ASCII
     */
    static String stringToAscii(String str) {
        StringBuilder sbu = new StringBuilder();
        char[] chars = str.toCharArray(); //将字符串转为字符数组
        // Appends each char's decimal code with no separator, so "AB" gives "6566"; codes of
        // different widths cannot be split apart again.
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sbu.append((int) chars[i]);
            } else {
                sbu.append((int) chars[i]);
            }
        }
        return sbu.toString();
    }

    /**
     * 将ASCII转换为字符串用
     *
     * @param value ASCII
     * @return 字符串
     */
    public static String asciiToString(String value) {
        StringBuilder sbu = new StringBuilder();//例如001 002 003 004 005    去掉头两位011 003 003 004 005
        String[] chars = value.split(" ");
        // Starts at index 2 to skip the first two space-separated tokens; each remaining token is
        // a decimal code, so "001 002 72 105" gives "Hi". A non-numeric token throws
        // NumberFormatException.
        for (int i = 2; i < chars.length; i++) {
            sbu.append((char) Integer.parseInt(chars[i]));
        }
        return sbu.toString();
    }

    //将数据转换为16进制用
    public static String lengthToInt(int num) {
        String _16 = Integer.toHexString(num);
        // Pads to at least two lowercase digits: 10 gives "0a", while 256 gives "100".
        if (_16.length() == 1) {
            _16 = "0" + _16;
        }
        return _16;
    }

    /**
     * 字符串转换成十六进制字符串
     *
     * @param str
     * @return str
     */
    public static String stringToHex(String str) {
        // 暂时仅对String 实现( 其中中文由于需要双字节进行编码.. 无法兼容.)
        char[] chars = str.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Each char's code is written without padding, so codes below 0x10 give one digit and
            // codes above 0xFF give three or four; "A\n" gives "41a".
            sb.append(Integer.toHexString(chars[i]));
        }
        return sb.toString();
    }

    public static String hexToString(String src) {
        StringBuilder r = new StringBuilder();
        StringBuilder t = new StringBuilder();
        // Reads two hex digits per char; stopping at length - 1 drops a trailing odd digit, so
        // "48695" gives "Hi".
        for (int i = 0; i < src.length() - 1; i += 2) {
            String s = src.substring(i, i + 2);
            int n = Integer.parseInt(s, 16);

            r.append((char) n);
            t.append(n);

        }
        return r.toString();
    }

    /**
     * 字符串转Hex
     *
     * @param str
     * @return
     */
    public static String convertStringToHex(String str) {

        if (TextUtils.isEmpty(str)) {
            return "";
        }
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            // Masking with 0xF0 before the shift keeps the high nibble correct for negative bytes,
            // so 0xE4 gives "E4", and "Hi" gives "4869".
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }

        return sb.toString();
    }

    // 16进制转换成字符串
    public static String convertHexToString(String str) {
        String result = "";
        // Each pair of hex digits becomes one byte, and the bytes are decoded as UTF-8 at the end.
        // Digits are looked up in an uppercase-only table, and the input must have even length.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length() / 2);
        // 将每2位16进制整数组装成一个字节
        for (int i = 0; i < str.length(); i += 2)
            baos.write((byte) ("0123456789ABCDEF".indexOf(str.charAt(i)) << 4 | "0123456789ABCDEF".indexOf(str.charAt(i + 1))));
        try {
            result = new String(baos.toByteArray(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String convertHexToString2(String src) {

        StringBuilder r = new StringBuilder();
        StringBuilder t = new StringBuilder();
        // Steps by three to skip the separator after each pair, so "48 69" gives "Hi".
        for (int i = 0; i < src.length() - 1; i += 3) {
            String s = src.substring(i, i + 2);
            int n = Integer.parseInt(s, 16);
            r.append((char) n);
            t.append(n);
        }
        return r.toString();
    }

    /**
     * 字符串转换成十六进制字符串
     *
     * @param str2
     * @return
     */
    public static String convertStringToHex2(String str2) {

        char[] chars = str2.toCharArray(); //将字符串转为字符数组
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Produces the same output as stringToHex: an unpadded hex code per char.
            stringBuffer.append(Integer.toHexString(chars[i]));
        }

        return stringBuffer.toString();

    }

    /**
     * 校验数据用
     * @return sum
     */

    public static String makeChecksum2(String data) {
        if (data == null || data.equals("")) {
            return "";
        }
        int total = 0;
        int len = data.length();
        int num = 0;
        // Parses two hex digits at a time and prints each pair; the length must be even, or the
        // final substring throws.
        while (num < len) {
            String s = data.substring(num, num + 2);
            System.out.println(s);
            total += Integer.parseInt(s, 16);
            num = num + 2;
        }


        /**
         * 用256求余最大是255，即16进制的FF
         */
        int mod = total % 256;
        // Keeps only the low byte of the sum: "0102FF" sums to 258, and 258 % 256 = 2 gives "02".
        String hex = Integer.toHexString(mod);

        len = hex.length();
        // 如果不够校验位的长度，补0,这里用的是两位校验
        if (len < 2) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * 校验数据用
     *
     * @return sum
     */
    public static String makeChecksum(String hex) {

        // Null, empty and odd-length input all return "00".
        if (hex == null || hex.equals("")) {
            return "00";
        }
        int sum = 0;
        int begin = 0;
        int end = 0;
        // Spaces are removed first, so "01 02 FF" and "0102FF" give the same sum.
        hex = hex.replaceAll(" ", "");
        int bytes_len = hex.length();
        if (bytes_len % 2 != 0) {
            return "00";
        } else {
            while (end < bytes_len) {
                end = begin + 2;
                String front2 = hex.substring(begin, end);
                int b = Integer.parseInt(front2, 16);
                sum += b;
                begin = begin + 2;
            }

            // Unlike makeChecksum2, the full sum is kept: 258 becomes "0102".
            return hexInt(sum);
        }

    }

    //仅应用在makeChecksum
    private static String hexInt(int i) {
        // Emits base-256 digits high first, two lowercase hex digits each. For 70000, a = 273 and
        // b = 112; since 273 > 255 it recurses to "0111" and appends "70", giving "011170".
        int a = i / 256;
        int b = i % 256;
        if (a > 255) {
            return hexInt(a) + format(b);
        } else {
            return format(a) + format(b);
        }
    }

    //仅应用在makeChecksum
    private static String format(int i) {
        String str = Integer.toHexString(i);
        if (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    //int转2位字节用
    public static byte[] intToBytesYear(int value) {

        byte[] src = new byte[2];

        // Keeps the low 16 bits, little-endian: 300 (0x012C) gives {0x2C, 0x01}.
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    //int转1位字节用
    public static byte[] intToBytesMonth(int value) {

        byte[] src = new byte[1];

        // Keeps only the low 8 bits, so 256 gives {0}.
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * 字节数组转int类型
     * @param b 字节数组
     * @return 数字
     */
    public static int byte2Int(byte[] b) {
        int intValue = 0;
        for (int i = 0; i < b.length; i++) {
            // Big-endian, with the first byte shifted by 24, so a short array fills the high end:
            // {0x01, 0x02} gives 0x01020000.
            intValue += (b[i] & 0xFF) << (8 * (3 - i));
        }
        return intValue;
    }

    /**
     * 根据byte数组，起始位置，长度，按大端转换成int
     */
    public static int bytes2Int(byte[] bb, int index, int len) {
        int res = 0;
        int end = index + len;
        for (int i = index; i < end; i++) {
            // len shrinks on each pass, so the shift falls from 8*(len-1) to 0, while end was
            // fixed before the loop; {0x12, 0x34} with index 0 and len 2 gives 0x1234.
            res += (bb[i] & 0xFF) << (8 * (len - 1));
            len--;
        }
        return res;
    }

    /**
     * 将两个byte转换成short
     * @param byte1
     * @param byte2
     * @return
     */
    public static short getShortByTwoBytes(byte byte1, byte byte2) {
        // byte1 is masked as the low byte and byte2 gives the high byte, with its sign bits cut
        // off by the cast: (0x34, 0x12) gives 0x1234.
        return (short) (byte2 << 8 | (byte1 & 0xFF));
    }
}
