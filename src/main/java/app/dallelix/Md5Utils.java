/*
 * Computes an uppercase hex MD5 of the app's first signing certificate and caches it in
 * SaltHolder. getDalleLix checks the cache first. Only when the cache is null or empty does it
 * read the package signature, hash it with md5 and format the 16-byte digest through toHex.
 */
package app.dallelix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Md5Utils {
    @NotNull
    public final String toHex(@NotNull byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        // Each byte becomes two hex digits. Because 0xFF & b maps a negative byte into 0..255, -1
        // gives ff, and 10 gives a, which is padded to 0a. A 16-byte MD5 digest therefore yields
        // 32 characters.
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) { //1得到一位的进行补0操作
                buffer.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            } else {
                buffer.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        // Uppercasing turns ff into FF and 0a into 0A.
        return buffer.toString().toUpperCase(Locale.getDefault());
    }

    @Nullable
    public final String getDalleLix(@NotNull Context context) {
        String mySalt = SaltHolder.INSTANCE.getSalt();
        // If the package lookup below fails, the cache stays empty and the next call tries again.
        if (mySalt == null || mySalt.length() == 0) {
            try {
                String packageName = context.getApplicationContext().getPackageName();
                PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                        .getPackageInfo(
                                packageName,
                                PackageManager.GET_SIGNATURES
                        );
                //获取包签名信息
                Signature signature = packageInfo.signatures[0];
                if (signature != null) {
                    SaltHolder.INSTANCE.setSalt(md5(signature.toByteArray()));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // 如果没有这个包名，则进入这里
            }
        }
        // Returns the cached hex string, or the empty string when no signature could be hashed.
        return SaltHolder.INSTANCE.getSalt();
    }

    @NotNull
    public final String md5(@Nullable byte[] bytes) {
        try {
            //获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            //使用指定的字节更新摘要
            mdInst.update(bytes);
            //获得摘要

            byte[] md = mdInst.digest();

            Objects.requireNonNull(md);
            return toHex(md);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty result is stored as empty, so getDalleLix computes it again on the next
            // call.
            return "";
        }
    }
}
