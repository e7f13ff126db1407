package beltario.mega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Rules;

class PokerTest {

    final Rig rig = new Rig().at(10, 400, 300);
    final Poker poker = new Poker(rig.on(new AdvancedRobot()));
    // a still enemy 200 east
    final ScanEvent enemy = Rig.scan(400, 300, Math.PI / 2, 200, 100, 0, 0, null);

    { poker.startRound(); }

    /** scans and aims in one tick, fires in the next, as Boque's events do */
    double fire(double ownEnergy, double distance, double enemyEnergy) {
        rig.values.put("getEnergy", ownEnergy);
        poker.integrate(Rig.scan(400, 300, Math.PI / 2, distance, enemyEnergy, 0, 0, null));
        poker.aim();
        poker.fireBullet();
        return (double) rig.last("setFire");
    }

    double aim() {
        poker.aim();
        return (double) rig.last("setTurnGun");
    }

    /** fires at time 11 and scans the still enemy until the wave has passed it */
    void fireUntilTheWavePasses() {
        for (long t = 11; t < 40; t++) {
            rig.at(t, 400, 300);
            poker.integrate(enemy);
            if (t == 11)
                poker.fireBullet();
        }
    }

    @Test
    void bulletPowerFollowsOwnEnergyAndDistance() {
        assertEquals(1.5, fire(100, 600, 100), 1e-9);
        assertEquals(0.7, fire(15, 600, 100), 1e-9);
        assertEquals(0.3, fire(10, 600, 100), 1e-9);
        assertEquals(0.1, fire(5, 600, 100), 1e-9);
        assertEquals(0.1, fire(2, 600, 100), 1e-9);
        assertEquals(3, fire(100, 90, 100), 1e-9);
        assertEquals(2.25, fire(100, 292.5, 100), 1e-9);
    }

    @Test
    void aWeakEnemyGetsJustEnoughToFinishIt() {
        for (double energy : new double[]{10, 8, 3, 0.2}) {
            double power = fire(100, energy == 8 ? 600 : 90, energy);
            assertTrue(Rules.getBulletDamage(power) >= energy, energy + ": " + power);
            assertTrue(Rules.getBulletDamage(power - 0.02) < energy || power == 0.1, energy + ": " + power);
        }
    }

    @Test
    void aimsWhereItsWavesFoundTheEnemy() {
        poker.integrate(enemy);
        double lead = aim();
        fireUntilTheWavePasses();
        // with nothing learned the gun leads the enemy; once the wave has passed the still enemy,
        // it aims straight at it
        assertTrue(Math.abs(lead - Math.PI / 2) > 0.2, "lead " + lead);
        assertEquals(Math.PI / 2, aim(), 0.02);
    }

    @Test
    void aimsWithTheGunThatHitMore() throws Exception {
        poker.integrate(enemy);
        aim();
        assertEquals(Color.MAGENTA, rig.last("setGunColor"));
        // the guns disagree: the main one leads the still enemy, the anti-surfer aims at it
        ((double[]) Rig.field(poker, "fireAngles"))[1] = Math.PI / 2;
        fireUntilTheWavePasses();
        aim();
        assertEquals(new Color(0x94f06c), rig.last("setGunColor"));
        assertEquals(new Color(0x94f06c), rig.last("setBulletColor"));
    }

    /** fires at the still enemy at time 11 and reports a hit at time 20, off by the given angle */
    Bullet hitAt(double offset) {
        poker.integrate(enemy);
        poker.aim();
        rig.at(11, 400, 300);
        poker.integrate(enemy);
        double power = (double) poker.fireBullet().getPower();
        rig.at(20, 400, 300);
        poker.integrate(enemy);
        java.awt.Point p = Helpers.projectToPoint(400, 300, Math.PI / 2 + offset, 9 * Rules.getBulletSpeed(power));
        return new Bullet(Math.PI / 2 + offset, p.x, p.y, power, "Boque", "enemy", false, 1);
    }

    @Test
    void aimsWhereItsBulletsHit() {
        poker.chalkOneUp(hitAt(0.4));
        assertEquals(Math.PI / 2 + 0.4, aim(), 0.02);
    }
}
