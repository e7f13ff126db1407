/*
 * Computes, once per scan, values derived from a ScannedRobotEvent and the previous scan's energy,
 * velocity and directions: the enemy's absolute bearing and position, lateral and advancing
 * velocity, directions, angular width, and whether an energy drop looks like a shot. All fields
 * are final, and the getters only return them.
 */
package beltario.mega;

import java.awt.Point;

import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

class ScanEvent {

    private final ScannedRobotEvent e;
    private final Point targetCenter;
    private final double eAdvVel, eLatVel;
    private final double absBearingTo;
    private final double bearingFrom;
    private final double angularWidth;
    private final double shotPower;

    private final int eSide, eDir, eLatDir, accel;
    private final boolean hasShot;

    ScanEvent(ScannedRobotEvent e, double selfX, double selfY, double selfHeading,
              int currDir, int currLatDir, double currEnergy, double currVel) {
        this.e = e;
        // Absolute bearing to the enemy, clockwise from north, from this robot's heading plus the
        // relative bearing.
        absBearingTo = Utils.normalRelativeAngle(e.getBearingRadians() + selfHeading);
        // angleFromEnemyHeading
        bearingFrom = Utils.normalRelativeAngle(e.getHeadingRadians() - absBearingTo);
        // Positive eLatVel means the enemy is moving clockwise around this robot.
        eLatVel = Math.sin(bearingFrom) * e.getVelocity();
        eAdvVel = Math.cos(bearingFrom) * e.getVelocity();
        // A bearing of exactly 0 counts as side 1.
        eSide = e.getBearingRadians() >= 0.0 ? 1 : -1;
        targetCenter = Helpers.projectToPoint(selfX, selfY, absBearingTo, e.getDistance());
        // A velocity or lateral velocity of zero keeps the caller's previous direction.
        eDir = e.getVelocity() == 0.0 ? currDir : (e.getVelocity() > 0 ? 1 : -1);
        eLatDir = eLatVel == 0.0 ? currLatDir : (eLatVel > 0 ? 1 : -1);
        // E.g. at distance 410 the width is 2 * atan(0.05), about 0.1 radians.
        angularWidth = 2.0 * Math.atan( 20.5 / e.getDistance());

        double eDelta = currEnergy - e.getEnergy();
        double velDelta = e.getVelocity() - currVel;

        // A shot is an energy drop in (0, 3] with a velocity change under 2.08; e.g. 100 to 98 at
        // steady speed gives shotPower 2.
        hasShot = Math.abs(velDelta)
                < 2.08 && eDelta > 0 && eDelta <= Rules.MAX_BULLET_POWER;

        // accel is 0 for an unchanged velocity, 1 when the previous speed was higher, and -1
        // otherwise.
        accel = currVel == e.getVelocity() ? 0 : (Math.abs(currVel)
                > Math.abs(e.getVelocity()) ? 1 : -1);

        shotPower = hasShot ? eDelta : 0.0;
    }

    double angularWidth() {
        return angularWidth;
    }

    double velocity() {
        return e.getVelocity();
    }

    double headingRadians() {
        return e.getHeadingRadians();
    }

    double bearingRadians() {
        return e.getBearingRadians();
    }

    double distance() {
        return e.getDistance();
    }

    /* positive when moving away from us, negative when closing in */
    double eAdvVel() {
        return eAdvVel;
    }

    double eLatVel() {
        return eLatVel;
    }

    double absBearingTo() {
        return absBearingTo;
    }

    double bearingFrom() {
        return bearingFrom;
    }

    double getEnergy() {
        return e.getEnergy();
    }

    double getX() {
        return targetCenter.x;
    }

    double getY() {
        return targetCenter.y;
    }

    double shotPower() {
        return shotPower;
    }

    int eSide() {
        return eSide;
    }

    int eDir() {
        return eDir;
    }

    int eLatDir() {
        return eLatDir;
    }

    int accel() {
        return accel;
    }

    boolean hasShot() {
        return hasShot;
    }
}
