/*
 * Copies the caller's TDOption settings into an SdkConfig and derives the extra values the config
 * needs. fillOptions drives the flow: it sets the platform first, then reads the remaining
 * options, filling a missing partner code or app name from AppMetadata. It then clamps two limits,
 * maps the collect-level string to a number and resolves the server URL from the fields already
 * copied. Last, it unpacks the mask into separate flags and applies per-country overrides.
 * notifyAndThrow checks a required value separately, reporting an error through the FMAgent
 * callback before throwing when ValidationPolicy is strict.
 */
package com.telriren.android.runtime.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.telriren.android.core.config.SdkConfig;
import com.telriren.android.core.util.ContextHolder;
import com.telriren.android.core.util.PlatformSetup;
import com.telriren.android.shell.FMAgent;
import com.telriren.android.shell.TDOption;
import com.telriren.android.shell.common.AppMetadata;
import com.telriren.android.shell.common.ErrorInfo;
import com.telriren.android.shell.common.ErrorInfoParser;

import annotation.NullableReturn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigBuilder {

    /**
     * Returns capture group 1 of the first match of a fixed pattern, or null for null input or no
     * match. The pattern is compiled on every call. Any Throwable, from compiling or from reading
     * the group, is swallowed and gives null.
     */
    @NullableReturn
    public static String extractGroup(String str) {
        if(str == null) {
            return null;
        }
        try {
            Matcher matcher = Pattern.compile(decodeString("", 99)).matcher(str);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Throwable e) {
        }

        return null;
    }

    // Decodes an encoded constant string; returns "" when decoding fails
    private static String decodeString(String paramString, int offset)
    {
        // Reads the input two characters at a time. Each character's index in a lookup string
        // gives a 4-bit value, with the first as the high nibble. A trailing odd character is
        // ignored.
        try {
            int j = paramString.length() / 2;
            char[] ba;
            ba = paramString.toCharArray();
            byte[] paramStr;
            paramStr = new byte[j];
            for (int i = 0; i < j; i++)
            {
                int k = i * 2;
                char ch1 = ba[k];
                char ch2 = ba[(k + 1)];
                paramStr[i] = ((byte)("".indexOf(ch2) | ("".indexOf(ch1) << 4)));
            }
            // Decoding is chained: each later byte is XORed with the previous decoded byte and
            // with the key derived from offset. For example, key 0x10, previous 0x41 and input
            // 0x22 give 0x41^0x22=0x63, then 0x63^0x10=0x73. A wrong byte therefore corrupts every
            // byte after it.
            byte b = (byte)(offset ^ 0x32);
            int m = 0xFF & (byte)('\'' ^ paramStr[0]);
            paramStr[0] = ((byte)m);
            for (int n = 1; n < j; n++) {
                int i1 = 0xFF & paramStr[n];
                int i2 = m ^ i1;
                m = i2 ^ b;
                paramStr[n] = ((byte)m);
            }
            // A charset or index error lands in the catch below, so callers get "" rather than an
            // exception.
            String s = new String(paramStr, "");
            return s;
        } catch (Exception localException) {

            localException.printStackTrace();

        }
        return "";
    }

    @NullableReturn
    private static String buildEndpoint(String country) {
        // A null or empty country gives null. A country outside the five matched codes leaves host
        // as "", so the result is "" rather than null.
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        String host = "";
        if (country.equals(decodeString("", 5))) {
            host = decodeString("", 55);
        } else if (country.equals(decodeString("", 53))) {
            host = decodeString("", 87);
        } else if (country.equals(decodeString("", 85))) {
            host = decodeString("", 122);
        } else if (country.equals(decodeString("", 4))) {
            host = decodeString("", 31);
        } else if (country.equals(decodeString("", 30))) {
            host = decodeString("", 18);
        }
        if (!TextUtils.isEmpty(host)) {
            // The suffix depends on the global URL mode: mode 1 picks one suffix and any other
            // mode picks the other.
            if (SdkConfig.getUrlMode() == 1) {
                host += decodeString("", 120);
            } else {
                host += decodeString("", 56);
            }
        }
        return host;
    }

    /**
     * An enterprise URL always wins. Otherwise serverUrl is first set to the country endpoint,
     * then replaced by a domain-based URL or an environment URL. Each early return keeps that
     * country endpoint, which may be null or "".
     */
    private static void resolveServerUrl(SdkConfig config) {
        String url;
        if (!TextUtils.isEmpty(config.enterpriseUrl)) {
            url = config.enterpriseUrl;
        } else {
            config.serverUrl = buildEndpoint(config.country);
            if (decodeString("", 99).equals(config.platform)) {
                if (TextUtils.isEmpty(config.domain)) {
                    return;
                }
                url = config.domain + decodeString("", 55);
            } else if (!TextUtils.isEmpty(config.domain)) {
                // The suffix depends on whether the domain contains a fixed marker. For example, a
                // domain with the marker gets the first suffix and one without it gets the second.
                if (config.domain.contains(decodeString("", 68))) {
                    url = config.domain + decodeString("", 104);
                } else {
                    url = config.domain + decodeString("", 108);
                }
            } else if (decodeString("", 50).equals(config.environment)) {
                url = decodeString("", 20);
            } else if (decodeString("", 66).equals(config.environment)) {
                url = decodeString("", 29);
            } else {
                return;
            }
        }
        config.serverUrl = url;
    }

    private static void applyEnterpriseUrl(SdkConfig config) {
        // Depends on config.platform, so fillOptions must assign the platform before calling this.
        if (decodeString("", 36).equals(config.platform)) {
            PlatformSetup.apply(decodeString("", 120));
        }
    }

    public static void fillOptions(TDOption option, SdkConfig config) {
        config.platform = option.getPlatform();

        applyEnterpriseUrl(config);

        config.partnerCode = option.getPartnerCode();
        config.appName = option.getAppName();

        // The fallbacks go through ContextHolder.get(), so a context must already be held there.
        if (TextUtils.isEmpty(config.partnerCode)) {
            config.partnerCode = AppMetadata.getPartnerCode(ContextHolder.get());
        }

        if (TextUtils.isEmpty(config.appName)) {
            config.appName = AppMetadata.getAppName(ContextHolder.get());
        }

        config.environment = option.getEnvironment();

        config.waitTime = option.getWaitTime();

        // The black-box size has a floor of 5120. For example, 1000 becomes 5120 and 8000 stays
        // 8000.
        config.blackBoxMaxSize = Math.max(option.getBlackBoxMaxSize(), 5 * 1024);

        config.domain = option.getDomain();

        config.country = option.getCountry();

        config.customProcessName = option.getCustomProcessName();

        config.enterpriseUrl = option.getEnterpriseUrl();

        config.customFilePath = option.getCustomFilePath();

        config.apkSignedSha256 = option.getApkSignedSHA256();

        config.applicationIdSha256 = option.getApplicationIdSHA256();

        // An unrecognised or null level leaves config.collectLevel at its previous value.
        String str = option.getCollectLevel();
        if (decodeString("", 31).equals(str)) {
            config.collectLevel = 0;
        } else if (decodeString("", 97).equals(str)) {
            config.collectLevel = 1;
        } else if (decodeString("", 41).equals(str)) {
            config.collectLevel = 2;
        }

        // The HTTP timeout has a floor of 2000. For example, 500 becomes 2000.
        config.httpTimeout = Math.max(option.getHttpTimeout(), 2000);

        config.tdChannel = option.getTDChannel();

        config.appKey = option.getAppKey();

        config.customMessage = option.getCustomMessage();

        // Must run after platform, domain, country, environment and enterpriseUrl are assigned
        // above, because it reads all of them.
        resolveServerUrl(config);
        // Each flag is one bit of the mask. For example, mask 0x22 sets only maskBit1 (0x2) and
        // maskBit5 (0x20). Bits 2, 7 and 10 are not read.
        int mask = option.getMask();
        boolean use = (0x2 & mask) != 0;
        config.maskBit1 = use;
        config.maskBit3 = (0x8 & mask) != 0;
        config.maskBit4 = (0x10 & mask) != 0;
        config.maskBit5 = (0x20 & mask) != 0;
        config.maskBit8 = (0x100 & mask) != 0;
        config.maskBit0 = (0x1 & mask) != 0;
        config.maskBit9 = (0x200 & mask) != 0;
        config.maskBit12 = (0x1000 & mask) != 0;
        config.maskBit14 = (0x4000 & mask) != 0;
        config.maskBit6 = (0x40 & mask) != 0;
        config.maskBit11 = (0x800 & mask) != 0;
        config.maskBit13 = (0x2000 & mask) != 0;
        config.maskBit15 = (0x8000 & mask) != 0;
        config.maskBit16 = ((0x10000 & mask) != 0);
        config.maskBit17 = ((0x20000 & mask) != 0);
        boolean b = (0x40000 & mask) != 0;
        config.maskBit18 = b;
        config.maskBit19 = ((0x80000 & mask) != 0);
        config.maskBit20 = ((0x100000 & mask) != 0);
        // Some features are switched off for certain countries on this platform
        if (decodeString("", 124).equals(config.platform)) {
            if (!TextUtils.isEmpty(config.country)) {
                if (decodeString("", 86).equals(config.country)) {
                    config.maskBit14 = false;
                    config.countryDependentFlag = false;
                } else if (decodeString("", 102).equals(config.country)) {
                    config.maskBit15 = false;
                } else if (decodeString("", 67).equals(config.country)) {
                    config.maskBit15 = false;
                } else if (decodeString("", 0).equals(config.country)) {
                    config.maskBit15 = false;
                } else if (decodeString("", 36).equals(config.country)) {
                    config.maskBit15 = false;
                }
            }
        }
    }

    // Returns true when the value is present; otherwise reports the error and, if required, throws
    public static boolean notifyAndThrow(Context context, Object value, String message) {
        // A non-strict policy just returns false. Under a strict policy the exception is thrown
        // even when there is no callback or the message does not parse.
        boolean valid = !isNullOrBlank(value);
        if (!valid) {
            if (ValidationPolicy.isStrict(context)) {
                if (FMAgent.mFMGetBlackBoxCodeCallback != null) {
                    ErrorInfo result = new ErrorInfoParser().parse(message);
                    if (result != null) {
                        FMAgent.mFMGetBlackBoxCodeCallback.onResult(result.code, result.message);
                    }
                }
                throw new IllegalArgumentException(message);
            }
        }
        return valid;
    }

    /**
     * Only null and zero-length strings count. A whitespace-only string is not blank here, unlike
     * StringUtils.isBlank, and any non-String object counts as present.
     */
    private static boolean isNullOrBlank(Object value) {
        if (value == null) {
            return true;
        }

        else if (value instanceof String) {
            if (TextUtils.isEmpty((String)value))
                return true;
            else
                return false;
        }

        return false;
    }
}
