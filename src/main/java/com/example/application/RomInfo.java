/*
 * Detects the vendor and ROM family from Build fields and from system properties read by
 * reflection, and builds user-facing strings from the result. prop is the only route to system
 * properties and returns "" on any failure, so every check is a substring test on lowercased text
 * that simply fails when a property is missing. isHarmonyOs, harmonyVersion and prettyName are
 * built on prop and vendor, and screenshotRiskHigh combines two of those checks. The hint text
 * method returns a fixed string.
 */
package com.example.application;

import android.os.Build;

import java.util.Locale;

/**
 * ROM / 厂商探测。
 */
public final class RomInfo {

  private RomInfo() {}

  /**
   * 读系统属性（反射 {@code android.os.SystemProperties.get}，不依赖 @hide）。
   */
  public static String prop(String key) {
    // Reflection reaches the SystemProperties.get(String) method, and any lookup or invocation
    // error, including a missing class, yields "".
    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Object r = c.getMethod("get", String.class).invoke(null, key);
      return r == null ? "" : r.toString();
    } catch (Throwable ignored) {
      return "";
    }
  }

  private static String low(String s) {
    return s == null ? "" : s.toLowerCase(Locale.ROOT);
  }

  /** 小写的「厂商 品牌」串。 */
  public static String vendor() {
    // Manufacturer and brand are joined with a space, so a match on either token is enough for the
    // substring checks.
    return low(Build.MANUFACTURER + " " + Build.BRAND);
  }

  /** 是否华为/荣耀。 */
  public static boolean isHuawei() {
    String vendor = vendor();
    return vendor.contains("huawei") || vendor.contains("honor");
  }

  /**
   * 是否处于 <b>鸿蒙模式</b>。
   * 与 {@link #isHuawei()} 独立判定。
   */
  public static boolean isHarmonyOs() {
    // HarmonyOS 在多段系统属性里有显式标志（hw_sc.build.os.enable = true / name 含 harmony）
    if ("true".equalsIgnoreCase(prop("hw_sc.build.os.enable"))) return true;
    // Checks run in order and return at the first hit; the later properties and build strings act
    // only as fallbacks when the os.enable flag is not "true".
    String osName = low(prop("hw_sc.build.os.name"));
    if (osName.contains("harmony")) return true;
    if (low(prop("ro.build.version.incremental")).contains("harmony")) return true;
    if (low(Build.DISPLAY).contains("harmony")) return true;
    if (low(Build.FINGERPRINT).contains("harmony")) return true;
    if (low(prop("ro.build.display.id")).contains("harmony")) return true;
    return low(prop("ro.config.hw_os_type")).contains("harmony");
  }

  /**
   * 鸿蒙系统版本号（从 {@code hw_sc.build.os.version} 取，例如 6.0.0）。
   * 解析不到返回空串。
   */
  public static String harmonyVersion() {
    // Because prop never returns null, trim is always safe here; the dedicated version property
    // wins, and display and incremental are scanned only when it is empty.
    String v = prop("hw_sc.build.os.version").trim();
    if (!v.isEmpty()) return v;
    // 回落：从 display / incremental 里找 HarmonyOS 后的版本号。
    return harmonyVersionToken(low(Build.DISPLAY) + "\n" + low(prop("ro.build.version.incremental")));
  }

  /** 抓 HarmonyOS 后面紧跟的数字版本，如 HarmonyOS 6.0.1 / HarmonyOS-6 / HarmonyOS_6。 */
  private static String harmonyVersionToken(String raw) {
    // For "x harmonyos_6.0.1 y", the "_" is skipped because nothing has been collected yet,
    // "6.0.1" is gathered, and the space stops the scan; "harmonyos 6." yields "6" once trailing
    // dots are stripped. Only a space, "-" or "_" may come before the number, so any other
    // character, such as the line break before the incremental string, gives "".
    String s = raw.toLowerCase();
    int i = s.indexOf("harmonyos");
    if (i < 0) return "";
    i += "harmonyos".length();
    StringBuilder out = new StringBuilder();
    while (i < s.length()) {
      char c = s.charAt(i);
      if ((c >= '0' && c <= '9') || c == '.') {
        out.append(c);
        i++;
      } else if (out.length() > 0 || " -_".indexOf(c) < 0) {
        break;
      } else {
        i++;
      }
    }
    String v = out.toString();
    while (v.endsWith(".")) v = v.substring(0, v.length() - 1);
    return v;
  }

  /** 人类可读的 ROM 名称；识别不了返回空串。 */
  public static String prettyName() {
    // The HarmonyOS check comes before the vendor checks, so such a device reports HarmonyOS even
    // when its vendor would also match a branch below.
    String incr = low(prop("ro.build.version.incremental"));
    String disp = low(Build.DISPLAY);
    if (isHarmonyOs()) {
      String hv = harmonyVersion();
      return hv.isEmpty() ? "HarmonyOS（AOSP 兼容层）" : "HarmonyOS " + hv + "（AOSP 兼容层）";
    }
    String vendor = vendor();
    if (vendor.contains("honor") || vendor.contains("hihonor")) {
      return disp.contains("magic") ? "MagicOS" : "荣耀/安卓";
    }
    if (vendor.contains("huawei")) {
      return (disp.contains("emui") || incr.contains("emui")) ? "EMUI" : "华为/安卓";
    }
    // The remaining checks look for markers in display and incremental, the first match wins, and
    // "" is returned when none match.
    if (disp.contains("hyperos") || incr.contains("hyperos")) return "HyperOS";
    if (disp.contains("miui") || incr.contains("miui")) return "MIUI";
    if (disp.contains("coloros") || incr.contains("realme ui")) return "ColorOS";
    if (disp.contains("originos") || disp.contains("funtouch")) return "OriginOS";
    if (disp.contains("oneui") || vendor.contains("samsung")) return "One UI";
    return "";
  }

  /** 鸿蒙/华为系设备。 */
  public static boolean screenshotRiskHigh() {
    // True when either the OS check or the vendor check matches.
    return isHarmonyOs() || isHuawei();
  }

  /**
   * 鸿蒙/华为系上通过有线 adb 启动 Shizuku 的引导文案。
   */
  public static String shizukuStartHint() {
    return "本机是鸿蒙/华为系：开发者选项没有「无线调试」，Shizuku 无法无线启动。\n"
        + "可行做法（不需要 root）：\n"
        + "1) 开发者选项打开「USB 调试」，数据线连电脑；\n"
        + "2) 电脑执行：adb shell sh /sdcard/Android/data/moe.shizuku.privileged.api/start.sh\n"
        + "   失败就换成 /storage/emulated/0/Android/data/moe.shizuku.privileged.api/start.sh\n"
        + "3) 终端出现 Starting Shizuku v... 后回本应用，备用通道即生效。";
  }

  /** 一句人类可读的品牌提示（未知时空串）。 */
  public static String brief() {
    // Returns the same value as prettyName, including "" when the ROM is not recognised.
    return prettyName();
  }
}
