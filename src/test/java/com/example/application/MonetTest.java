/*
 * Checks how Monet.resolve picks an M3 scheme from the dynamic-colour preference, a stored seed
 * and the night setting, and how reseed and clearSeed change that seed. Each expected colour is
 * built with the same M3 calls the rules name, so the tests compare roles and do not depend on
 * fixed colour values.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J2：主题取色的规则。 */
@RunWith(RobolectricTestRunner.class)
public class MonetTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void dynamicOnWithoutSeedTakesSeedRouteAndOffTakesStaticScheme() {
        // With dynamic colour on and no stored seed, primary comes from M3.fromSeed on the sampled
        // wallpaper colour, in the light variant.
        M3 on = Monet.resolve(ctx);
        assertEquals("官方算法 · 浅色", on.sourceName);
        assertEquals(M3.fromSeed(Monet.sampleWallpaper(ctx), false).primary, on.primary);

        // commit writes synchronously, so the next resolve already sees the preference turned off.
        ctx.getSharedPreferences(Monet.PREFS, Context.MODE_PRIVATE).edit().putBoolean(Monet.KEY_ON, false).commit();
        M3 off = Monet.resolve(ctx);
        assertEquals("品牌蓝 · 浅色", off.sourceName);
        assertEquals(M3.staticScheme(false).primary, off.primary);
    }

    @Test
    public void reseedWithUnreadableWallpaperTurnsHueAndClearSeedGoesBack() {
        int before = Monet.resolve(ctx).primary;
        Monet.reseed(ctx);
        // The first reseed stores FALLBACK_SEED turned 60 in hue.
        int seed = ctx.getSharedPreferences(Monet.PREFS, Context.MODE_PRIVATE).getInt(Monet.KEY_SEED, 0);
        assertEquals(Monet.rotateHue(Monet.FALLBACK_SEED, 60), seed);
        int after = Monet.resolve(ctx).primary;
        assertNotEquals(before, after);
        // 再换一组：在已存种子上继续转色相
        Monet.reseed(ctx);
        assertEquals(Monet.rotateHue(seed, 60),
                ctx.getSharedPreferences(Monet.PREFS, Context.MODE_PRIVATE).getInt(Monet.KEY_SEED, 0));
        // clearSeed brings back the scheme that was resolved without a seed.
        Monet.clearSeed(ctx);
        assertEquals(before, Monet.resolve(ctx).primary);
    }

    @Test
    @Config(qualifiers = "night")
    public void darkConfigurationGivesDarkRoles() {
        // Under the night qualifier, the dark variant is built from FALLBACK_SEED, with a
        // background darker than onBackground.
        M3 m = Monet.resolve(ctx);
        assertEquals("官方算法 · 深色", m.sourceName);
        assertEquals(M3.fromSeed(Monet.FALLBACK_SEED, true).background, m.background);
        assertEquals(true, M3.luminance(m.background) < M3.luminance(m.onBackground));
    }
}
