/*
 * Checks Helpers' static movement, nearest-neighbour and wall functions against worked numbers.
 * The static initializer builds a Rig only to set Boque's field sizes for an 800 by 600 field,
 * which the wall functions and the MAX_DIST scaling depend on.
 */
package beltario.mega;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HelpersTest {

    static {
        new Rig(); // an 800 by 600 field
    }

    @Test
    void velocityFollowsRobocodesAccelerationAndBraking() {
        // Robocode speeds up by 1 and brakes by 2 a tick: from -3 toward 5, braking gives -1; 8
        // toward 3 gives 6; 4 reaches 3 exactly; 3 toward 8 speeds up to 4; and 3 toward -8 brakes
        // to 1.
        assertEquals(-1, Helpers.getClosestReachableVelocityToVelocity(-3, 5));
        assertEquals(6, Helpers.getClosestReachableVelocityToVelocity(8, 3));
        assertEquals(3, Helpers.getClosestReachableVelocityToVelocity(4, 3));
        assertEquals(4, Helpers.getClosestReachableVelocityToVelocity(3, 8));
        assertEquals(1, Helpers.getClosestReachableVelocityToVelocity(3, -8));

        // the speed from which the robot can still stop within the distance
        assertEquals(8, Helpers.getMaxVelocity(20));
        // Braking by 2 a tick, speed 6 stops in 6 + 4 + 2 = 12, and speed 3.5 stops in 3.5 + 1.5 =
        // 5.
        assertEquals(3.5, Helpers.getMaxVelocity(5));
        assertEquals(6, Helpers.getMaxVelocity(12));
        assertEquals(0, Helpers.getMaxVelocity(0));
        // Ticks of braking that cover the distance: 2 takes one, 2.1 needs a second, and 20 = 8 +
        // 6 + 4 + 2 takes four.
        assertEquals(1, Helpers.decelTime(2));
        assertEquals(2, Helpers.decelTime(2.1));
        assertEquals(4, Helpers.decelTime(20));

        // Moves toward the target by at most 1 when speeding up or 2 when braking, capped by the
        // last argument: 6 toward 5 brakes to 4, and 4 toward 100 stops at the limit 5.
        assertEquals(3, Helpers.getNewVelocityLimited(2, 5, 8));
        assertEquals(4, Helpers.getNewVelocityLimited(6, 5, 8));
        assertEquals(-3, Helpers.getNewVelocityLimited(-2, -5, 8));
        assertEquals(5, Helpers.getNewVelocityLimited(4, 100, 5));
    }

    @Test
    void nearestNeighboursAreRankedWithAndWithoutTheLastColumn() {
        // From the all-zero query, a is 0 away without its last column and 5 with it, while b, c
        // and d are 1, 2 and 3 away either way.
        double[] a = {0, 0, 5}, b = {1, 0, 0}, c = {0, 2, 0}, d = {3, 0, 0};
        double[][] data = {d, c, b, a};
        double[] distances = new double[4];
        double[][][] both = Helpers.findKNNBoth(2, new double[3], data, distances);
        // keyDist leaves the last column out, keyDistFull counts it
        assertEquals(Set.of(a, b), new HashSet<>(Arrays.asList(both[0])));
        assertEquals(Set.of(b, c), new HashSet<>(Arrays.asList(both[1])));
        for (int i = 0; i < 2; i++)
            assertEquals(both[0][i] == a ? 0 : 1, distances[i]);

        double[][] knn = Helpers.findKNN(2, new double[3], data, distances);
        assertEquals(Set.of(a, b), new HashSet<>(Arrays.asList(knn)));
        assertArrayEquals(new double[]{knn[0] == a ? 0 : 1, knn[1] == a ? 0 : 1, 1, 1}, distances);

        // asking for more rows than there are gives them all; none gives none
        assertEquals(4, Helpers.findKNNBoth(9, new double[3], data, new double[9])[1].length);
        assertEquals(4, Helpers.findKNN(9, new double[3], data, new double[9]).length);
        assertEquals(0, Helpers.findKNNBoth(9, new double[3], new double[0][], distances)[0].length);
        assertEquals(0, Helpers.findKNN(9, new double[3], new double[0][], distances).length);
    }

    @Test
    void wallSpaceIsTheWayToTheNextWallAlongTheHeading() {
        Point p = new Point(400, 300);
        double max = Boque.MAX_DIST;
        // Each result is divided by Boque.MAX_DIST, which the rig sets to hypot(764, 564). From
        // (400, 300), north and east end 0.01 short of the play field edges at 582 and 782, while
        // south and west give 300 and 400.
        assertEquals(281.99 / max, Helpers.calcWallSpace(p, 0), 1e-6);
        assertEquals(381.99 / max, Helpers.calcWallSpace(p, Math.PI / 2), 1e-6);
        assertEquals(300 / max, Helpers.calcWallSpace(p, Math.PI), 1e-6);
        assertEquals(400 / max, Helpers.calcWallSpace(p, 3 * Math.PI / 2), 1e-6);
        // An angle just under 2 PI behaves like north.
        assertEquals(281.99 / max, Helpers.calcWallSpace(p, 2 * Math.PI - 1e-12), 1e-6);
        // diagonally, the nearer of the two walls along the path
        assertEquals(281.99 * Math.sqrt(2) / max, Helpers.calcWallSpace(p, Math.PI / 4), 1e-6);
    }

    @Test
    void wallSmoothingTurnsAlongTheWallInTheOrbitDirection() {
        // far from the walls the heading is kept
        assertEquals(0, Helpers.wallSmooth(new Point(400, 100), 0, 1, 1));
        // heading north near the top wall: turned east for one orbit direction, west for the other
        for (int latDir : List.of(1, -1)) {
            // Heading north at y 500 leaves 82 to the play field's top; a sine over 0.5 means a
            // turn of more than 30 degrees, east for latDir 1 and west for -1.
            double smoothed = Helpers.wallSmooth(new Point(400, 500), 0, latDir, 1);
            assertTrue(Math.sin(smoothed) * latDir > 0.5, "turned along the wall: " + smoothed);
            // the closer the wall, the sharper the turn
            double nearer = Helpers.wallSmooth(new Point(400, 560), 0, latDir, 1);
            // At y 560 only 22 remain, and a smaller cosine means a turn further from north.
            assertTrue(Math.cos(nearer) < Math.cos(smoothed));
        }
    }
}
