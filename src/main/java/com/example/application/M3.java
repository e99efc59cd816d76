/*
 * Holds one colour scheme as public ARGB int fields grouped by Material 3 colour role, filled by
 * one of two static factories: fromSystemPalette reads named platform colours, and fromSeed
 * derives tonal palettes from a seed colour through SchemeTonalSpot; staticScheme is fromSeed with
 * a fixed seed. A caller tries fromSystemPalette first and falls back to a seed scheme when it
 * returns null. Palette reads pass through opaque(), and the fixed error colours already carry
 * alpha 0xFF. The remaining static helpers (withA, mix, shade, tint, luminance, bestOn) work on
 * raw ARGB ints and touch no scheme instance.
 */
package com.example.application;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.TonalPalette;
import com.google.android.material.color.utilities.SchemeTonalSpot;

/**
 * Material Design 3 配色方案：取自系统调色板，或由种子色经 SchemeTonalSpot 生成。
 */
public final class M3 {

    /**
     * A display label that every factory overwrites to name its route and light or dark mode.
     */
    public String sourceName = "品牌蓝";

    // 表面
    public int background, surface, surfaceContainerLow, surfaceContainer,
            surfaceContainerHigh, surfaceContainerHighest,
            surfaceBright;
    // 文本 / 描边
    public int onBackground, onSurface, onSurfaceVariant, outline, outlineVariant;
    // 强调 primary
    public int primary, onPrimary, primaryContainer, onPrimaryContainer;
    // secondary
    public int secondary, onSecondary, secondaryContainer, onSecondaryContainer;
    // tertiary
    public int tertiary, tertiaryContainer, onTertiaryContainer;
    // error
    public int error, onError, errorContainer, onErrorContainer;
    // inverse
    public int inverseSurface, inverseOnSurface, inversePrimary;

    /**
     * Instances come only from the factories; any role a factory does not assign stays 0.
     */
    private M3() {}

    /**
     * 系统调色板路线。按命名读取系统 M3 色（Resources.getIdentifier），
     * 再按 M3 color-role 映射。
     * 返 {@code null} 表示系统调色板不可用，调用方应回退 {@link #fromSeed}。
     */
    public static M3 fromSystemPalette(Context ctx, boolean dark) {
        Resources sys = Resources.getSystem();
        // Each read returns 0 when the platform has no colour of that name; only six of these
        // reads are checked before the scheme is built.
        int a1_10 = sysColor(sys, "system_accent1_10");
        int a1_20 = sysColor(sys, "system_accent1_20");
        int a1_30 = sysColor(sys, "system_accent1_30");
        int a1_40 = sysColor(sys, "system_accent1_40");
        int a1_80 = sysColor(sys, "system_accent1_80");
        int a1_90 = sysColor(sys, "system_accent1_90");
        int a1_100 = sysColor(sys, "system_accent1_100");
        int a2_10 = sysColor(sys, "system_accent2_10");
        int a2_20 = sysColor(sys, "system_accent2_20");
        int a2_30 = sysColor(sys, "system_accent2_30");
        int a2_40 = sysColor(sys, "system_accent2_40");
        int a2_80 = sysColor(sys, "system_accent2_80");
        int a2_90 = sysColor(sys, "system_accent2_90");
        int a2_100 = sysColor(sys, "system_accent2_100");
        int a3_30 = sysColor(sys, "system_accent3_30");
        int a3_40 = sysColor(sys, "system_accent3_40");
        int a3_80 = sysColor(sys, "system_accent3_80");
        int a3_90 = sysColor(sys, "system_accent3_90");
        int a4_30 = sysColor(sys, "system_accent4_30");
        int a4_40 = sysColor(sys, "system_accent4_40");
        int a4_60 = sysColor(sys, "system_accent4_60");
        int a4_80 = sysColor(sys, "system_accent4_80");
        int n1_6 = sysColor(sys, "system_neutral1_6");
        int n1_10 = sysColor(sys, "system_neutral1_10");
        int n1_12 = sysColor(sys, "system_neutral1_12");
        int n1_17 = sysColor(sys, "system_neutral1_17");
        int n1_20 = sysColor(sys, "system_neutral1_20");
        int n1_22 = sysColor(sys, "system_neutral1_22");
        int n1_24 = sysColor(sys, "system_neutral1_24");
        int n1_30 = sysColor(sys, "system_neutral1_30");
        int n1_90 = sysColor(sys, "system_neutral1_90");
        int n1_92 = sysColor(sys, "system_neutral1_92");
        int n1_94 = sysColor(sys, "system_neutral1_94");
        int n1_95 = sysColor(sys, "system_neutral1_95");
        int n1_96 = sysColor(sys, "system_neutral1_96");
        int n1_98 = sysColor(sys, "system_neutral1_98");
        int n1_99 = sysColor(sys, "system_neutral1_99");

        // 关键色缺失 → 系统调色板不可用，返回 null 令调用方回退 seed
        if (a1_40 == 0 || a1_80 == 0 || n1_10 == 0 || n1_90 == 0 || n1_98 == 0 || n1_99 == 0) return null;

        // Reaching this line means the six checked reads are non-zero; any other read that failed
        // becomes opaque black through opaque(0), except where a branch names a fallback.
        M3 s = new M3();
        s.sourceName = dark ? "系统调色板 · 深色" : "系统调色板 · 浅色";

        // ===== color-role 映射（M3 tonal palette）=====
        if (dark) {
            // surface / container（接近黑）
            s.background              = opaque(n1_6);
            // In dark mode surfaces take low neutral tones and text on them takes neutral 90, the
            // reverse of the light branch.
            s.onBackground            = opaque(n1_90);
            s.surface                 = opaque(n1_6);
            s.onSurface               = opaque(n1_90);
            s.surfaceContainerLow     = opaque(n1_10);
            s.surfaceContainer        = opaque(n1_12);
            s.surfaceContainerHigh    = opaque(n1_17);
            s.surfaceContainerHighest = opaque(n1_22);
            s.surfaceBright           = opaque(n1_24);
            // 次文本 / 描边
            s.onSurfaceVariant = opaque(a4_80);
            s.outline          = opaque(a4_60);
            // When accent4_30 is missing, outlineVariant falls back to neutral1_30 instead of
            // turning black.
            s.outlineVariant   = opaque(a4_30 != 0 ? a4_30 : n1_30);
            // primary 系
            s.primary = opaque(a1_80); s.onPrimary = opaque(a1_20);
            s.primaryContainer = opaque(a1_30); s.onPrimaryContainer = opaque(a1_90);
            // secondary 系
            s.secondary = opaque(a2_80); s.onSecondary = opaque(a2_20);
            s.secondaryContainer = opaque(a2_30); s.onSecondaryContainer = opaque(a2_90);
            // tertiary 系
            s.tertiary = opaque(a3_80);
            s.tertiaryContainer = opaque(a3_30); s.onTertiaryContainer = opaque(a3_90);
            // 反相
            s.inverseSurface = opaque(n1_30); s.inverseOnSurface = opaque(n1_90);
            // The dark branch sets inversePrimary from accent1_40, the light-mode primary tone.
            s.inversePrimary = opaque(a1_40);
        } else {
            // surface / container（接近白）
            s.background              = opaque(n1_99);
            s.onBackground            = opaque(n1_10);
            s.surface                 = opaque(n1_99);
            s.onSurface               = opaque(n1_10);
            s.surfaceContainerLow     = opaque(n1_98);
            s.surfaceContainer        = opaque(n1_96);
            s.surfaceContainerHigh    = opaque(n1_94);
            s.surfaceContainerHighest = opaque(n1_92);
            s.surfaceBright           = opaque(n1_98);
            // 次文本 / 描边
            s.onSurfaceVariant = opaque(a4_40);
            s.outline          = opaque(a4_60);
            s.outlineVariant   = opaque(a4_80);
            // primary 系
            s.primary                 = opaque(a1_40);
            s.onPrimary               = opaque(a1_100);
            s.primaryContainer        = opaque(a1_90);
            s.onPrimaryContainer      = opaque(a1_10);
            // secondary 系
            s.secondary               = opaque(a2_40);
            s.onSecondary             = opaque(a2_100);
            s.secondaryContainer      = opaque(a2_90);
            s.onSecondaryContainer    = opaque(a2_10);
            // tertiary 系
            s.tertiary                = opaque(a3_40 != 0 ? a3_40 : a3_30);
            s.tertiaryContainer       = opaque(a3_90);
            s.onTertiaryContainer     = opaque(a3_30);
            s.inversePrimary          = opaque(a1_80);
        }

        // 未设或缺 inverse → 以 neutral 20/95 补上
        if (s.inverseSurface == 0 || s.inverseSurface == 0xFF000000) {
            // The light branch never sets inverseSurface, so it is 0 here and always takes these
            // values; in dark mode a missing neutral1_30 gives opaque(0) = 0xFF000000, which also
            // triggers this replacement.
            s.inverseSurface   = opaque(n1_20);
            s.inverseOnSurface = opaque(n1_95);
        }

        // error 系固定值
        if (!dark) {
            // Error roles are fixed literals and do not depend on the platform palette, so they
            // look the same for every system colour set.
            s.error = 0xFFBA1A1A; s.onError = 0xFFFFFFFF;
            s.errorContainer = 0xFFFFDAD6; s.onErrorContainer = 0xFF410002;
        } else {
            s.error = 0xFFFFB4AB; s.onError = 0xFF690005;
            s.errorContainer = 0xFF93000A; s.onErrorContainer = 0xFFFFDAD6;
        }
        return s;
    }

    /** 按名称读取系统调色板色（无则 0）。 */
    private static int sysColor(Resources sys, String name) {
        try {
            // The lookup is by name in the android package; an id of 0 means the name is
            // undefined.
            int id = sys.getIdentifier(name, "color", "android");
            // Any exception or error during lookup returns 0, the same result as a missing name,
            // so callers only ever test for 0.
            return id != 0 ? sys.getColor(id, null) : 0;
        } catch (Throwable t) { return 0; }
    }

    /**
     * Keeps the RGB bits and forces alpha to 0xFF, e.g. 0x00336699 becomes 0xFF336699, and 0
     * becomes opaque black 0xFF000000.
     */
    private static int opaque(int c) { return 0xFF000000 | (c & 0x00FFFFFF); }

    /**
     * seed 路线：以种子色经 SchemeTonalSpot 生成各 tonal palette，再按 M3 标准色调取 color-role。
     */
    public static M3 fromSeed(int argb, boolean dark) {
        M3 s = new M3();
        s.sourceName = dark ? "官方算法 · 深色" : "官方算法 · 浅色";
        // The seed's alpha is forced to 0xFF first, so seeds that differ only in alpha give the
        // same scheme; the last argument is the contrast level, passed as 0.0.
        SchemeTonalSpot scheme = new SchemeTonalSpot(Hct.fromInt(opaque(argb)), dark, 0.0);
        TonalPalette pri = scheme.primaryPalette;
        TonalPalette sec = scheme.secondaryPalette;
        TonalPalette ter = scheme.tertiaryPalette;
        TonalPalette neu = scheme.neutralPalette;
        TonalPalette var = scheme.neutralVariantPalette;
        TonalPalette err = scheme.errorPalette;

        if (!dark) {
            // Light mode takes tone 40 for each accent, 100 for text on it, 90 for its container
            // and 10 for text on the container.
            s.primary = opaque(pri.tone(40)); s.onPrimary = opaque(pri.tone(100));
            s.primaryContainer = opaque(pri.tone(90)); s.onPrimaryContainer = opaque(pri.tone(10));
            s.secondary = opaque(sec.tone(40)); s.onSecondary = opaque(sec.tone(100));
            s.secondaryContainer = opaque(sec.tone(90)); s.onSecondaryContainer = opaque(sec.tone(10));
            s.tertiary = opaque(ter.tone(40)); s.tertiaryContainer = opaque(ter.tone(90));
            s.onTertiaryContainer = opaque(ter.tone(10));
            s.error = opaque(err.tone(40)); s.onError = opaque(err.tone(100));
            s.errorContainer = opaque(err.tone(90)); s.onErrorContainer = opaque(err.tone(10));
            s.background = opaque(neu.tone(98)); s.onBackground = opaque(neu.tone(10));
            s.surface = opaque(neu.tone(98)); s.onSurface = opaque(neu.tone(10));
            s.onSurfaceVariant = opaque(var.tone(30)); s.outline = opaque(var.tone(50));
            s.outlineVariant = opaque(var.tone(80));
            s.surfaceContainerLow = opaque(neu.tone(96)); s.surfaceContainer = opaque(neu.tone(94));
            s.surfaceContainerHigh = opaque(neu.tone(92)); s.surfaceContainerHighest = opaque(neu.tone(90));
            // In light mode surfaceBright equals background and surface at neutral tone 98.
            s.surfaceBright = opaque(neu.tone(98));
            s.inverseSurface = opaque(neu.tone(20)); s.inverseOnSurface = opaque(neu.tone(95));
            s.inversePrimary = opaque(pri.tone(80));
        } else {
            // Dark mode mirrors the light tones: 80 for the accent, 20 on it, 30 for the
            // container, 90 on the container.
            s.primary = opaque(pri.tone(80)); s.onPrimary = opaque(pri.tone(20));
            s.primaryContainer = opaque(pri.tone(30)); s.onPrimaryContainer = opaque(pri.tone(90));
            s.secondary = opaque(sec.tone(80)); s.onSecondary = opaque(sec.tone(20));
            s.secondaryContainer = opaque(sec.tone(30)); s.onSecondaryContainer = opaque(sec.tone(90));
            s.tertiary = opaque(ter.tone(80)); s.tertiaryContainer = opaque(ter.tone(30));
            s.onTertiaryContainer = opaque(ter.tone(90));
            s.error = opaque(err.tone(80)); s.onError = opaque(err.tone(20));
            s.errorContainer = opaque(err.tone(30)); s.onErrorContainer = opaque(err.tone(90));
            s.background = opaque(neu.tone(6)); s.onBackground = opaque(neu.tone(90));
            s.surface = opaque(neu.tone(6)); s.onSurface = opaque(neu.tone(90));
            s.onSurfaceVariant = opaque(var.tone(80)); s.outline = opaque(var.tone(60));
            s.outlineVariant = opaque(var.tone(30));
            s.surfaceContainerLow = opaque(neu.tone(10)); s.surfaceContainer = opaque(neu.tone(12));
            s.surfaceContainerHigh = opaque(neu.tone(17)); s.surfaceContainerHighest = opaque(neu.tone(24));
            // In dark mode surfaceBright shares tone 24 with surfaceContainerHighest.
            s.surfaceBright = opaque(neu.tone(24));
            s.inverseSurface = opaque(neu.tone(90)); s.inverseOnSurface = opaque(neu.tone(20));
            s.inversePrimary = opaque(pri.tone(40));
        }
        return s;
    }

    /** 品牌蓝方案（固定种子色）。 */
    public static M3 staticScheme(boolean dark) {
        // Only sourceName differs from a plain fromSeed call with this seed.
        M3 s = fromSeed(Monet.FALLBACK_SEED, dark);
        s.sourceName = dark ? "品牌蓝 · 深色" : "品牌蓝 · 浅色";
        return s;
    }

    public static int withA(int color, int alpha) {
        // Replaces only the alpha byte, e.g. withA(0xFF112233, 0x80) gives 0x80112233; alpha is
        // masked to 8 bits, so 256 becomes 0.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** ARGB 插值（t 0→a 1→b）。 */
    public static int mix(int a, int b, float t) {
        // t is clamped to [0, 1]; shade calls this with t = 1 - f and tint with t = f - 1, so an f
        // outside their ranges is clamped here too.
        if (t < 0f) t = 0f; if (t > 1f) t = 1f;
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is interpolated linearly and rounded by adding 0.5 before truncation, e.g.
        // black to white at t = 0.5 gives 0 + 255 × 0.5 + 0.5 = 128, so 0xFF808080.
        int ra = (int)(aa + (ba - aa) * t + 0.5f);
        int rr = (int)(ar + (br - ar) * t + 0.5f);
        int rg = (int)(ag + (bg - ag) * t + 0.5f);
        int rb = (int)(ab + (bb - ab) * t + 0.5f);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }

    /** 加深（f 0.0 全黑 ～ 1.0 原色）。 */
    public static int shade(int color, float f) { return mix(color, 0xFF000000, 1f - f); }

    /** 调浅（f 1.0 原色 ～ 2.0 全白）。 */
    public static int tint(int color, float f) { return mix(color, 0xFFFFFFFF, f - 1f); }

    /** 相对亮度（0~1）。 */
    public static double luminance(int color) {
        // Alpha is ignored; only the RGB channels affect the result.
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;
        // Converts each sRGB channel to linear light, with a straight segment below 0.03928 and a
        // 2.4 power curve above, as in the WCAG relative-luminance formula.
        r = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        // Rec. 709 weights make green dominate: pure white gives 1.0 and pure black 0.0.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /** 背景上最合适的文字色（深底白字 / 浅底黑字，约 87% 不透明）。 */
    public static int bestOn(int background) {
        // Mid grey 0xFF808080 has channel 128/255 ≈ 0.502, which becomes ≈ 0.216 in linear light,
        // giving luminance ≈ 0.216 below 0.45, so white text is chosen.
        return luminance(background) > 0.45 ? 0xDE000000 : 0xDEFFFFFF;
    }
}
