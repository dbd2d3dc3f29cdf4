package io.castle.highwind.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Builds the fingerprint as id-tagged entries. Entries 20–23 and 28 are added only when data
 * exists, so readers must match entries by id, not by position.
 */
public final class DeviceFingerprintCollector extends BaseCollector {
    public final Context context;
    public final SensorSource readingsSource;
    public final int sourceId;
    public final SystemInfoReader deviceInfo;
    public final AppInfoReader appInfo;

    public DeviceFingerprintCollector(Context context, String str, SensorSource readingsSource, int sourceId) {
        super(str);
        this.context = context;
        this.readingsSource = readingsSource;
        this.sourceId = sourceId;
        this.deviceInfo = new SystemInfoReader(context);
        this.appInfo = new AppInfoReader(context);
    }

    @Override
    public final CollectResult collectReadouts() {
        ArrayList arrayList = new ArrayList();
        // Keeps only the value-4 bit of the flags, so the entry is either 0 or 4.
        Integer valueOf = Integer.valueOf(this.appInfo.flags() & 4);
        add(arrayList, new ReadoutEntry(0, valueOf, 4));
        String deviceModel = this.deviceInfo.deviceModel;
        add(arrayList, new ReadoutEntry(1, deviceModel, 5));
        add(arrayList, new ReadoutEntry(2, LocaleUtils.format(Locale.getDefault()), 5));
        // meminfo reports kB; converted to GiB
        SystemInfoReader memoryReader = this.deviceInfo;
        String memInfo = memoryReader.readFile("/proc/meminfo");
        Matcher memoryMatcher = memoryReader.memoryPattern.matcher(memInfo);
        String memoryText;
        Long memoryKb;
        double totalRamGb;
        if (memoryMatcher.find() && (memoryText = memoryMatcher.group(1)) != null && (memoryKb = StringsKt.toLongOrNull(memoryText)) != null) {
            // For example, 4194304 kB becomes 4.0. A missing or non-numeric match reports 0.0
            // instead of failing.
            totalRamGb = memoryKb.longValue() / 1024.0 / 1024.0;
        } else {
            totalRamGb = 0.0;
        }
        Double valueOf2 = Double.valueOf(totalRamGb);
        add(arrayList, new ReadoutEntry(3, valueOf2, 7));
        SystemInfoReader screenReader = this.deviceInfo;
        CodecUtils.DisplayUtils displayUtils = CodecUtils.displayUtils;
        DisplayMetrics widthMetrics = displayUtils.metrics(screenReader.context);
        // Pixels divided by density give dp; for example, 1080 px at 2.625 gives 411. The mask
        // keeps 15 bits so that OR-ing 0x8000 below always sets the top bit, and 411 is encoded as
        // 0x819B.
        int widthDp = (int) (widthMetrics.widthPixels / widthMetrics.density) & 0x7fff;
        DisplayMetrics heightMetrics = displayUtils.metrics(screenReader.context);
        int heightDp = (int) (heightMetrics.heightPixels / heightMetrics.density) & 0x7fff;
        String screenSize = HexEncoder.toHex(widthDp | 0x8000, 2) + HexEncoder.toHex(heightDp | 0x8000, 2);
        add(arrayList, new ReadoutEntry(4, screenSize, 8));
        SystemInfoReader cpuReader = this.deviceInfo;
        String cpuInfo = cpuReader.readFile("/proc/cpuinfo");
        Matcher cpuMatcher = cpuReader.processorPattern.matcher(cpuInfo);
        int cpuCores = 0;
        // Each match of the processor pattern counts as one core; an unreadable or empty file
        // gives 0.
        while (cpuMatcher.find()) {
            cpuCores++;
        }
        Integer valueOf3 = Integer.valueOf(cpuCores);
        add(arrayList, new ReadoutEntry(5, valueOf3, 6));
        Integer valueOf4 = this.deviceInfo.processorCount;
        add(arrayList, new ReadoutEntry(6, valueOf4, 6));
        Double valueOf5 = Double.valueOf((double) CodecUtils.displayUtils.metrics(this.deviceInfo.context).density);
        add(arrayList, new ReadoutEntry(7, valueOf5, 7));
        String packageName = this.appInfo.packageName;
        add(arrayList, new ReadoutEntry(8, packageName, 8));
        String timeZoneId = this.deviceInfo.timeZoneId;
        add(arrayList, new ReadoutEntry(9, timeZoneId, 5));
        String timeZoneOffset = this.deviceInfo.getTimeZoneOffset();
        add(arrayList, new ReadoutEntry(10, timeZoneOffset, 8));
        add(arrayList, new ReadoutEntry(11, Build.VERSION.RELEASE, 5));
        add(arrayList, new ReadoutEntry(12, "Android", 5));
        String networkOperator = ((TelephonyManager) this.appInfo.context.getSystemService("phone")).getNetworkOperatorName();
        add(arrayList, new ReadoutEntry(13, networkOperator, 5));
        TelephonyManager telephonyManager = (TelephonyManager) this.appInfo.context.getSystemService("phone");
        // Phone type 1 is GSM; other radio types report null here rather than a country.
        String regionCode = telephonyManager.getPhoneType() == 1 ? telephonyManager.getNetworkCountryIso() : null;
        add(arrayList, new ReadoutEntry(14, regionCode, 5));
        AppInfoReader labelReader = this.appInfo;
        PackageManager packageManager = labelReader.context.getPackageManager();
        PackageManager infoPackageManager = labelReader.context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = infoPackageManager.getApplicationInfo(labelReader.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + labelReader.context.getPackageName());
        }
        String appName = packageManager.getApplicationLabel(applicationInfo).toString();
        add(arrayList, new ReadoutEntry(15, appName, 5));
        AppInfoReader versionReader = this.appInfo;
        PackageManager versionPackageManager = versionReader.context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = versionPackageManager.getPackageInfo(versionReader.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + versionReader.context.getPackageName());
        }
        String appVersion = packageInfo.versionName;
        add(arrayList, new ReadoutEntry(17, appVersion, 5));
        IntentFilter levelFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent levelIntent = this.deviceInfo.context.registerReceiver(null, levelFilter);
        // Uses the sticky battery intent returned when registering a null receiver. For example,
        // level 45 at scale 100 gives 45; the float cast keeps the division from truncating to 0.
        Integer valueOf6 = Integer.valueOf((int) ((float) (levelIntent != null ? levelIntent.getIntExtra("level", -1) : -1)
                / (levelIntent != null ? levelIntent.getIntExtra("scale", -1) : -1) * 100));
        add(arrayList, new ReadoutEntry(18, valueOf6, 6));
        IntentFilter statusFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent statusIntent = this.deviceInfo.context.registerReceiver(null, statusFilter);
        int status = statusIntent != null ? statusIntent.getIntExtra("status", -1) : -1;
        // BatteryManager status: 1 unknown, 2 charging, 5 full
        int chargingState;
        if (status != 1) {
            if (status == 2) {
                chargingState = 1;
            } else if (status == 5) {
                chargingState = 2;
            } else if ((statusIntent != null ? statusIntent.getIntExtra("plugged", -1) : -1) == 0) {
                chargingState = 3;
            } else {
                chargingState = 0;
            }
        } else {
            chargingState = 0;
        }
        Integer valueOf7 = Integer.valueOf(chargingState & 3);
        add(arrayList, new ReadoutEntry(19, valueOf7, 4));
        String collectId = this.collectId;
        Integer[] checksum = ChecksumCodec.instance.checksum(collectId, 512);
        int length = checksum.length;
        int byteCount = 0;
        // Counts how many bytes the checksum length needs. For example, 512 shifts to 2 and then
        // to 0, which gives 2; an empty checksum gives 0.
        for (int i = 0; length != 0; i++) {
            length >>= 8;
            byteCount = i + 1;
        }
        if (byteCount > 6) {
            HexEncoder.toHex(0);
        }
        // The output is the byte count, then the length written in that many bytes, then the
        // checksum values.
        String str = HexEncoder.toHex(byteCount) + HexEncoder.toHex(checksum.length, byteCount) + HexEncoder.toHex(checksum);
        add(arrayList, new ReadoutEntry(24, str, 8));
        if (this.readingsSource.hasValue(4)) {
            Double value = this.readingsSource.valueFor(4);
            add(arrayList, new ReadoutEntry(20, value, 7));
        }
        if (this.readingsSource.hasValue(1)) {
            Double value = this.readingsSource.valueFor(1);
            add(arrayList, new ReadoutEntry(21, value, 7));
        }
        if (this.readingsSource.hasValue(2)) {
            Double value = this.readingsSource.valueFor(2);
            add(arrayList, new ReadoutEntry(22, value, 7));
        }
        Location location = this.readingsSource.location;
        if (location != null) {
            Double latitude = location.getLatitude();
            Double longitude = location.getLongitude();
            Integer accuracy;
            // An accuracy of exactly 0 is treated as absent; otherwise the value is rounded up to
            // a whole number, so 4.2 becomes 5.
            if (!(location.getAccuracy() == 0.0f)) {
                accuracy = Integer.valueOf((int) ((float) Math.ceil((double) location.getAccuracy())));
            } else {
                accuracy = null;
            }
            String provider = location.getProvider();
            Integer providerCode;
            if (provider != null) {
                int hashCode = provider.hashCode();
                if (hashCode != -792039641) {
                    if (hashCode != 102570) {
                        if (hashCode != 97798435) {
                            // The hash only preselects a branch; equals still decides, so only the
                            // exact strings "gps", "fused", "network" and "passive" get a code.
                            if (hashCode == 1843485230 && provider.equals("network")) {
                                providerCode = 2;
                            } else {
                                providerCode = null;
                            }
                        } else if (provider.equals("fused")) {
                            providerCode = 1;
                        } else {
                            providerCode = null;
                        }
                    } else if (provider.equals("gps")) {
                        providerCode = 0;
                    } else {
                        providerCode = null;
                    }
                } else if (provider.equals("passive")) {
                    providerCode = 3;
                } else {
                    providerCode = null;
                }
            } else {
                providerCode = null;
            }
            Integer[] header;
            if (accuracy == null) {
                // Without accuracy the header is one value starting at 176; with accuracy it
                // starts at 160 and a second value holds the accuracy code.
                header = new Integer[]{176};
            } else {
                header = new Integer[2];
                for (int index = 0; index < 2; index++) {
                    int code;
                    if (index == 0) {
                        code = 160;
                    } else {
                        LinkedHashMap accuracyCodes = LocationAccuracy.codes;
                        Integer knownCode = (Integer) accuracyCodes.get(accuracy);
                        if (knownCode == null) {
                            // round to one significant digit before looking it up
                            int rounded = accuracy;
                            // Negative accuracy maps to 255. Values 1 to 10 are looked up
                            // unchanged, and values above 10,000,000 are capped.
                            if (rounded < 0) {
                                rounded = 255;
                            } else if (rounded == 0) {
                                rounded = 1;
                            } else if (rounded > 10) {
                                if (rounded > 10000000) {
                                    rounded = 10000000;
                                } else {
                                    double exponent = String.valueOf(rounded).length() - 1;
                                    // Keeps one significant digit: 347 gives exponent 2 and 3.47,
                                    // which rounds to 3, giving 300. Math.rint rounds halves to
                                    // even, so 25 gives 20 but 15 gives 20.
                                    double mantissa = Math.rint((float) rounded / Math.pow(10.0, exponent));
                                    rounded = (int) (Math.pow(10.0, exponent) * mantissa);
                                }
                            }
                            // The codes table must hold every value this rounding can produce; a
                            // missing key makes the unboxing throw.
                            code = ((Number) accuracyCodes.get(rounded)).intValue();
                        } else {
                            code = knownCode;
                        }
                    }
                    header[index] = code;
                }
            }
            // The top four bits keep the accuracy marker and the low four bits hold the provider
            // code; 15 means the provider is unknown or unrecognised.
            header[0] = header[0].intValue() & 0xf0 | (providerCode == null ? 15 : providerCode.intValue() & 0xf);
            Double[] longitudeRange = LocationCodec.longitudeRange;
            Double[] latitudeRange = LocationCodec.latitudeRange;
            Integer[] cells = new Integer[5];
            // Each step narrows both ranges around the point, so later cells are finer. Order
            // matters: a cell only has meaning relative to the cells before it.
            for (int step = 0; step < 5; step++) {
                RangeSplitter splitter = LocationCodec.splitter;
                Object[] latitudeResult = splitter.split(latitudeRange, latitude);
                int latitudeIndex = (Integer) latitudeResult[0];
                latitudeRange = (Double[]) latitudeResult[1];
                Object[] longitudeResult = splitter.split(longitudeRange, longitude);
                int longitudeIndex = (Integer) longitudeResult[0];
                longitudeRange = (Double[]) longitudeResult[1];
                // Packs both indices into one value; this is unambiguous only while each index
                // stays below 16.
                cells[step] = latitudeIndex * 16 + longitudeIndex;
            }
            Integer[] encodedLocation = ArraysKt.plus(header, cells);
            String encode = ReadoutEncoder.instance.encode(encodedLocation);
            add(arrayList, new ReadoutEntry(23, encode, 5));
            // seconds relative to a fixed offset, clamped to 28 bits
            int time = (int) ((location.getTime() / 1000) - ((long) 1535000000));
            // Clamped to the range 0 to 268435455 (28 bits). For example, a location time of
            // 1535000100000 ms gives 100.
            int coerceAtLeast = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(time, 268435455), 0);
            String str4 = HexEncoder.toHex(coerceAtLeast >> 24) + HexEncoder.toHex(time >> 16) + HexEncoder.toHex(coerceAtLeast >> 8) + HexEncoder.toHex(time);
            add(arrayList, new ReadoutEntry(28, str4, 8));
        }
        add(arrayList, new ReadoutEntry(25, Integer.valueOf(this.sourceId), 4));
        add(arrayList, new ReadoutEntry(26, this.appInfo.installId, 5));
        add(arrayList, new ReadoutEntry(27, this.appInfo.fingerprint(this.context), 5));
        // The wall clock minus the time elapsed since boot gives the boot time, which is then
        // encoded the same way as the location time.
        int bootTime = (int) (((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000) - ((long) 1535000000));
        int coerceAtLeast2 = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(bootTime, 268435455), 0);
        String str5 = HexEncoder.toHex(coerceAtLeast2 >> 24) + HexEncoder.toHex(bootTime >> 16) + HexEncoder.toHex(coerceAtLeast2 >> 8) + HexEncoder.toHex(bootTime);
        add(arrayList, new ReadoutEntry(31, str5, 8));
        // Entry order here is the order in which the entries are built into the result.
        return build((String[]) arrayList.toArray(new String[0]));
    }
}
