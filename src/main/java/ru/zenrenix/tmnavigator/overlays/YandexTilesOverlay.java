package ru.zenrenix.tmnavigator.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Yandex tiles are drawn in the ellipsoidal Mercator projection, while the map places everything
 * in the spherical one, so a Yandex tile shows a place lower than the map expects it. The tiles
 * are drawn shifted up by that difference, taken at the latitude of the screen centre.
 */
public class YandexTilesOverlay extends TilesOverlay {

    // eccentricity of the WGS 84 ellipsoid
    private static final double E = 0.0818191908426;

    private final int tileSize;
    private final Rect shiftedViewPort = new Rect();

    public YandexTilesOverlay(MapTileProviderBasic tileProvider, Context context, int tileSize) {
        super(tileProvider, context);
        this.tileSize = tileSize;
    }

    @Override
    public void drawTiles(Canvas c, Projection projection, int zoomLevel, int tileSizePx, Rect viewPort) {
        // The shift is one value for the whole screen, so it is exact only at the latitude of the
        // centre.
        double lat = TileSystem.PixelXYToLatLong(viewPort.centerX(), viewPort.centerY(), zoomLevel, null).getLatitude();
        // The shift is the difference of the two y shares times the map height in pixels, tileSize
        // << zoomLevel, e.g. 256 << 10 = 262144 px at zoom 10. The long widens before shifting, so
        // the height cannot overflow an int.
        int shift = (int) Math.round((sphericalY(lat) - ellipsoidalY(lat)) * ((long) tileSize << zoomLevel));

        // The tiles that cover the screen in Yandex's projection lie -shift pixels away.
        shiftedViewPort.set(viewPort);
        // The viewport passed to the base class is moved opposite to the canvas translation, so
        // the tiles it picks land back on the screen.
        shiftedViewPort.offset(0, -shift);
        // save/restore keeps the translation away from the overlays drawn after this one.
        c.save();
        c.translate(0, shift);
        super.drawTiles(c, projection, zoomLevel, tileSizePx, shiftedViewPort);
        c.restore();
    }

    /** Mercator y of the latitude as a share of the map height, 0 at the top. */
    private static double sphericalY(double lat) {
        double phi = Math.toRadians(lat);
        // At the equator tan(π/4) is 1 and its log is 0, which gives 0.5, the middle of the map.
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double ellipsoidalY(double lat) {
        double phi = Math.toRadians(lat);
        double esin = E * Math.sin(phi);
        // This is sphericalY with the factor ((1 − e·sinφ)/(1 + e·sinφ))^(e/2). At the equator
        // sinφ is 0, the factor is 1, and both give the same y.
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - esin) / (1 + esin), E / 2)) / (2 * Math.PI);
    }
}
