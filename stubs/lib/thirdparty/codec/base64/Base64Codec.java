// Stand-in for the Base64 codec library: hands on to android.util.Base64 (mode = its flags).
package lib.thirdparty.codec.base64;

import android.util.Base64;

public final class Base64Codec {
    private Base64Codec() {
    }

    public static String encode(byte[] data, int mode) {
        return Base64.encodeToString(data, mode);
    }

    public static byte[] decode(String data, int mode) {
        return Base64.decode(data, mode);
    }
}
