/*
 * Checks how RomInfo names the running ROM from Build.MANUFACTURER, Build.BRAND and Build.DISPLAY,
 * which each case sets through Robolectric before calling it. A table covers the non-HarmonyOS
 * branches. A second test shows a HarmonyOS marker in DISPLAY winning over the vendor and
 * supplying the version, and that ShizukuShot's hints follow RomInfo's risk rating.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** ROM 识别规则（经 Build 字段设置）。 */
@RunWith(RobolectricTestRunner.class)
public class RomInfoTest {

    /**
     * All three fields are set on every call because they are static and otherwise keep the
     * previous case's values.
     */
    private static void rom(String manufacturer, String brand, String display) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
    }

    @Test
    public void prettyNameBranches() {
        // Each row is manufacturer, brand, display and expected name, and the display string
        // doubles as the assertion message; the vivo row expects OriginOS although DISPLAY says
        // Funtouch, and the Google row expects an empty name.
        String[][] cases = {
                {"HONOR", "HONOR", "MagicOS 8.0", "MagicOS"},
                {"HONOR", "HONOR", "PGT-AN10 1.0", "荣耀/安卓"},
                {"HUAWEI", "HUAWEI", "EMUI 12.0", "EMUI"},
                {"HUAWEI", "HUAWEI", "NOH-AN00 4.0", "华为/安卓"},
                {"Xiaomi", "Redmi", "OS1.0 HyperOS", "HyperOS"},
                {"Xiaomi", "Xiaomi", "MIUI Global 14", "MIUI"},
                {"OPPO", "OPPO", "ColorOS 13", "ColorOS"},
                {"vivo", "vivo", "Funtouch 12", "OriginOS"},
                {"samsung", "samsung", "S911B", "One UI"},
                {"Google", "google", "AP2A.240805", ""},
        };
        for (String[] c : cases) {
            rom(c[0], c[1], c[2]);
            assertEquals(c[2], c[3], RomInfo.prettyName());
        }
        // After the loop the Google row is still in effect, so these assertions cover a plain
        // build with low screenshot risk and the short hint.
        assertFalse(RomInfo.screenshotRiskHigh());
        assertEquals("需先用无线调试/ADB 启动", ShizukuShot.startupHintShort());
    }

    @Test
    public void harmonyOsWinsAndTakesVersionFromDisplay() {
        // DISPLAY names MagicOS and HarmonyOS together, and the expected brief shows HarmonyOS
        // taking precedence with the version 4.2.0 read after the underscore.
        rom("HONOR", "HONOR", "MagicOS HarmonyOS_4.2.0 build");
        assertTrue(RomInfo.isHarmonyOs());
        assertEquals("HarmonyOS 4.2.0（AOSP 兼容层）", RomInfo.brief());
        // "6." is expected as "6", so a trailing dot is dropped; the next case shows that a bare
        // "HarmonyOS" gives no version at all.
        rom("HUAWEI", "HUAWEI", "harmonyos 6.");
        assertEquals("HarmonyOS 6（AOSP 兼容层）", RomInfo.prettyName());
        rom("HUAWEI", "HUAWEI", "HarmonyOS");
        assertEquals("HarmonyOS（AOSP 兼容层）", RomInfo.prettyName());
        // With a HarmonyOS ROM still set, the risk is high and the full startup hint must equal
        // RomInfo's Shizuku hint.
        assertTrue(RomInfo.screenshotRiskHigh());
        assertEquals(RomInfo.shizukuStartHint(), ShizukuShot.startupHint());
    }
}
