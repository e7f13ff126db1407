/*
 * A Robocode AdvancedRobot that hands aiming and firing to a Poker and movement to a Rekop, both
 * held in static fields so one pair serves every round of the battle. run sizes the reachable
 * field, lets gun and radar turn independently, registers five always-polled conditions and starts
 * the radar. onCustomEvent then sends each condition to aim, fire, clear the fired bullet, plan or
 * drive. Each scan builds a ScanEvent from the previous one and feeds it to the weapon, which
 * returns the bullet power that the fire condition checks. The scan also goes to the movement,
 * which is given the stored status and fired bullet and returns whether planning is needed.
 */
package beltario.mega;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.Condition;
import robocode.CustomEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.RobotStatus;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.util.Utils;

/**
 *  second generation robot - Boque
 */
public class Boque extends AdvancedRobot {
    
    // ---------------- attributes --------------

    static final int WALL_STICK = 200;
    static final boolean IS_MC = false;
    static final boolean IS_TC = false;

    static Rectangle2D playField;  // the battle field shrunk by 18 on every side, the area the robot's centre can reach

    static double WIDTH;
    static double HEIGHT;
    static double MAX_DIST;


    private static Poker weapon;
    private static Rekop movement;

    private Bullet bulletFired;

    private ScanEvent ev;

    private RobotStatus statsPast;   // the latest status of our own robot

    private double [] distVelData;

    private double bPower;

    private long shotTime= 0;

    private boolean hasSurfWave; //advises the bot to plan only if the last scanner robot event caught a surf wave


    public void run() {

        // Subtracting 36 removes 18 on each side, half the robot's width, so the size covers only
        // where the centre can stand.
        WIDTH= super.getBattleFieldWidth() - 36;
        HEIGHT= super.getBattleFieldHeight() - 36;

        // The diagonal of the reachable area is the longest possible distance between two robots.
        MAX_DIST= Math.sqrt(WIDTH*WIDTH + HEIGHT*HEIGHT);

        playField= new Rectangle2D.Double(18, 18, WIDTH, HEIGHT);

        // lazy load
        if (weapon == null ) {
            weapon= new Poker(this);
            movement= new Rekop(this);
        }

        super.setAdjustRadarForGunTurn(true);
        super.setAdjustRadarForRobotTurn(true);
        super.setAdjustGunForRobotTurn(true);

        weapon.startRound();
        movement.startRound();

        // Higher priorities are handled first, so a tick runs the scan and hit events, then plan,
        // drive, null, fire and finally aim.
        super.addCustomEvent(new Condition("ShouldAim", 15) {
            public boolean test() {
                return true;
            }
        });

        super.addCustomEvent(new Condition("ShouldFire", 18) {
            public boolean test() {
                // Fires only on the tick that the latest aim call returned, with the gun settled
                // and cool. Energy must stay above the bullet power so firing cannot drain the
                // robot to zero.
                return shotTime == getTime() && getGunTurnRemainingRadians() == 0 && getGunHeat() == 0 && getEnergy() > bPower && getOthers() > 0  ;
            }
        });

        super.addCustomEvent(new Condition("ShouldNull", 20) {
            public boolean test() {
                return true ;
            }
        });

        super.addCustomEvent(new Condition("ShouldPlan", 23) {
            public boolean test() {
                // Replans when the last scan reported a surf wave, or when fewer than 1.5 pixels
                // of the current drive remain.
                return hasSurfWave || getDistanceRemaining() <= 1.5d;
            }
        });

        super.addCustomEvent(new Condition("ShouldDrive", 21) {
            public boolean test() {
                return true ;
            }
        });

        // StatusEvent runs after everything else in a tick, so statsPast holds the previous tick's
        // status when the next scan uses it.
        super.setEventPriority("StatusEvent", 2);
        super.setEventPriority("ScannedRobotEvent", 98);
        super.setEventPriority("HitByBulletEvent", 97);
        super.setEventPriority("BulletHitBulletEvent", 97);
        super.setEventPriority("BulletHitEvent", 97);


        // the colour depends on the round number
        int roundCount= super.getRoundNum();

        // Round 0 gives body colour (255, 0, 0). Round 1 gives (0, 221, 79), as cos(π/2) is 0,
        // sin(0.333π) is about 0.866 and sin(0.1π) about 0.309.
        super.setColors(Color.WHITE, Color.WHITE, new Color((int) Math.round(255*Math.abs(Math.cos(0.5*roundCount*Math.PI))),(int) Math.round(255*Math.abs(Math.sin(0.333*roundCount*Math.PI))),(int) Math.round(255*Math.abs(Math.sin(0.1*roundCount*Math.PI)))  ) );
        super.setBulletColor(Color.ORANGE.brighter().brighter().brighter());

        // This blocking infinite turn keeps the radar sweeping until the first scan, whose handler
        // replaces it with a locking turn.
        super.turnRadarRightRadians(Double.POSITIVE_INFINITY);

    }


    public void onCustomEvent(CustomEvent e) {

        if (e.getCondition().getName().equals("ShouldAim")) {
            shotTime= weapon.aim();
        } else if (e.getCondition().getName().equals("ShouldFire")) {
            // The bullet stays set until ShouldNull clears it the next tick, after the next scan
            // has passed it to the movement.
            bulletFired= weapon.fireBullet();
        } else if (e.getCondition().getName().equals("ShouldNull")) {
            bulletFired= null;
        } else if (e.getCondition().getName().equals("ShouldPlan")) {
            movement.planRoute();
        } else if (e.getCondition().getName().equals("ShouldDrive")) {
            movement.driveToDest();
        }
    }

    public void onStatus(StatusEvent e) {

        // we store the last status of our bot here
        statsPast= e.getStatus();
        
    }

    public void onScannedRobot(ScannedRobotEvent e) {

        int currDir, currLatDir;
        double currEnergy, currVel;

        // On the first scan there is no earlier ScanEvent, so direction 1, energy 100 and velocity
        // 0 seed the new one.
        if (ev == null ) {
            currDir= 1;
            currLatDir= 1;
            currEnergy= 100;
            currVel= 0;
        } else {
            currDir= ev.eDir();
            currLatDir= ev.eLatDir();
            currEnergy= ev.getEnergy();
            currVel= ev.velocity();
        }

        ev= new ScanEvent(e, super.getX(), super.getY(), super.getHeadingRadians(), currDir, currLatDir, currEnergy, currVel);


        // keep the radar locked on the enemy, overshooting the bearing
        double radarOffset = Utils.normalRelativeAngle(ev.absBearingTo() - super.getRadarHeadingRadians() );
        // Turning 1.8 times the offset swings past the enemy, so the next sweep crosses it again.
        // An offset of 0.1 radians turns the radar 0.18.
        super.setTurnRadarRightRadians(1.8 * radarOffset);

        bPower= weapon.integrate(ev);

        hasSurfWave= movement.integrate(ev, statsPast, bulletFired);

    }
    
    public void onHitByBullet( HitByBulletEvent e) {
        movement.saveHit(e.getBullet(), super.getTime());
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        // The intercepted enemy bullet is recorded one tick earlier than a bullet that hits the
        // body.
        movement.saveHit(e.getHitBullet(), super.getTime()-1);
    }

    public void onBulletHit(BulletHitEvent e) {
        weapon.chalkOneUp(e.getBullet());
    }


    public void onHitWall(HitWallEvent e) {
    }


    public void onPaint(Graphics2D g2) {

        weapon.paint(g2);
        movement.paint(g2);
    }
   
}
