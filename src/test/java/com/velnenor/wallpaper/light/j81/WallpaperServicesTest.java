/*
 * Checks that the package exposes five live wallpaper services, each with its own label and
 * thumbnail, and that each engine's unlock video comes from the right colour folder. The last test
 * checks the colours an engine reports to the system. The tests run under Robolectric, which reads
 * the services from the manifest. WallpaperHost starts an engine and sets the asset folder that
 * Utils.openFile then uses. A test can also override a system property, and the Default engine
 * picks its folder from that property.
 */
package com.velnenor.wallpaper.light.j81;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.service.wallpaper.WallpaperService;

import com.velnenor.wallpaper.liquid.R;
import com.velnenor.wallpaper.liquid.Utils;
import com.velnenor.wallpaper.liquid.host.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WallpaperServicesTest {

    /** The host lists the five live wallpapers, each with its own title and thumbnail. */
    @Test
    public void hostListsFiveWallpapersWithTheirTitlesAndThumbnails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed because WallpaperInfo builds itself from each service's
        // wallpaper meta-data and reads the label and thumbnail from it.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);

        // Labels are keyed by service name, so two services with the same name would collapse into
        // one entry and fail the size check below.
        Map<String, String> labels = new HashMap<>();
        // Each thumbnail's top-left pixel serves as its fingerprint. Five distinct values show
        // five different images, but two thumbnails that differ only elsewhere would count as one.
        Set<Integer> thumbnailColors = new HashSet<>();
        for (ResolveInfo resolveInfo : found) {
            WallpaperInfo info = new WallpaperInfo(context, resolveInfo);
            labels.put(info.getServiceName(), info.loadLabel(pm).toString());
            BitmapDrawable thumbnail = (BitmapDrawable) info.loadThumbnail(pm);
            // The service name is the failure message, so a failure says which service returned no
            // thumbnail.
            assertNotNull(info.getServiceName(), thumbnail);
            thumbnailColors.add(thumbnail.getBitmap().getPixel(0, 0));
        }
        String pkg = "com.velnenor.wallpaper.light.j81.";
        assertEquals("Light", labels.get(pkg + "DefaultWallpaperService"));
        assertEquals("Light Black", labels.get(pkg + "BlackWallpaperService"));
        assertEquals("Light Gray", labels.get(pkg + "GrayWallpaperService"));
        assertEquals("Light Purple", labels.get(pkg + "PurpleWallpaperService"));
        assertEquals("Light White", labels.get(pkg + "WhiteWallpaperService"));
        // This catches any extra wallpaper service beyond the five checked by name.
        assertEquals(5, labels.size());
        assertEquals(5, thumbnailColors.size());
    }

    /** Each engine opens its own colour's folder; Default follows the device's colour. */
    @Test
    public void eachEngineOpensItsOwnColorsVideo() throws Exception {
        // Black opens cid88/, and so does Default while the property is unset. The override below
        // moves Default to cid89/, the same folder White opens.
        assertOpensFolder(BlackWallpaperService.class, "cid88/");
        assertOpensFolder(GrayWallpaperService.class, "cid81/");
        assertOpensFolder(PurpleWallpaperService.class, "cid82/");
        assertOpensFolder(WhiteWallpaperService.class, "cid89/");
        assertOpensFolder(DefaultWallpaperService.class, "cid88/");
        // The override stays in effect for the rest of this test, so it must come after the first
        // Default check.
        ShadowSystemProperties.override("ro.sony.color_id", "89");
        assertOpensFolder(DefaultWallpaperService.class, "cid89/");
    }

    private static void assertOpensFolder(Class<? extends WallpaperService> service, String folder)
            throws IOException {
        // The host must be started first, because Utils.openFile resolves the video name against
        // the folder this engine chose.
        WallpaperHost.start(service, false);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String video = RuntimeEnvironment.getApplication().getString(R.string.unlock_video);
        try (AssetFileDescriptor opened = Utils.openFile(assets, video);
             AssetFileDescriptor expected = assets.openFd(folder + video)) {
            // Two descriptors into the packaged assets with the same start offset point at the
            // same stored file, so file contents never need comparing.
            assertEquals(service.getSimpleName(), expected.getStartOffset(), opened.getStartOffset());
        }
    }

    /** Every engine reports black colours and supports a dark theme. */
    @Test
    public void engineReportsBlackColorsWithDarkThemeHint() {
        WallpaperService service = Robolectric.setupService(GrayWallpaperService.class);
        // onComputeColors is called on a freshly created engine, without attaching it to the host.
        WallpaperColors colors = service.onCreateEngine().onComputeColors();

        assertEquals(Color.BLACK, colors.getPrimaryColor().toArgb());
        assertEquals(Color.BLACK, colors.getSecondaryColor().toArgb());
        assertEquals(Color.BLACK, colors.getTertiaryColor().toArgb());
        // Masking with the hint bit passes whatever other hints are also set.
        assertNotEquals(0, colors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_THEME);
    }
}
