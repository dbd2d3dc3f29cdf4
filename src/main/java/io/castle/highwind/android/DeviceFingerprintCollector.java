/*
 * Builds one collect result from numbered readout entries: app flags and identity, device model,
 * locale, memory, screen, CPU, time zone, OS, carrier, battery, a checksum of the collect id,
 * optional sensor values and location, an install id, a fingerprint and boot time. collectReadouts
 * reads each value from the SystemInfoReader and AppInfoReader made in the constructor, the
 * SensorSource and the context. It wraps each value in a ReadoutEntry with an id and a kind code
 * and appends it through the inherited add, then passes the whole list to build. Sensor and
 * location entries appear only when the source has them, so the number of entries varies between
 * calls.
 */
package io.castle.highwind.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class DeviceFingerprintCollector extends BaseCollector {
    public final Context context;
    public final SensorSource readingsSource;
    public final int sourceId;
    public final SystemInfoReader deviceInfo;
    public final AppInfoReader appInfo;

    public DeviceFingerprintCollector(Context context, String collectId, SensorSource readingsSource, int sourceId) {
        super(collectId);
        this.context = context;
        this.readingsSource = readingsSource;
        this.sourceId = sourceId;
        this.deviceInfo = new SystemInfoReader(context);
        this.appInfo = new AppInfoReader(context);
    }

    @Override
    public final CollectResult collectReadouts() {
        List<String> contents = new ArrayList<>();
        // The first ReadoutEntry argument is the entry id and the third a code that varies with
        // the kind of value. Ids are not added in ascending order: 24 comes before 20–23, and 16
        // is never added. Masking with 4 keeps a single flag bit, so this value is either 0 or 4.
        add(contents, new ReadoutEntry(0, this.appInfo.flags() & 4, 4));
        add(contents, new ReadoutEntry(1, this.deviceInfo.deviceModel, 5));
        add(contents, new ReadoutEntry(2, LocaleUtils.format(Locale.getDefault()), 5));
        // meminfo reports kB; converted to GiB
        SystemInfoReader memoryReader = this.deviceInfo;
        String memInfo = memoryReader.readFile("/proc/meminfo");
        Matcher memoryMatcher = memoryReader.memoryPattern.matcher(memInfo);
        String memoryText;
        Long memoryKb;
        double totalRamGb;
        // If /proc/meminfo has no match, an empty group or a non-numeric number, the value falls
        // back to 0.0. Example: 3906250 kB / 1024 / 1024 ≈ 3.73.
        if (memoryMatcher.find() && (memoryText = memoryMatcher.group(1)) != null && (memoryKb = StringsKt.toLongOrNull(memoryText)) != null) {
            totalRamGb = memoryKb.longValue() / 1024.0 / 1024.0;
        } else {
            totalRamGb = 0.0;
        }
        add(contents, new ReadoutEntry(3, totalRamGb, 7));
        SystemInfoReader screenReader = this.deviceInfo;
        CodecUtils.DisplayUtils displayUtils = CodecUtils.displayUtils;
        DisplayMetrics widthMetrics = displayUtils.metrics(screenReader.context);
        // Dividing pixels by density gives dp, which is truncated and then masked to 15 bits.
        // Example: 1080 px at density 2.625 gives 411 dp.
        int widthDp = (int) (widthMetrics.widthPixels / widthMetrics.density) & 0x7fff;
        DisplayMetrics heightMetrics = displayUtils.metrics(screenReader.context);
        int heightDp = (int) (heightMetrics.heightPixels / heightMetrics.density) & 0x7fff;
        // Each dimension has bit 0x8000 set before it is hex-encoded with width 2. For example,
        // 411 becomes 0x819B.
        String screenSize = HexEncoder.toHex(widthDp | 0x8000, 2) + HexEncoder.toHex(heightDp | 0x8000, 2);
        add(contents, new ReadoutEntry(4, screenSize, 8));
        SystemInfoReader cpuReader = this.deviceInfo;
        String cpuInfo = cpuReader.readFile("/proc/cpuinfo");
        Matcher cpuMatcher = cpuReader.processorPattern.matcher(cpuInfo);
        // Counts the processorPattern matches in /proc/cpuinfo, so an unreadable or unmatched file
        // gives 0. Entry 6 reports processorCount separately.
        int cpuCores = 0;
        while (cpuMatcher.find()) {
            cpuCores++;
        }
        add(contents, new ReadoutEntry(5, cpuCores, 6));
        add(contents, new ReadoutEntry(6, this.deviceInfo.processorCount, 6));
        add(contents, new ReadoutEntry(7, (double) CodecUtils.displayUtils.metrics(this.deviceInfo.context).density, 7));
        add(contents, new ReadoutEntry(8, this.appInfo.packageName, 8));
        add(contents, new ReadoutEntry(9, this.deviceInfo.timeZoneId, 5));
        add(contents, new ReadoutEntry(10, this.deviceInfo.getTimeZoneOffset(), 8));
        add(contents, new ReadoutEntry(11, Build.VERSION.RELEASE, 5));
        add(contents, new ReadoutEntry(12, "Android", 5));
        // getNetworkOperatorName is passed through unchanged and may be empty.
        String networkOperator = ((TelephonyManager) this.appInfo.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        add(contents, new ReadoutEntry(13, networkOperator, 5));
        TelephonyManager telephonyManager = (TelephonyManager) this.appInfo.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Radio types other than GSM report null here rather than a country.
        String regionCode = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ? telephonyManager.getNetworkCountryIso() : null;
        add(contents, new ReadoutEntry(14, regionCode, 5));
        AppInfoReader labelReader = this.appInfo;
        PackageManager packageManager = labelReader.context.getPackageManager();
        ApplicationInfo applicationInfo;
        // A NameNotFoundException for the app's own package becomes an AssertionError, which
        // aborts the whole collection and discards every entry gathered so far.
        try {
            applicationInfo = packageManager.getApplicationInfo(labelReader.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + labelReader.context.getPackageName());
        }
        String appName = packageManager.getApplicationLabel(applicationInfo).toString();
        add(contents, new ReadoutEntry(15, appName, 5));
        AppInfoReader versionReader = this.appInfo;
        PackageManager versionPackageManager = versionReader.context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = versionPackageManager.getPackageInfo(versionReader.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + versionReader.context.getPackageName());
        }
        // versionName may be null, and it is passed through as is.
        String appVersion = packageInfo.versionName;
        add(contents, new ReadoutEntry(17, appVersion, 5));
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing. The result is null when no such broadcast exists.
        Intent batteryIntent = this.deviceInfo.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The level is divided by the scale in float, multiplied by 100 and truncated; missing
        // extras default to -1. Example: level 45, scale 100 gives 45.
        int batteryPercent = (int) ((float) (batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1)
                / (batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1) * 100);
        add(contents, new ReadoutEntry(18, batteryPercent, 6));
        int status = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        int chargingState;
        // Produces a 2-bit state: charging is 1 and full is 2. For any other known status, 3 means
        // EXTRA_PLUGGED is 0, and otherwise the state is 0. With no intent, the status is -1,
        // which passes this test, but plugged is also -1, so the result is 0.
        if (status != BatteryManager.BATTERY_STATUS_UNKNOWN) {
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                chargingState = 1;
            } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                chargingState = 2;
            } else if ((batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1) == 0) {
                chargingState = 3;
            } else {
                chargingState = 0;
            }
        } else {
            chargingState = 0;
        }
        add(contents, new ReadoutEntry(19, chargingState & 3, 4));
        Integer[] checksum = ChecksumCodec.instance.checksum(this.collectId, 512);
        int length = checksum.length;
        int byteCount = 0;
        // byteCount is the number of bytes needed to hold the array length. The length is shifted
        // right by 8 until it reaches zero. Example: length 512 gives 2, and length 0 gives 0.
        for (int i = 0; length != 0; i++) {
            length >>= 8;
            byteCount = i + 1;
        }
        if (byteCount > 6) {
            HexEncoder.toHex(0);
        }
        // The entry is the byte count, followed by the array length in that many bytes, followed
        // by the checksum values.
        String checksumHex = HexEncoder.toHex(byteCount) + HexEncoder.toHex(checksum.length, byteCount) + HexEncoder.toHex(checksum);
        add(contents, new ReadoutEntry(24, checksumHex, 8));
        // Each of entries 20–22 is added only when the source reports a value for that sensor
        // type.
        if (this.readingsSource.hasValue(Sensor.TYPE_GYROSCOPE)) {
            Double value = this.readingsSource.valueFor(Sensor.TYPE_GYROSCOPE);
            add(contents, new ReadoutEntry(20, value, 7));
        }
        if (this.readingsSource.hasValue(Sensor.TYPE_ACCELEROMETER)) {
            Double value = this.readingsSource.valueFor(Sensor.TYPE_ACCELEROMETER);
            add(contents, new ReadoutEntry(21, value, 7));
        }
        if (this.readingsSource.hasValue(Sensor.TYPE_MAGNETIC_FIELD)) {
            Double value = this.readingsSource.valueFor(Sensor.TYPE_MAGNETIC_FIELD);
            add(contents, new ReadoutEntry(22, value, 7));
        }
        Location location = this.readingsSource.location;
        if (location != null) {
            Double latitude = location.getLatitude();
            Double longitude = location.getLongitude();
            Integer accuracy;
            // An accuracy of exactly 0 is treated as absent. Any other accuracy is rounded up, so
            // 12.3 becomes 13.
            if (!(location.getAccuracy() == 0.0f)) {
                accuracy = (int) Math.ceil(location.getAccuracy());
            } else {
                accuracy = null;
            }
            String provider = location.getProvider();
            Integer providerCode;
            // Only the exact provider names "gps", "fused", "network" and "passive" get a code.
            if (provider == null) {
                providerCode = null;
            } else {
                switch (provider) {
                    case LocationManager.GPS_PROVIDER:
                        providerCode = 0;
                        break;
                    case LocationManager.FUSED_PROVIDER:
                        providerCode = 1;
                        break;
                    case LocationManager.NETWORK_PROVIDER:
                        providerCode = 2;
                        break;
                    case LocationManager.PASSIVE_PROVIDER:
                        providerCode = 3;
                        break;
                    default:
                        providerCode = null;
                        break;
                }
            }
            // Without accuracy, the header is the single value 176 (0xB0). With accuracy, it is
            // 160 (0xA0) followed by the LocationAccuracy code for the accuracy.
            Integer[] header;
            if (accuracy == null) {
                header = new Integer[]{176};
            } else {
                header = new Integer[2];
                for (int index = 0; index < 2; index++) {
                    int code;
                    if (index == 0) {
                        code = 160;
                    } else {
                        Map<Integer, Integer> accuracyCodes = LocationAccuracy.codes;
                        Integer knownCode = accuracyCodes.get(accuracy);
                        if (knownCode == null) {
                            // round to one significant digit before looking it up
                            int rounded = accuracy;
                            if (rounded < 0) {
                                rounded = 255;
                            } else if (rounded == 0) {
                                rounded = 1;
                            } else if (rounded > 10) {
                                if (rounded > 10000000) {
                                    rounded = 10000000;
                                } else {
                                    double exponent = String.valueOf(rounded).length() - 1;
                                    double mantissa = Math.rint((float) rounded / Math.pow(10.0, exponent));
                                    rounded = (int) (Math.pow(10.0, exponent) * mantissa);
                                }
                            }
                            code = accuracyCodes.get(rounded);
                        } else {
                            code = knownCode;
                        }
                    }
                    header[index] = code;
                }
            }
            // The low nibble of the first header value is replaced by the provider code, or by 15
            // when the provider is unknown. Example: 160 with "network" gives 162.
            header[0] = header[0].intValue() & 0xf0 | (providerCode == null ? 15 : providerCode.intValue() & 0xf);
            Double[] longitudeRange = LocationCodec.longitudeRange;
            Double[] latitudeRange = LocationCodec.latitudeRange;
            Integer[] cells = new Integer[5];
            // Each split returns a cell index together with the narrowed range, and that range is
            // fed into the next step, so the five cells refine one another. A latitude index of 3
            // with a longitude index of 9 is stored as 57.
            for (int step = 0; step < 5; step++) {
                RangeSplitter splitter = LocationCodec.splitter;
                Object[] latitudeResult = splitter.split(latitudeRange, latitude);
                int latitudeIndex = (Integer) latitudeResult[0];
                latitudeRange = (Double[]) latitudeResult[1];
                Object[] longitudeResult = splitter.split(longitudeRange, longitude);
                int longitudeIndex = (Integer) longitudeResult[0];
                longitudeRange = (Double[]) longitudeResult[1];
                cells[step] = latitudeIndex * 16 + longitudeIndex;
            }
            // The encoded value is the header values followed by the five cells.
            Integer[] encodedLocation = ArraysKt.plus(header, cells);
            add(contents, new ReadoutEntry(23, ReadoutEncoder.instance.encode(encodedLocation), 5));
            // seconds relative to a fixed offset, clamped to 28 bits
            int time = (int) ((location.getTime() / 1000) - ((long) 1535000000));
            int clampedTime = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(time, 268435455), 0);
            // The hex parts come from shifts of 24, 16, 8 and 0, most significant first.
            String locationTime = HexEncoder.toHex(clampedTime >> 24) + HexEncoder.toHex(time >> 16) + HexEncoder.toHex(clampedTime >> 8) + HexEncoder.toHex(time);
            add(contents, new ReadoutEntry(28, locationTime, 8));
        }
        add(contents, new ReadoutEntry(25, this.sourceId, 4));
        add(contents, new ReadoutEntry(26, this.appInfo.installId, 5));
        add(contents, new ReadoutEntry(27, this.appInfo.fingerprint(this.context), 5));
        // Boot time is the wall clock minus the time elapsed since boot, in seconds. It uses the
        // same offset, clamp and hex layout as the location time.
        int bootTime = (int) (((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000) - ((long) 1535000000));
        int clampedBootTime = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(bootTime, 268435455), 0);
        String bootTimeHex = HexEncoder.toHex(clampedBootTime >> 24) + HexEncoder.toHex(bootTime >> 16) + HexEncoder.toHex(clampedBootTime >> 8) + HexEncoder.toHex(bootTime);
        add(contents, new ReadoutEntry(31, bootTimeHex, 8));
        // build receives the entries in the order they were added.
        return build(contents.toArray(new String[0]));
    }
}
