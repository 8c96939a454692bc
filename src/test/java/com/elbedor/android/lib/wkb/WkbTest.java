package com.elbedor.android.lib.wkb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric: libwkb is loaded once, by the classes of the app's sandbox, as when the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class WkbTest {

    /** A little-endian WKB multipolygon of one polygon: rings of {lat, lng} corners, the first the shell. */
    static ByteBuffer multiPolygon(double[][]... rings) {
        int size = 9 + 9 + 4 * rings.length;
        for (double[][] ring : rings) size += 16 * (ring.length + 1);
        ByteBuffer b = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).putInt(6).putInt(1);
        b.put((byte) 1).putInt(3).putInt(rings.length);
        for (double[][] ring : rings) {
            b.putInt(ring.length + 1);
            for (int i = 0; i <= ring.length; i++) {
                double[] p = ring[i % ring.length];
                b.putDouble(p[1]).putDouble(p[0]);
            }
        }
        return b;
    }

    private static final double[][] SQUARE = {{0, 0}, {0, 10}, {10, 10}, {10, 0}};
    private static final double[][] HOLE = {{4, 4}, {4, 6}, {6, 6}, {6, 4}};

    @Test
    public void boxCoversIntersectsExpandsAndIntersects() {
        Box box = new Box(0, 0, 10, 10);
        assertTrue(box.coversPoint(5, 5));
        assertFalse(box.coversPoint(11, 5));
        assertTrue(box.coversBox(1, 1, 2, 2));
        assertFalse(box.coversBox(5, 5, 12, 12));
        assertTrue(box.intersectsBox(5, 5, 12, 12));
        assertFalse(box.intersectsBox(11, 11, 12, 12));

        double half = box.intersectionArea(0, 0, 10, 5);
        assertEquals(box.area() / 2, half, box.area() * 1e-9);
        assertEquals(0, box.intersectionArea(20, 20, 30, 30), 0);

        box.expand(-5, 0, 0, 20);
        assertEquals(-5, box.getMinLat(), 0);
        assertEquals(20, box.getMaxLng(), 0);
        box.intersect(2, 2, 30, 30);
        assertEquals(2, box.getMinLat(), 0);
        assertEquals(2, box.getMinLng(), 0);
        assertEquals(10, box.getMaxLat(), 0);
        assertEquals(20, box.getMaxLng(), 0);
    }

    @Test
    public void boxAreaIsInSquareMetresOnTheSphere() {
        // one degree by one degree at the equator is about 111.2 km by 111.2 km
        double area = new Box(0, 0, 1, 1).area();
        assertEquals(1.2364e10, area, 1e8);
        // the same box near the pole is much smaller
        assertTrue(new Box(80, 0, 81, 1).area() < area / 5);
    }

    @Test
    public void multiPolygonWithAHole() {
        MultiPolygon mp = new MultiPolygon(multiPolygon(SQUARE, HOLE));
        assertTrue(mp.coversPoint(2, 2));
        assertFalse(mp.coversPoint(5, 5));
        assertFalse(mp.coversPoint(20, 20));
        assertTrue(mp.coversBox(1, 1, 3, 3));
        assertFalse(mp.coversBox(3, 3, 7, 7));
        assertTrue(mp.intersectsBox(3, 3, 7, 7));
        assertFalse(mp.intersectsBox(4.5, 4.5, 5.5, 5.5));
        assertFalse(mp.intersectsBox(20, 20, 30, 30));
        // a point box inside the shell intersects it
        assertTrue(mp.intersectsBox(2, 2, 2, 2));

        Box square = new Box(0, 0, 10, 10);
        Box hole = new Box(4, 4, 6, 6);
        assertEquals(square.area() - hole.area(), mp.area(), square.area() * 1e-3);
    }

    @Test
    public void intersectionAreaRatioAgainstABox() {
        MultiPolygon mp = new MultiPolygon(multiPolygon(SQUARE));
        Box box = new Box(5, 5, 15, 15);
        double ratio = mp.intersectionArea(5, 5, 15, 15) / box.area();
        assertEquals(box.intersectionArea(0, 0, 10, 10) / box.area(), ratio, 1e-3);
        assertTrue(ratio > 0.2 && ratio < 0.3);
    }

    @Test
    public void ringsAreLatLngPairs() {
        List<double[]> rings = new ArrayList<>();
        for (double[] ring : new MultiPolygon(multiPolygon(SQUARE, HOLE)).rings()) rings.add(ring);
        assertEquals(2, rings.size());
        assertEquals(10, rings.get(0).length);
        assertEquals(0, rings.get(0)[2], 0);   // second corner: lat 0
        assertEquals(10, rings.get(0)[3], 0);  // lng 10
    }

    @Test(expected = IllegalArgumentException.class)
    public void garbageIsRefused() {
        ByteBuffer b = ByteBuffer.allocateDirect(3);
        b.put(new byte[]{1, 2, 3});
        new MultiPolygon(b);
    }
}
