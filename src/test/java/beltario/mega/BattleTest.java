/*
 * Runs one five-round Robocode battle of Boque against sample.SpinBot once, before any test, and
 * lets each test assert on what that battle left in the static fields. A battle listener fills
 * them turn by turn: Boque's printed output, its radar colour per round, the colours and count of
 * its new bullets, and a per-turn check that the radar turned as a lock predicts. At the end it
 * keeps Boque's results. The tests only read these fields, so they depend on the @BeforeAll battle
 * having run to its end.
 */
package beltario.mega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.util.Utils;

/** One real battle in Robocode: Boque, built to target/robots, against sample.SpinBot. */
class BattleTest {

    /**
     * Also the bar for winning most rounds: ROUNDS / 2 is 2 in integer division, so three firsts
     * of five are needed.
     */
    static final int ROUNDS = 5;
    /**
     * Stays null unless onBattleCompleted finds a result whose team leader name starts with
     * Boque's class name.
     */
    static BattleResults boque;
    static final StringBuilder printed = new StringBuilder();
    /**
     * Maps each round number to the radar colour on the round's first recorded turn; putIfAbsent
     * keeps that first one, and the mask drops the alpha byte.
     */
    static final Map<Integer, Integer> radarColours = new HashMap<>();
    static final Set<Integer> bulletColours = new HashSet<>();
    /**
     * shots counts each of Boque's bullets once; lockedTurns counts the turns checked for a radar
     * lock, and unlockedTurns those where the radar turn missed the prediction.
     */
    static int shots, lockedTurns, unlockedTurns;

    @BeforeAll
    static void battle() throws Exception {
        // Robocode's home for the tests; a generous time a turn, so that a slow or busy machine
        // makes no robot skip turns
        File home = new File("target/battle");
        new File(home, "config").mkdirs();
        // Written before the engine is built on this home directory.
        Files.writeString(new File(home, "config/robocode.properties").toPath(), "robocode.cpu.constant=100000000\n");
        RobocodeEngine engine = new RobocodeEngine(home);
        engine.addBattleListener(new BattleAdaptor() {
            double lastRadar, lastOffset;

            public void onTurnEnded(TurnEndedEvent e) {
                ITurnSnapshot turn = e.getTurnSnapshot();
                // Index 0 is Boque and index 1 the enemy, in the order the robots are listed for
                // the battle.
                IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
                printed.append(me.getOutputStreamSnapshot());
                radarColours.putIfAbsent(turn.getRound(), me.getRadarColor() & 0xFFFFFF);
                // A bullet's frame is 0 only on its first snapshot, so each bullet of robot 0 is
                // counted once.
                for (IBulletSnapshot b : turn.getBullets())
                    if (b.getOwnerIndex() == 0 && b.getFrame() == 0) {
                        bulletColours.add(b.getColor() & 0xFFFFFF);
                        shots++;
                    }
                // after the radar has found the enemy, each turn it turns 1.8 times the last
                // offset to the enemy, so the enemy is scanned every turn
                double radar = me.getRadarHeading();
                double dx = enemy.getX() - me.getX(), dy = enemy.getY() - me.getY();
                // Turns up to 10 are skipped, as the radar may not have found the enemy yet, and
                // no turn is checked once either robot has no energy.
                if (turn.getTurn() > 10 && me.getEnergy() > 0 && enemy.getEnergy() > 0) {
                    lockedTurns++;
                    // Example: if last turn's offset to the enemy was 0.1 radians, the radar must
                    // have turned 0.18 this turn, within 0.01; otherwise the turn counts as
                    // unlocked.
                    if (Math.abs(Utils.normalRelativeAngle(radar - lastRadar) - 1.8 * lastOffset) > 0.01)
                        unlockedTurns++;
                }
                // Computed after the check, so the next turn compares against this turn's offset;
                // atan2(dx, dy) gives Robocode's heading, 0 north and clockwise.
                lastOffset = Utils.normalRelativeAngle(Math.atan2(dx, dy) - radar);
                lastRadar = radar;
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                for (BattleResults r : e.getSortedResults())
                    if (r.getTeamLeaderName().startsWith("beltario.mega.Boque"))
                        boque = r;
            }

            public void onBattleError(BattleErrorEvent e) {
                printed.append(e.getError());
            }
        });
        // true makes runBattle wait until the battle is over, so the fields are filled before the
        // engine closes and the tests start.
        engine.runBattle(new BattleSpecification(ROUNDS, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("beltario.mega.Boque*,sample.SpinBot")), true);
        engine.close();
    }

    @Test
    void boquePlaysDealsDamageAndWinsMostRounds() {
        assertTrue(boque != null, "Boque was not loaded");
        assertTrue(boque.getBulletDamage() > 0);
        assertTrue(boque.getFirsts() > ROUNDS / 2, boque.getFirsts() + " of " + ROUNDS);
        // Matching "xception" catches both "Exception" and "exception", in the printed output and
        // in battle errors.
        assertFalse(printed.toString().contains("xception"), printed.toString());
    }

    @Test
    void radarColourFollowsTheRoundNumber() {
        assertEquals(0xFF0000, radarColours.get(0));
        assertEquals(0x00DD4F, radarColours.get(1));
    }

    @Test
    void radarStaysOnTheEnemy() {
        assertTrue(lockedTurns > 100);
        // Fewer than one turn in twenty may miss: with 400 locked turns, at most 19 may be
        // unlocked.
        assertTrue(unlockedTurns * 20 < lockedTurns, unlockedTurns + " of " + lockedTurns);
    }

    @Test
    void bulletsAreColouredByTheGunThatAimedThem() {
        assertTrue(shots > 10);
        // Removing the two expected gun colours must leave nothing, so any other bullet colour
        // fails the test.
        bulletColours.removeAll(Set.of(0xFF00FF, 0x94F06C));
        assertEquals(Set.of(), bulletColours);
    }
}
