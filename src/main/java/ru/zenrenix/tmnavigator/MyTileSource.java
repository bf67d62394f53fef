package ru.zenrenix.tmnavigator;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tile sources of the navigator map: a custom tile server, Google and Yandex. A tile's
 * address is one of the base URLs, picked at random, followed by the path with {x}, {y} and {z}
 * replaced by the tile's numbers.
 */
public class MyTileSource extends OnlineTileSourceBase {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 18;

    private final String path;

    private MyTileSource(String name, int maxZoom, int tileSize, String path, String[] baseUrls) {
        // The base class gets the ending; the URL itself is built only from path, which holds its
        // own ending or none.
        super(name, ResourceProxy.string.unknown, MIN_ZOOM, maxZoom, tileSize, ".png", baseUrls);
        this.path = path;
    }

    @Override
    public String getTileURLString(MapTile tile) {
        return getBaseUrl() + path.replace("{x}", String.valueOf(tile.getX()))
                .replace("{y}", String.valueOf(tile.getY()))
                .replace("{z}", String.valueOf(tile.getZoomLevel()));
    }

    /** Tiles in the OSM layout, host/z/x/y.png. */
    public static ITileSource createCustomTileSource(String url, int tileSize) {
        return new MyTileSource("Custom", MAX_ZOOM, tileSize, "{z}/{x}/{y}.png",
                new String[] { url.endsWith("/") ? url : url + "/" });
    }

    public static ITileSource createGoogleTileSource(int tileSize) {
        return new MyTileSource("Google", MAX_ZOOM, tileSize, "vt/lyrs=m&hl=ru&x={x}&y={y}&z={z}",
                new String[] { "http://mt0.google.com/", "http://mt1.google.com/", "http://mt2.google.com/", "http://mt3.google.com/" });
    }

    /** Yandex tiles are in the ellipsoidal Mercator projection; YandexTilesOverlay draws them. */
    public static ITileSource createYandexTileSource(int maxZoom, int tileSize) {
        // Unlike the other sources, the top zoom here is the caller's and not MAX_ZOOM (18).
        return new MyTileSource("Yandex", maxZoom, tileSize, "tiles?l=map&x={x}&y={y}&z={z}&lang=ru_RU",
                new String[] { "http://vec01.maps.yandex.net/", "http://vec02.maps.yandex.net/", "http://vec03.maps.yandex.net/", "http://vec04.maps.yandex.net/" });
    }
}
