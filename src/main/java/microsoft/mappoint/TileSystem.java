package microsoft.mappoint;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

public final class TileSystem {

    /**
     * pixels per tile
     */
    protected static int mTileSize = 256;
    /**
     * Highest zoom level of the tile system.
     */
    private static int mMaxZoomLevel = 22;

    /**
     * Clips a number to the specified minimum and maximum values.
     *
     * @param n        The number to clip.
     * @param minValue Minimum allowable value.
     * @param maxValue Maximum allowable value.
     * @return The clipped value.
     */
    private static double Clip(final double n, final double minValue, final double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }

    /**
     * Determines the ground resolution (in meters per pixel) at a specified
     * latitude and level of detail.
     *
     * @param latitude Latitude (in degrees) at which to measure the ground resolution.
     * @param levelOfDetail  Level of detail.
     * @return The ground resolution, in meters per pixel.
     */
    public static double GroundResolution(double latitude, final int levelOfDetail) {
        // Clamping to the Mercator latitude limit keeps the cosine and the map square finite. At
        // level 0 with 256-pixel tiles on the equator, 2π·6378137/256 ≈ 156543 m per pixel.
        latitude = Clip(latitude, -85.05112878, 85.05112878);
        return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * 6378137.0 / MapSize(levelOfDetail);
    }

    /**
     * Gets the tile size, in pixels.
     * @return Tile size in pixels.
     */
    public static int getTileSize() {
        return mTileSize;
    }

    /**
     * Converts a point from latitude/longitude coordinates (in degrees)
     * into pixel XY coordinates at a specified level of detail.
     *
     * @param latitude       Latitude of the point, in degrees.
     * @param longitude      Longitude of the point, in degrees.
     * @param levelOfDetail  Level of detail.
     * @param reuse          An optional Point whose values will be reused/modified.
     * @return Output parameter receiving the X and Y coordinates in pixels.
     */
    public static Point LatLongToPixelXY(final double latitude, final double longitude, final int levelOfDetail, final Point reuse) {
        final Point out = reuse != null ? reuse : new Point();
        final double clippedLatitude = Clip(latitude, -85.05112878, 85.05112878);
        final double clippedLongitude = Clip(longitude, -180.0, 180.0);

        final double xnorm = (clippedLongitude + 180) / 360;
        final double sinLatitude = Math.sin(clippedLatitude * Math.PI / 180);
        // Mercator projection: ynorm is 0 at the northern limit, 0.5 on the equator and 1 at the
        // southern limit.
        final double ynorm = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

        final int mapSize = MapSize(levelOfDetail);
        // Adding 0.5 rounds to the nearest pixel, and the clip keeps results on the map. At level
        // 1 (512 pixels), longitude 180 gives 512.5, which is clipped to 511.
        out.x = (int) Clip(xnorm * mapSize + 0.5, 0, mapSize - 1);
        out.y = (int) Clip(ynorm * mapSize + 0.5, 0, mapSize - 1);
        return out;
    }

    public static Point PixelXYToTileXY(final int pixelX, final int pixelY, final Point reuse) {
        final Point out = reuse != null ? reuse : new Point();

        // Integer division floors non-negative pixels to a tile index, so 300/256 gives 1.
        // Negative values truncate toward zero.
        out.x = (int) (pixelX / getTileSize());
        out.y = (int) (pixelY / getTileSize());

        return out;
    }

    /**
     * Inverse of the lat/lon-to-pixel conversion. The inputs are clipped to the pixel range [0,
     * mapSize-1] at this level.
     */
    public static GeoPoint PixelXYToLatLong(final int pixelX, final int pixelY, final int levelOfDetail, final GeoPoint reuse) {
        final GeoPoint out = reuse != null ? reuse : new GeoPoint(0, 0);

        final double mapSize = MapSize(levelOfDetail);

        final double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
        final double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);

        final double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
        final double longitude = 360 * x;

        out.setLatitude(latitude);
        out.setLongitude(longitude);

        return out;
    }

    /**
     * Set the tile size
     *
     * @param tilesize The tile size
     */
    public static void setTileSize(final int tilesize) {
        // Keeps tileSize << maxZoom within a positive int. For 256, log2 is 8, giving 31-8-1 = 22,
        // and 256<<22 = 2^30. Sizes that are not powers of two round the logarithm down.
        mMaxZoomLevel = 31 - (int) (Math.log(tilesize) / Math.log(2)) - 1;
        mTileSize = tilesize;
    }

    /**
     * get the Max possible Z value for the tile system
     *
     * @return the max z value
     */
    public static int getMaximumZoomLevel() {
        return mMaxZoomLevel;
    }

    /**
     * Determines the map width and height (in pixels) at a specified level
     * of detail.
     *
     * @param levelOfDetail Level of detail, capped at the max zoom.
     * @return The map width and height in pixels.
     */
    public static int MapSize(final int levelOfDetail) {
        // Levels at or above the max zoom are capped so the shift cannot overflow int.
        return mTileSize << (levelOfDetail >= getMaximumZoomLevel() ? getMaximumZoomLevel() : levelOfDetail);
    }
}
