/*
 * Checks the geometry of Wave on one power-3 wave fired north from (100, 100) at time 0, with fire
 * angles 0 and PI/2 and a target 100 north of the source. It then checks how a BulletWave's
 * phantoms die when one of Boque's bullets crosses them. Bullet speed is 20 - 3 × power, so this
 * wave grows by 11 a tick.
 */
package beltario.mega;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.List;

import org.junit.jupiter.api.Test;

import robocode.Bullet;

class WaveTest {

    // power 3 flies at 11 a tick, north from (100, 100), fired at time 0
    final Wave wave = new Wave(100, 100, 0, 3, 0, 1, new double[3], 0, 0, 0, 0, new double[]{0, Math.PI / 2});
    final Point target = new Point(100, 200);

    @Test
    void waveBreaksReachesAndPassesByItsSpeed() {
        // At time 9 the wave has flown 99, short of the target 100 away; at time 10 it has flown
        // 110.
        assertFalse(wave.breaks(target, 9));
        assertTrue(wave.breaks(target, 10));
        // Ticks left from the given time: 10 at time 0, 0 at time 10, and negative once the wave
        // has passed.
        assertEquals(10, wave.timeTillImpact(target, 0));
        assertEquals(0, wave.timeTillImpact(target, 10));
        assertTrue(wave.timeTillImpact(target, 12) < 0);
        // the robot's 40 by 40 body is touched before its centre and passed after it
        assertFalse(wave.intersects(target, 7));
        assertTrue(wave.intersects(target, 8));
        assertFalse(wave.contains(target, 12));
        assertTrue(wave.contains(target, 13));
    }

    @Test
    void factorIsTheShareOfTheEscapeAngleInTheOrbitDirection() {
        Point off = Helpers.projectToPoint(100, 100, 0.4, 100);
        // The widest escape angle for a robot at speed 8 from a bullet at 11, about 0.817.
        double mEA = Math.asin(8 / 11.0);
        assertEquals(0.4 / mEA, wave.getFactor(off), 0.01);
        Wave other = new Wave(100, 100, 0, 3, 0, -1, new double[3], 0, 0, 0, 0, new double[]{0, 0});
        // An orbit direction of -1 flips the sign.
        assertEquals(-0.4 / mEA, other.getFactor(off), 0.01);
        // 1.2 lies beyond the escape angle, so the factor is clamped to 1, and to -1 on the other
        // side.
        assertEquals(1, wave.getFactor(Helpers.projectToPoint(100, 100, 1.2, 100)));
        assertEquals(-1, wave.getFactor(Helpers.projectToPoint(100, 100, -1.2, 100)));
    }

    @Test
    void eachFireAngleCountsAHitWhenItsRayCrossesTheTarget() {
        // Angle 0 points straight at the target and counts once the wave reaches it at time 10;
        // PI/2 points east and never crosses it.
        assertArrayEquals(new int[]{0, 0}, wave.getHitIndices(target, 5));
        assertArrayEquals(new int[]{1, 0}, wave.getHitIndices(target, 10));
        assertArrayEquals(new int[]{1, 0}, wave.getHitIndices(target, 20));
    }

    @Test
    void aBulletMatchesTheWaveOfItsSpeedAndDistance() {
        // 110 north of the source: power 3 after 10 ticks is 10 × 11 = 110, so time 12 (132) and
        // power 2 (speed 14) both fail to match.
        Bullet b = new Bullet(0, 100, 210, 3, "Boque", null, true, 1);
        assertTrue(wave.matches(b, 10));
        assertFalse(wave.matches(b, 12));
        assertFalse(wave.matches(new Bullet(0, 100, 210, 2, "Boque", null, true, 1), 10));
    }

    @Test
    void ownBulletsKillThePhantomsTheyCrossAndDeadPhantomsBringNoDanger() {
        // Every phantom is given danger 1, so a living one shows danger and a dead one shows none.
        BulletWave enemyWave = new BulletWave(5, 100, 100, 0, 3, 0, 1, new double[3]);
        Phanto[] phantoms = enemyWave.exposeIt();
        for (Phanto p : phantoms)
            p.setDanger(1);
        // the middle phantom flies a fifth of the escape angle left of north, from time 1; at time
        // 10 it covers 99 to 110 from the source
        double heading = -Math.asin(8 / 11.0) / 5;
        // Our bullet starts 8 to the side of the middle phantom's ray at distance 105 and flies
        // back across it, so it crosses only that phantom's path.
        Point crossing = Helpers.projectToPoint(100, 100, heading, 105);
        Point start = Helpers.projectToPoint(crossing.x, crossing.y, heading + Math.PI / 2, 8);
        Bullet ours = new Bullet(heading - Math.PI / 2, start.x, start.y, 1, "Boque", null, true, 1);
        enemyWave.runThroughBullets(List.of(ours), 10);
        for (int i = 0; i < phantoms.length; i++)
            assertEquals(i == 2, phantoms[i].isDead(), "phantom " + i);
        // Once dead, the phantom no longer touches its crossing point and adds 0 danger over a 40
        // by 40 body at (100, 200), while its living neighbour still adds its 1 over the whole
        // field.
        assertFalse(phantoms[2].intersects(crossing, 12));
        assertEquals(0, phantoms[2].update(new java.awt.Rectangle(80, 180, 40, 40), 10));
        assertEquals(1, phantoms[2 + 1].update(new java.awt.Rectangle(0, 0, 800, 600), 10));
    }
}
