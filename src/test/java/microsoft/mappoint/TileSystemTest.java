/*
 * Checks the TileSystem math: ground resolution at different latitudes, clipping of points to the
 * map's pixel range, conversion from pixels to tiles, a round trip from a place to a pixel and
 * back at zoom 15, and the zoom cap for 512-pixel tiles. The tile size is static, so
 * restoreTileSize sets it back to 256 after each test to keep the numbers in the other tests
 * valid.
 */
package microsoft.mappoint;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;

public class TileSystemTest {

    @After
    public void restoreTileSize() {
        TileSystem.setTileSize(256);
    }

    @Test
    public void groundResolutionHalvesAtSixtyDegrees() {
        // 156543.03 m per pixel is the equator's length, about 40075 km, divided by 256 pixels.
        // Since cos 60° is 0.5, the value halves at 60 degrees.
        assertEquals(156543.03, TileSystem.GroundResolution(0.0, 0), 0.01);
        assertEquals(156543.03 / 2, TileSystem.GroundResolution(60.0, 0), 0.01);
    }

    @Test
    public void latLonToPixelClipsToTheMap() {
        // At zoom 1 the map is 512 pixels across. Longitude 180 clips to the last pixel, 511, and
        // the equator falls on row 256. 89° north clips to row 0 and 89° south to row 511.
        Point p = TileSystem.LatLongToPixelXY(0.0, 180.0, 1, new Point());
        assertEquals(511, p.x);
        assertEquals(256, p.y);
        Point north = TileSystem.LatLongToPixelXY(89.0, -180.0, 1, null);
        assertEquals(0, north.x);
        assertEquals(0, north.y);
        assertEquals(511, TileSystem.LatLongToPixelXY(-89.0, 0.0, 1, null).y);
    }

    @Test
    public void pixelToTileAndBackToAPlaceWithinAPixel() {
        // Each tile is 256 pixels, so 300/256 gives 1 and 600/256 gives 2.
        Point tile = TileSystem.PixelXYToTileXY(300, 600, null);
        assertEquals(1, tile.x);
        assertEquals(2, tile.y);

        Point pixel = TileSystem.LatLongToPixelXY(48.8584, 2.2945, 15, null);
        GeoPoint place = TileSystem.PixelXYToLatLong(pixel.x, pixel.y, 15, null);
        double metersPerPixel = TileSystem.GroundResolution(48.8584, 15);
        // The tolerance is one pixel expressed in degrees: metres per pixel divided by about 111
        // km per degree of latitude, or by about 73 km per degree of longitude at this latitude.
        assertEquals(48.8584, place.getLatitude(), metersPerPixel / 111000);
        assertEquals(2.2945, place.getLongitude(), metersPerPixel / 73000);
        Point again = TileSystem.LatLongToPixelXY(place.getLatitude(), place.getLongitude(), 15, null);
        assertEquals(pixel.x, again.x);
        assertEquals(pixel.y, again.y);
    }

    @Test
    public void tileSize512CapsZoomAt21() {
        TileSystem.setTileSize(512);
        assertEquals(21, TileSystem.getMaximumZoomLevel());
        // With 512-pixel tiles, zoom 21 gives 512 × 2^21 = 2^30. Higher zooms are capped at the
        // same size.
        assertEquals(1 << 30, TileSystem.MapSize(21));
        assertEquals(1 << 30, TileSystem.MapSize(30));
        assertEquals(156543.03 / 2, TileSystem.GroundResolution(0.0, 0), 0.01);
    }
}
