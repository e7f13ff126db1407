/*
 * Drives Boque's handlers by hand against the Rig peer, in the order a tick brings them: a scan,
 * then the custom events whose conditions hold, highest priority first, then the status. The
 * single static rig serves every test and every new Boque, so its recorded orders pile up. The
 * helpers read only the last five registered conditions, those of the latest run(), and tests that
 * change a peer value put it back. The tests check round setup, the fire condition, how hits drop
 * waves, a stray hit and what onPaint draws.
 */
package beltario.mega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.CustomEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;

/** Drives Boque through its handlers, as Robocode does; one peer serves every round's instance. */
class BoqueTest {

    /**
     * Built once: its constructor also sets Boque's static field sizes for an 800 by 600 field,
     * and every Boque in these tests talks to it.
     */
    static final Rig rig = new Rig();

    /** the custom events of the last round start, highest priority first */
    static List<Condition> conditions() {
        // Each addCustomEvent order is recorded with its condition, in call order; fewer than five
        // would make the subList below throw.
        List<Object> all = rig.orders.get("addCustomEvent");
        List<Condition> last = new ArrayList<>();
        for (Object c : all.subList(all.size() - 5, all.size()))
            last.add((Condition) c);
        // Sorted by descending priority, so with the priorities checked below, index 0 is
        // ShouldPlan, 3 is ShouldFire and 4 is ShouldAim.
        last.sort((a, b) -> b.priority - a.priority);
        return last;
    }

    /** one tick: the scan of a still enemy 300 east, the custom events that hold, then the status */
    static void tick(Boque boque, long t, double enemyEnergy) throws Exception {
        rig.at(t, 400, 300);
        // Boque's heading is 0, since the rig answers unset double getters with 0.0, so a bearing
        // of PI/2 at 300 puts the enemy at (700, 300), heading 0 and still.
        boque.onScannedRobot(new ScannedRobotEvent("enemy", enemyEnergy, Math.PI / 2, 300, 0, 0));
        for (Condition c : conditions())
            if (c.test())
                boque.onCustomEvent(new CustomEvent(c));
        boque.onStatus(new StatusEvent(Rig.status(t, 400, 300, 0, 0)));
    }

    @Test
    void roundStartTakesTheFieldRegistersEventsAndColoursByRound() {
        // A 1000 by 700 field for round 1, set back in the finally block because the rig is
        // shared.
        rig.values.put("getBattleFieldWidth", 1000.0);
        rig.values.put("getBattleFieldHeight", 700.0);
        rig.values.put("getRoundNum", 1);
        try {
            rig.on(new Boque()).run();
        } finally {
            rig.values.put("getBattleFieldWidth", 800.0);
            rig.values.put("getBattleFieldHeight", 600.0);
            rig.values.remove("getRoundNum");
        }
        // 18 is taken off each side: 1000 - 36 = 964 and 700 - 36 = 664, with the play field
        // starting at (18, 18).
        assertEquals(964, Boque.WIDTH);
        assertEquals(664, Boque.HEIGHT);
        assertEquals(Math.hypot(964, 664), Boque.MAX_DIST, 1e-9);
        assertEquals(new Rectangle2D.Double(18, 18, 964, 664), Boque.playField);
        Map<String, Integer> events = new LinkedHashMap<>();
        for (Condition c : conditions())
            events.put(c.getName(), c.priority);
        // Map equality ignores order, so this checks the names and priorities; conditions() itself
        // fixes the order.
        assertEquals(Map.of("ShouldPlan", 23, "ShouldDrive", 21, "ShouldNull", 20, "ShouldFire", 18, "ShouldAim", 15), events);
        // Round 1's radar colour, the same one the battle test expects for round 1.
        assertEquals(new Color(0, 221, 79), rig.last("setRadarColor"));
    }

    @Test
    void firesWhenTheGunIsCoolAndTurnedWithEnergyAndAnEnemyLeft() throws Exception {
        Boque boque = rig.on(new Boque());
        boque.run();
        tick(boque, 1, 100);
        rig.at(2, 400, 300);
        Condition shouldFire = conditions().get(3);
        assertTrue(shouldFire.test());
        // Each getter in turn gets a value that should stop firing: gun heat or gun turn left of
        // 0.5, no others, or no energy. The kept value is then put back, or removed if the rig had
        // none, so the default 0 answers again.
        for (String getter : new String[]{"getGunHeat", "getGunTurnRemaining", "getOthers", "getEnergy"}) {
            Object kept = rig.values.get(getter);
            // The (Object) cast keeps 0 an Integer for getOthers; without it the conditional would
            // widen it to a Double, which the proxy could not return for an int getter.
            rig.values.put(getter, getter.equals("getOthers") ? (Object) 0 : getter.equals("getEnergy") ? 0.0 : 0.5);
            assertFalse(shouldFire.test(), getter);
            rig.values.put(getter, kept);
            if (kept == null)
                rig.values.remove(getter);
        }
        // Counts the orders so far, since the shared rig also holds those of earlier tests.
        int shots = rig.orders.getOrDefault("setFire", List.of()).size();
        boque.onCustomEvent(new CustomEvent(shouldFire));
        assertEquals(shots + 1, rig.orders.get("setFire").size());
        // the aim of the next tick is due a tick later
        rig.at(3, 400, 300);
        assertFalse(shouldFire.test());
    }

    @Test
    void hitsDropTheirWavesAndEachRoundStartsWithNone() throws Exception {
        Boque boque = rig.on(new Boque());
        boque.run();
        // ShouldPlan is held for the whole test and re-tested after each event.
        Condition shouldPlan = conditions().get(0);
        // A non-zero distance remaining for the whole test, removed afterwards so other tests see
        // the default 0.
        rig.values.put("getDistanceRemaining", 50.0);
        try {
            for (long t = 1; t < 5; t++)
                tick(boque, t, t < 4 ? 100 : 98);
            assertTrue(shouldPlan.test());
            rig.at(5, 400, 300);
            // The hit is by the power-2 bullet fired at time 3 from (700, 300); at time 5 it has
            // flown 2 × 14 = 28 west, to (672, 300).
            boque.onHitByBullet(new HitByBulletEvent(0, Rig.enemyBullet(3, 5)));
            tick(boque, 5, 98);
            assertFalse(shouldPlan.test());
            // A second drop of 2 makes a new wave, so planning is due again.
            tick(boque, 6, 96);
            assertTrue(shouldPlan.test());
            rig.at(7, 400, 300);
            // This time the wave of the shot at time 5 ends with a bullet collision instead of a
            // hit.
            boque.onBulletHitBullet(new BulletHitBulletEvent(null, Rig.enemyBullet(5, 6)));
            tick(boque, 7, 96);
            assertFalse(shouldPlan.test());
            tick(boque, 8, 94);
            assertTrue(shouldPlan.test());

            // A new instance, as for a new round, on the same rig: 94 is no drop from its first
            // scan, and no wave from the old instance remains.
            boque = rig.on(new Boque());
            boque.run();
            tick(boque, 1, 94);
            assertFalse(conditions().get(0).test());
        } finally {
            rig.values.remove("getDistanceRemaining");
        }
    }

    @Test
    void aHitOfItsOwnMatchingNoLiveWavePrintsAndLearnsNothing() throws Exception {
        Boque boque = rig.on(new Boque());
        boque.run();
        for (long t = 1; t < 4; t++)
            tick(boque, t, 100);
        Object aimed = rig.last("setTurnGun");
        // Power 3 at (20, 20), far from any wave this Boque has fired.
        Bullet stray = new Bullet(0, 20, 20, 3, "Boque", "enemy", false, 9);
        assertEquals("Nonseneseries abound", Rig.printedBy(() -> boque.onBulletHit(new BulletHitEvent("enemy", 90, stray))));
        // ShouldAim then runs, and the last gun turn order must equal the one from before the
        // stray hit.
        boque.onCustomEvent(new CustomEvent(conditions().get(4)));
        assertEquals(aimed, rig.last("setTurnGun"));
    }

    @Test
    void paintsWavesBulletsStopPointsAndAim() throws Exception {
        Boque boque = rig.on(new Boque());
        boque.run();
        for (long t = 1; t < 6; t++)
            tick(boque, t, t < 4 ? 100 : 98);
        // A white background, so any other colour in the image was drawn by onPaint; the mask
        // drops the alpha byte when the colours are gathered.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 600);
        boque.onPaint(g);
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < 800; x++)
            for (int y = 0; y < 600; y++)
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
        // surfed wave's head ring, its phantoms, own bullets and destination, the two stop
        // points, the fire angles (nothing learned yet: the anti-surfer's lies over the main
        // one) and the enemy's predicted path
        for (int c : new int[]{0x0000B2, 0x000000, 0x00FF00, 0xFFC800, 0x0000FF, 0x94F06C, 0x7C0000})
            assertTrue(colours.contains(c), Integer.toHexString(c));
    }
}
