/*
 * Collects timestamped readings from the device's motion, light, pressure and step sensors for a
 * captcha view, and keeps one bounded rolling buffer per sensor with at most one record per
 * sampling interval. configure sets the interval and number formats, then registers this object as
 * the listener, and onSensorChanged appends formatted records from then on. buildSnapshot copies
 * the host view's own records, joins all buffers row by row from a computed start index, trims the
 * text to the configured size limit and returns it encrypted by DataEncryptor. clearRecords,
 * unregisterSensors and release stop the callbacks and empty the buffers, and release also drops
 * the host.
 */
package com.telriren.captchalib.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.telriren.captchalib.config.CaptchaConfig;
import com.telriren.captchalib.crypto.DataEncryptor;
import com.telriren.captchalib.view.CaptchaView;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is its own SensorEventListener, so registerListener and unregisterListener are always
 * given this instance.
 */
public class SensorDataCollector implements SensorEventListener {
    /**
     * A buffer above SAMPLE_LIMIT loses its oldest entry before the add, so it holds at most 63
     * records: at 63 one is removed and one added. EARLIER_TIME_SHIFT_MS sets how far before a
     * sensor's newest reading latestRecordSummary starts the report.
     */
    private static final int 
            SAMPLE_INTERVAL_MS_MIN = 80, SAMPLE_LIMIT = 62, 
            EARLIER_TIME_SHIFT_MS = 5000, 
            SENSOR_TYPE_STEP_COUNTER = Sensor.TYPE_STEP_COUNTER;

    /**
     * Each entry starts with the milliseconds elapsed since startTime, which findIndexByTime
     * parses back out. snapshot holds the host view's records and is refilled on every
     * buildSnapshot.
     */
    private final List<String> 
            accl = new ArrayList<String>(),
            gravity = new ArrayList<String>(), 
            gyro = new ArrayList<String>(),
            light = new ArrayList<String>(), 
            linear = new ArrayList<String>(),
            mag = new ArrayList<String>(),
            orien = new ArrayList<String>(),
            rotat = new ArrayList<String>(), 
            step = new ArrayList<String>(),
            pressure = new ArrayList<String>(), 
            snapshot = new ArrayList<String>();

    /**
     * startTime is wall-clock time at registration. Each last*Ts is the wall-clock time of the
     * last accepted event for that sensor, used both for throttling and for choosing the report
     * window.
     */
    private long 
            startTime = 0L, 
            lastAcclTs = 0L, 
            lastGravityTs = 0L,
            lastGyroTs = 0L, 
            lastLightTs = 0L, 
            lastLinearTs = 0L, 
            lastMagTs = 0L,
            lastOrienTs = 0L, 
            lastRotatTs = 0L, 
            lastStepTs = 0L, 
            lastPressureTs = 0L;

    /**
     * Built in configure before the sensors are registered, so they are set before onSensorChanged
     * passes them to String.format.
     */
    private String singleFloatFormatStr;
    private String threeFloatFormatStr;
    
    private SensorManager sensorManager; 
    private CaptchaView host; 
    private Context appContext;
    /**
     * Default throttle of 80 ms, kept unless configure is given a larger interval.
     */
    private int sampleIntervalMs = SAMPLE_INTERVAL_MS_MIN * 1;

    /**
     * Only the application context is kept, and it is used for the SensorManager lookup.
     */
    public SensorDataCollector(CaptchaView hostView) { 
        host = hostView;
        appContext = host.getContext().getApplicationContext(); 
    }

    /**
     * Decodes an obfuscated string: Base64, then XOR with a repeating key.
     */
    public static String decodeBase64Xor(String encodedString) {
        // Stays null when decoding or the String constructor throws, because the exception is
        // swallowed.
        String validStr = null;
        try {
            byte[] bfromBase64 = android.util.Base64.decode(encodedString, android.util.Base64.DEFAULT);

            String k = "";
            byte[] bk = k.getBytes();
            int size = bfromBase64.length;
            int keySize = bk.length;
            int i = 0;
            while (i < size) {
                // The key index wraps with the modulo, so a 5-byte input with a 2-byte key uses
                // key bytes 0, 1, 0, 1, 0.
                bfromBase64[i] = (byte) (bfromBase64[i] ^ bk[i % keySize]);
                i = i + 1;
            }
            validStr = new String(bfromBase64, "");
        } catch (Exception e) {
        }
        return validStr;
    }

    /**
     * Decodes an obfuscated hex string whose bytes are XOR-chained with their predecessor and a key byte.
     */
    public static String decodeHexXor(String xoredHexStr, int keyByte) {
        String decodedStr = null;
        try {
            int hexStrLen = xoredHexStr.length();
            int bufLen = hexStrLen / 2;
            char[] hexChars = xoredHexStr.toCharArray();
            byte[] xoredBuffer = new byte[bufLen];
            int i=0;
            while (i < bufLen) {
                // Each pair of hex characters becomes one byte: the lookup index of the first
                // character is the high nibble and that of the second the low nibble. An odd final
                // character is ignored because bufLen is length / 2.
                xoredBuffer[i] = (byte) ((("".indexOf((int)hexChars[i*2]) << 4) | ("".indexOf((int)hexChars[i*2+1]))&0xFF)); 
                i++;
            }
            // keyByte is folded with 0x46 before use; for example keyByte 0x47 gives key 0x01.
            byte key = (byte) (0x46 ^ keyByte);
            i = 0;
            // Byte 0 is XORed with 0x19 alone. Byte 1 combines that decoded byte 0 with raw byte 1
            // and the key. Every later byte i combines raw bytes i-1 and i with the key, since
            // preE is then a raw byte.
            int  preE = (int) (0x19 ^ xoredBuffer[i]);
            xoredBuffer[i] = (byte) preE;
            i = 1;
            while (i < bufLen) {
                int preT = preE;
                preE = xoredBuffer[i];
                xoredBuffer[i] = (byte) (preT ^ preE ^ key);
                i++;
            }

            decodedStr = new String(xoredBuffer, "");
        } catch (Exception e) {
            // On any failure the trace is printed and null is returned.
            e.printStackTrace();
        }
        return decodedStr;
    }

    public void configure(int interval, int precision) {
        // Only an interval above 80 ms replaces the current one, so 80 or less keeps the previous
        // value.
        if (0 < interval && interval > SAMPLE_INTERVAL_MS_MIN) { 
            sampleIntervalMs = interval;
        }
        
        // Precision 1 to 9 is placed between two decoded parts of the single-value format, and any
        // other value selects a fixed format.
        if (0 < precision && precision < 10) {

            singleFloatFormatStr = decodeBase64Xor("") + precision + decodeBase64Xor("");

        } else {
            singleFloatFormatStr = decodeBase64Xor("");
            
        }
        // The three-value format repeats the single format three times with decoded parts in
        // between. Accelerometer, gyroscope, magnetometer, orientation and gravity records use it.
        threeFloatFormatStr = singleFloatFormatStr
                        + decodeBase64Xor("") + singleFloatFormatStr
                        + decodeBase64Xor("") + singleFloatFormatStr + decodeHexXor("", 108); 
        // When the service lookup yields null, no listener is registered and the buffers stay
        // empty, but the format strings are still set.
        sensorManager = (SensorManager) appContext.getSystemService(""); 
        if (sensorManager != null) {
            registerSensors(); 
        }
    }

    /**
     * After this, host is null, so buildSnapshot must not be called again.
     */
    public void release() {
        clearRecords();
        unregisterSensors();
        appContext = null;
        host = null;
    }

    public String buildSnapshot() {
        // Cleared first so that the host's new list replaces the previous snapshot instead of
        // adding to it.
        snapshot.clear();
        List<String> newSnapshot = host.buildSnapshot(); 
        snapshot.addAll(newSnapshot);
        return encryptedReport();
    }

    private String encryptedReport() {
        // buildCombinedData can return an empty string, which is still passed to encryption.
        String rawReport = buildCombinedData(); 
        try {
            return DataEncryptor.encrypt(rawReport); 
        } catch (Exception e) {
            e.printStackTrace();
            // On an encryption failure the report is an empty string.
            return "";
        }
    }

    /**
     * Cuts the records after the last record separator, then drops leading segments until the rest fits the limit.
     */
    private String stripLeadingSegments(String tailRecords, int limit) {
        String separatorChar = decodeHexXor("", 33);
        // Keeps text up to and including the last record separator. When there is none,
        // lastIndexOf gives -1 and the kept text is empty.
        int srcRecIdx = tailRecords.lastIndexOf(separatorChar) + 1;
        String newHeadRecords = tailRecords.substring(0, srcRecIdx);
        int totalLen = newHeadRecords.length();
        int curLen = totalLen; 
        int index = -1;

        // Moves through segment separators until the text after one fits the limit. Example: 1000
        // characters, limit 400, separators at 300 and 650. At 300 the rest is 700, at 650 it is
        // 350, so the loop stops there.
        while (curLen > limit) {
            String segmentSeparator = decodeHexXor("", 27);
            index++;
            index = newHeadRecords.indexOf(segmentSeparator, index);

            if (index != -1) {
                curLen = totalLen - index; 
            } else {
                // If no separator brings the text under the limit, the cut falls back to the last
                // separator, so only the final segment is kept.
                index = newHeadRecords.lastIndexOf(segmentSeparator);
                break;
            }
        }

        // Skips the separator itself. If the text already fits, index goes from -1 to 0 and the
        // whole text is returned.
        index++;
        return newHeadRecords.substring(index); 
    }

    /**
     * Binary search over records that start with a timestamp; returns the index of the matching or nearest record.
     */
    private int findIndexByTime(List list, long time) {
        // Half-open search over [left, right), which needs records sorted by their leading elapsed
        // time. Appending in arrival order keeps each buffer sorted.
        int leftIndex = 0, listLen = list.size();
        int rightIndex = listLen; 

        int midIndex = 0;

        while (leftIndex < rightIndex) {
            midIndex = (leftIndex + rightIndex) / 2;
            String record = list.get(midIndex).toString(); 
            long midTime = Long.parseLong(record.split(decodeBase64Xor(""))[0]);
            if (midTime == time) {
                return midIndex;
            }
            if (midTime < time) {
                leftIndex = midIndex + 1;
                continue;
            }
            rightIndex = midIndex;
        }

        // With no exact match, midIndex is the last probe, and the previous record wins only if it
        // is later than the target. Example: times 100, 200, 300 and target 250 probe index 1,
        // then 2. The previous time 200 is not later, so 2 is returned.
        int preIndex = midIndex - 1;
        preIndex = preIndex < 0 ? 0 : preIndex; 

        long preTime = Long.parseLong(list.get(preIndex).toString().split(decodeBase64Xor(""))[0]);
        if (preTime > time) { 
            return preIndex; 
        }
        
        return midIndex;
    }

    /**
     * Returns the start index and the size of the longest record list, joined by a separator.
     */
    private String latestRecordSummary() {
        // Picks the longest buffer, and on equal sizes the one checked first wins, starting with
        // accl. It also takes that buffer's last accepted timestamp.
        int len = accl.size();
        long timeInterval = lastAcclTs;
        List targetList = accl;
        int listLen;
        listLen = gravity.size();
        if (len < listLen) {
            len = listLen;
            targetList = gravity;
            timeInterval = lastGravityTs;
        }
        listLen = gyro.size();
        if (len < listLen) {
            len = listLen;
            targetList = gyro;
            timeInterval = lastGyroTs;
        }
        listLen = mag.size();
        if (len < listLen) {
            len = listLen;
            targetList = mag;
            timeInterval = lastMagTs;
        }
        listLen = light.size();
        if (len < listLen) {
            len = listLen;
            targetList = light;
            timeInterval = lastLightTs;
        }
        listLen = linear.size();
        if (len < listLen) {
            len = listLen;
            targetList = linear;
            timeInterval = lastLinearTs;
        }
        listLen = orien.size();
        if (len < listLen) {
            len = listLen;
            targetList = orien;
            timeInterval = lastOrienTs;
        }
        listLen = rotat.size();
        if (len < listLen) {
            len = listLen;
            targetList = rotat;
            timeInterval = lastRotatTs;
        }
        listLen = step.size();
        if (len < listLen) {
            len = listLen;
            targetList = step;
            timeInterval = lastStepTs;
        }
        listLen = pressure.size();
        if (len < listLen) {
            len = listLen;
            targetList = pressure;
            timeInterval = lastPressureTs;
        }

        String tStr = null;
        // Converts the wall-clock timestamp to elapsed time so it matches the record prefixes,
        // then steps back 5000 ms. Example: a last reading 12000 ms after start searches for 7000.
        long eTime = timeInterval - startTime - EARLIER_TIME_SHIFT_MS;
        if (eTime < 0) {
            // When the sensor has under 5 s of data since start, only the decoded part and the
            // length are used for the start field, with no searched index.
            tStr = decodeBase64Xor("") + len;
        } else {
            tStr = findIndexByTime(targetList, eTime) + decodeBase64Xor("") + len;
        }

        return tStr;
    }

    private void registerSensors() {
        // Resets the time base on each registration, so records from before a re-registration and
        // after it are on different bases.
        startTime = System.currentTimeMillis();

        int[] sensorKinds = {};

        for (int i = 0; i < 10; i++) { 
            int kind = sensorKinds[i];
            try {
                Sensor sensor = sensorManager.getDefaultSensor(kind);
                // Each sensor is registered on its own at SENSOR_DELAY_UI, and a failure is
                // swallowed so the remaining sensors are still tried.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI); 
            } catch (Throwable e) {
            }
        }

    }

    private String buildCombinedData() {
        String[] strs = latestRecordSummary().split(decodeBase64Xor("")); 
        int startRecIdx = 0;
        int endRecIdx = 0;
        try {
            // If parsing fails, any index not yet assigned stays 0, and a start not below the end
            // leaves the loop empty.
            startRecIdx = Integer.parseInt(strs[0]);
            endRecIdx = Integer.parseInt(strs[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String currRecord = "";
        StringBuilder sBuilder = new StringBuilder();
        // Each row i joins the i-th record of every buffer in a fixed order, ending with snapshot.
        // A buffer shorter than i adds a decoded filler instead, so each buffer keeps its position
        // in the row. Rows match records by index, not by time.
        for (int i = startRecIdx; i < endRecIdx; i++) {
            if (i < accl.size()) {
                currRecord = accl.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < gravity.size()) {
                currRecord = gravity.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < gyro.size()) {
                currRecord = gyro.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < light.size()) {
                currRecord = light.get(i);
            } else {
                currRecord = decodeHexXor("", 106);
            }
            sBuilder.append(currRecord);

            if (i < linear.size()) {
                currRecord = linear.get(i);
            } else {
                currRecord = decodeHexXor("", 119);
            }
            sBuilder.append(currRecord);

            if (i < mag.size()) {
                currRecord = mag.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < orien.size()) {
                currRecord = orien.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < rotat.size()) {
                currRecord = rotat.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < step.size()) {
                currRecord = step.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < pressure.size()) {
                currRecord = pressure.get(i);
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);

            if (i < snapshot.size()) {
                currRecord = snapshot.get(i) + decodeBase64Xor("");
            } else {
                currRecord = decodeBase64Xor("");
            }
            sBuilder.append(currRecord);
        } 

        String allRecords= sBuilder.toString();

        String dataStr = "";
        if (!TextUtils.isEmpty(allRecords)) {

            // The last character of the joined text is removed before the text is trimmed to
            // CaptchaConfig.getSensorDataLimit().
            allRecords = allRecords.substring(0, allRecords.length()-1); 
            dataStr = stripLeadingSegments(allRecords, CaptchaConfig.getSensorDataLimit());
        }


        return dataStr;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Throttling uses wall-clock time, not the event's own timestamp. At 80 ms, events at 0,
        // 50 and 90 ms keep only 0 and 90.
        long curTs = System.currentTimeMillis();
        int type = 0;
        try {
            type = sensorEvent.sensor.getType();

            switch (type) {
                case Sensor.TYPE_ACCELEROMETER: {
                    if (curTs - lastAcclTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        String 
                                record = (curTs-startTime) + decodeBase64Xor("") + String.format(threeFloatFormatStr, x, y, z); 

                        if (accl.size() > SAMPLE_LIMIT) {
                            accl.remove(0);
                        }
                        accl.add(record);
                        lastAcclTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_GYROSCOPE: {
                    if (curTs - lastGyroTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        String 
                                record = (curTs-startTime) + decodeHexXor("", 41) + String.format(threeFloatFormatStr, x, y, z); 

                        if (gyro.size() > SAMPLE_LIMIT) {
                            gyro.remove(0);
                        }
                        gyro.add(record);
                        lastGyroTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_MAGNETIC_FIELD: {
                    if (curTs - lastMagTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        String 
                                record = (curTs-startTime) + decodeBase64Xor("") + String.format(threeFloatFormatStr, x, y, z); 

                        if (mag.size() > SAMPLE_LIMIT) {
                            mag.remove(0);
                        }
                        mag.add(record);
                        lastMagTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_ORIENTATION: {
                    if (curTs - lastOrienTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        String 
                                record = (curTs-startTime) + decodeBase64Xor("") + String.format(threeFloatFormatStr, x, y, z); 

                        if (orien.size() > SAMPLE_LIMIT) {
                            orien.remove(0);
                        }
                        orien.add(record);
                        lastOrienTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_LIGHT: {
                    if (curTs - lastLightTs >= sampleIntervalMs) {
                        // Lux is truncated to an int, so 12.9 is stored as 12.
                        int lgt = (int) sensorEvent.values[0];
                        String 
                                record = (curTs-startTime) + decodeBase64Xor("") + lgt + decodeBase64Xor(""); 
                        if (light.size() > SAMPLE_LIMIT) {
                            light.remove(0);
                        }
                        light.add(record);
                        lastLightTs = curTs;
                    }
                    break;
                }


                case SENSOR_TYPE_STEP_COUNTER: {
                    if (curTs - lastStepTs >= sampleIntervalMs) {
                        // The step counter's cumulative value is truncated to an int.
                        int stepCount = (int) sensorEvent.values[0];
                        String 
                                record = (curTs-startTime) + decodeHexXor("", 77) + (stepCount + decodeBase64Xor("")); 
                        if (step.size() > SAMPLE_LIMIT) {
                            step.remove(0);
                        }
                        step.add(record);
                        lastStepTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_ROTATION_VECTOR: {
                    if (curTs - lastRotatTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        // w stays 0 when the event carries only three values.
                        float wGyro = 0.0f;
                        if (sensorEvent.values.length > 3) {
                            wGyro = sensorEvent.values[3]; 
                        }
                        // This local shadows the mag buffer. It holds y²+y²… precisely y²+z²+w²,
                        // with no square root, and is stored after x.
                        float mag = y*y+z*z+wGyro*wGyro; 
                        String 
                                record = (curTs-startTime) + decodeBase64Xor("") + String.format(singleFloatFormatStr, x) + decodeHexXor("", 16)
                                        + String.format(singleFloatFormatStr, mag) + decodeHexXor("", 107); 

                        if (rotat.size() > SAMPLE_LIMIT) {
                            rotat.remove(0);
                        }
                        rotat.add(record);
                        lastRotatTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_GRAVITY: {
                    if (curTs - lastGravityTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        String 
                                record = (curTs-startTime) + decodeHexXor("", 75) + String.format(threeFloatFormatStr, x, y, z); 

                        if (gravity.size() > SAMPLE_LIMIT) {
                            gravity.remove(0);
                        }
                        gravity.add(record);
                        lastGravityTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_PRESSURE: {
                    if (curTs - lastPressureTs >= sampleIntervalMs) {
                        // Only the first pressure value is recorded.
                        float x = sensorEvent.values[0];
                        String 
                                record = "" + (curTs-startTime) + decodeHexXor("", 125) + String.format(singleFloatFormatStr, x) + decodeBase64Xor("");

                        if (pressure.size() > SAMPLE_LIMIT) {
                            pressure.remove(0);
                        }
                        pressure.add(record);
                        lastPressureTs = curTs;
                    }
                    break;
                }

                case Sensor.TYPE_LINEAR_ACCELERATION: {
                    if (curTs - lastLinearTs >= sampleIntervalMs) {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];
                        float z = sensorEvent.values[2];
                        // Stores the squared magnitude with no square root, so (1, 2, 2) is stored
                        // as 9.
                        String 
                                record = (curTs-startTime) + decodeBase64Xor("") + String.format(singleFloatFormatStr, x*x + y*y + z*z) + decodeBase64Xor(""); 

                        if (linear.size() > SAMPLE_LIMIT) {
                            linear.remove(0);
                        }
                        linear.add(record);
                        lastLinearTs = curTs;
                    }
                    break;
                }

            }

        } catch (Exception e) {
            // Any exception, such as a values array shorter than expected, drops the event without
            // updating that sensor's timestamp.
            e.printStackTrace();
        }

    }

    /**
     * Accuracy changes are ignored and leave the buffers unchanged.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Stops callbacks but keeps sensorManager, so a later registerSensors could reuse it.
     * Callbacks resume only on a new registration.
     */
    public void clearRecords() { 
        if (sensorManager != null) {
            sensorManager.unregisterListener(this); 
            
        }
        accl.clear();
        gravity.clear();
        gyro.clear();
        light.clear();
        linear.clear();
        mag.clear();
        orien.clear();
        rotat.clear();
        step.clear();
        pressure.clear();
        if (snapshot != null) {
            snapshot.clear();
        }
    }

    /**
     * Nulling the manager makes a second call do nothing.
     */
    public void unregisterSensors() { 
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

}
