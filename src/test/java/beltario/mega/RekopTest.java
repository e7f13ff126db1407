package beltario.mega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.util.Utils;

class RekopTest {

    final Rig rig = new Rig();
    final AdvancedRobot me = rig.on(new AdvancedRobot());
    final Rekop rekop = new Rekop(me);
    ScanEvent enemy;
    Bullet fired;

    { rekop.startRound(); }

    /** one tick of a still enemy 300 east of us at (400, 300); our last status was at (x, y) */
    boolean tick(long t, double energy, double x, double y) throws Exception {
        rig.at(t, 400, 300);
        enemy = Rig.scan(400, 300, Math.PI / 2, 300, energy, 0, 0, enemy);
        return rekop.integrate(enemy, Rig.status(t - 1, x, y, 0, 0), fired);
    }

    /** three quiet ticks, then a shot of power 2 */
    boolean shotAtTick4() throws Exception {
        for (long t = 1; t < 4; t++)
            assertFalse(tick(t, 100, 400, 300));
        return tick(4, 98, 400, 300);
    }

    Point point(String name) throws Exception {
        return new Point((Point) Rig.field(rekop, name));
    }

    /** the absolute direction of the last drive order */
    double driveDirection() {
        double turn = (double) rig.last("setTurnBody");
        return Utils.normalAbsoluteAngle(turn + ((double) rig.last("setMove") < 0 ? Math.PI : 0));
    }

    @Test
    void onlyAnEnergyDropOfAShotCountsAsAShot() {
        ScanEvent before = Rig.scan(400, 300, 1, 300, 100, 0, 0, null);
        assertEquals(2, Rig.scan(400, 300, 1, 300, 98, 0, 0, before).shotPower());
        assertEquals(3, Rig.scan(400, 300, 1, 300, 97, 0, 0, before).shotPower());
        assertEquals(2, Rig.scan(400, 300, 1, 300, 98, 0, 2, before).shotPower());
        assertFalse(Rig.scan(400, 300, 1, 300, 96.9, 0, 0, before).hasShot());
        assertFalse(Rig.scan(400, 300, 1, 300, 100, 0, 0, before).hasShot());
        assertFalse(Rig.scan(400, 300, 1, 300, 101, 0, 0, before).hasShot());
        // a large change of speed means a hit or a wall, not a shot
        assertFalse(Rig.scan(400, 300, 1, 300, 98, 0, 3, before).hasShot());
    }

    @Test
    void aShotIsSurfedToTheSaferStopPoint() throws Exception {
        assertTrue(shotAtTick4());
        rekop.planRoute();
        rekop.driveToDest();
        Point bow = point("bowP"), stern = point("sternP"), destination = point("destination");
        // forward and reverse stop points lie on either side of us; with no danger learned the
        // forward one is taken
        assertTrue((bow.x - 400) * (stern.x - 400) + (bow.y - 300) * (stern.y - 300) < 0, bow + " " + stern);
        assertEquals(bow, destination);
        assertEquals(0, Utils.normalRelativeAngle(Math.atan2(bow.x - 400, bow.y - 300) - driveDirection()), 0.01);
    }

    @Test
    void theNearestWaveIsSurfedUnlessAHarderOneFollowsWithinTwoTicks() throws Exception {
        for (long t = 1; t < 4; t++)
            tick(t, 100, 400, 300);
        tick(4, 97, 400, 300);
        // the weakest shot, fired a tick later, arrives long before the strongest
        tick(5, 96.9, 400, 300);
        assertEquals(0.1, ((Wave) Rig.field(rekop, "surfWave")).power(), 1e-9);
        // twice as hard as that one and a tick behind it
        tick(6, 96.7, 400, 300);
        assertEquals(0.2, ((Wave) Rig.field(rekop, "surfWave")).power(), 1e-9);
    }

    @Test
    void withNoWaveItOrbitsTheEnemy() throws Exception {
        for (long t = 1; t < 5; t++)
            assertFalse(tick(t, 100, 400, 300));
        rekop.driveToDest();
        // across the line to the enemy, turned somewhat away from it
        double offEnemy = Math.abs(Utils.normalRelativeAngle(driveDirection() - Math.PI / 2));
        assertTrue(offEnemy > Math.PI / 2 && offEnemy < 3 * Math.PI / 4, "" + offEnemy);
    }

    @Test
    void aHitMakesThatStopPointDangerousForLaterWaves() throws Exception {
        shotAtTick4();
        rekop.planRoute();
        Point bow = point("bowP");
        // hit at the forward stop point: the wave of power 2 left (700, 300) at time 3
        tick(5, 98, bow.x, bow.y);
        rekop.saveHit(Rig.enemyBullet(3, 5), 5);
        // the wave is dropped with the hit
        assertFalse(tick(6, 98, 400, 300));
        assertFalse(tick(7, 98, 400, 300));
        assertTrue(tick(8, 96, 400, 300));
        rekop.planRoute();
        assertEquals(bow, point("bowP"));
        assertEquals(point("sternP"), point("destination"));
    }

    @Test
    void ownBulletsKillThePhantomsTheyCross() throws Exception {
        shotAtTick4();
        // at time 6 the wave from (700, 300) flies 28 to 42 west of it; ours crosses it there
        fired = new Bullet(0, 665, 292, 1, "Boque", null, true, 1);
        tick(5, 98, 400, 300);
        long dead = Arrays.stream(((BulletWave) Rig.field(rekop, "surfWave")).exposeIt()).filter(Phanto::isDead).count();
        assertTrue(dead > 0 && dead < Rekop.BINS, dead + " dead");
    }

    @Test
    void aBulletMatchingNoWaveChangesNothing() throws Exception {
        shotAtTick4();
        String printed = Rig.printedBy(() -> rekop.saveHit(new Bullet(3 * Math.PI / 2, 500, 300, 2, "enemy", "Boque", false, 1), 4));
        assertEquals("Dropped Incoming Bullet", printed);
        assertTrue(tick(5, 98, 400, 300));
    }

    @Test
    void noEnemyScannedYetGivesNoAimAndNoMove() {
        rig.at(0, 400, 300);
        assertEquals(0, new Poker(me).aim());
        rekop.driveToDest();
        assertNull(rig.last("setTurnGun"));
        assertNull(rig.last("setMove"));
        assertNull(rig.last("setTurnBody"));
    }
}
