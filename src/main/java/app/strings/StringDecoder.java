/*
 * Converts an encoded string back to text by copying its UTF-8 bytes from an offset up to the
 * first '~', then passing them to NativeLoader.decode and reading the output as UTF-8.
 */
package app.strings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * 字符串解密
 * */
public class StringDecoder {

    public static Object decodeString(Object value, int methodIndex) {


        // The value must be a String, or a ClassCastException is thrown.
        String str = (String) value;
        byte[] strArray = str.getBytes(StandardCharsets.UTF_8);
        // The buffer is sized to the whole string. Byte order has no effect on single-byte puts.
        ByteBuffer hexArray = ByteBuffer.allocate(strArray.length).order(ByteOrder.LITTLE_ENDIAN);
        // 读到 '~' 为止
        for (int i = methodIndex; i < strArray.length; i++) {
            if (strArray[i] != '~') {
                hexArray.put(strArray[i]);
            } else {
                break;
            }
        }
        // The whole backing array is returned, so unwritten slots stay zero. For "ab~cd" at offset
        // 0, the result is a, b, 0, 0, 0.
        byte[] input = hexArray.array();
        byte[] out = NativeLoader.decode(input,0);
        return new String(out, StandardCharsets.UTF_8);

    }
}
