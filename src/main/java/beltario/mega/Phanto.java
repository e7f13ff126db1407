/*
 * Models a simulated bullet fired from a source point along a fixed heading at the speed Rules
 * gives for its power. Its position at any tick is computed from the shot time rather than
 * stepped, so the methods can be called for any future time in any order; each call reshapes the
 * one shared body line. Once a real bullet's one-tick path crosses it, it is marked dead and
 * reports neither danger nor hits.
 */
package beltario.mega;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import robocode.Bullet;
import robocode.Rules;

/**
 * A simulated bullet travelling in a straight line from its source,
 * carrying a danger value and able to be destroyed by real bullets.
 */
class Phanto {
    /**
     * Reused and reshaped by every positioning call; getBody hands out this same object, so a
     * later call moves a line the caller still holds.
     */
    private final Line2D body;

    private final double power, velocity;
    private final double xVel, yVel;
    private final double sourceTailX, sourceTailY;
    private final double sourceHeadX, sourceHeadY;
    private final long timeOfShot;
    private double danger;
    private boolean isDead;

    Phanto(double sourceX, double sourceY, double heading, double power, long timeOfShot) {
        this.power = power;
        this.timeOfShot = timeOfShot;
        velocity = Rules.getBulletSpeed(power);
        sourceTailX = sourceX;
        sourceTailY = sourceY;
        // Headings run clockwise from north, so sin gives x and cos gives y per tick; e.g. heading
        // 0 at power 3 gives speed 20 - 3*3 = 11, so xVel 0 and yVel 11.
        xVel = Math.sin(heading) * velocity;
        yVel = Math.cos(heading) * velocity;
        sourceHeadX = sourceX + xVel;
        sourceHeadY = sourceY + yVel;

        body = new Line2D.Double(sourceTailX, sourceTailY, sourceHeadX, sourceHeadY);
        isDead = false;
    }

    // expects rectangle of my position
    double update(Rectangle2D collider, long futTime) {
        if (isDead)
            return 0.0;
        final double distX = xVel * (futTime - timeOfShot);
        final double distY = yVel * (futTime - timeOfShot);
        body.setLine(sourceTailX + distX, sourceTailY + distY,
                sourceHeadX + distX, sourceHeadY + distY);
        // Only the bounding box of the one-tick segment is tested, and danger is returned as
        // stored, which stays 0 until setDanger is called.
        return collider.intersects(body.getBounds()) ? danger : 0.0;
    }

    void checkBulletCollision(List<Bullet> bullets, long futTime) {
        if (isDead)
            return;
        final double distX = xVel * (futTime - timeOfShot);
        final double distY = yVel * (futTime - timeOfShot);
        body.setLine(sourceTailX + distX, sourceTailY + distY,
                sourceHeadX + distX, sourceHeadY + distY);
        Line2D bull;
        for (Bullet b : bullets) {
            // Each real bullet is taken as the segment it covers in its next tick.
            bull = Helpers.projectToLine(b.getX(), b.getY(), b.getHeadingRadians(), b.getVelocity());
            if (bull.intersectsLine(body)) {
                isDead = true;
                break;
            }
        }
    }


    // checks the whole path travelled so far against a box around p
    boolean intersects(Point p, long futTime) {
        if (isDead)
            return false;
        final double distX = xVel * (futTime - timeOfShot);
        final double distY = yVel * (futTime - timeOfShot);
        // The tail stays at the source, so the line spans the whole path from the shot point to
        // the current head.
        body.setLine(sourceTailX, sourceTailY,
                sourceHeadX + distX, sourceHeadY + distY);
        return body.intersects(new Rectangle2D.Double(p.x - 20.0, p.y - 20.0,
                40.0, 40.0));
    }

    void setDanger(double danger) {
        this.danger = danger;
    }

    double getDanger() {
        return danger;
    }

    Line2D getBody(long futTime) {
        final double distX = xVel * (futTime - timeOfShot);
        final double distY = yVel * (futTime - timeOfShot);
        body.setLine(sourceTailX + distX, sourceTailY + distY,
                sourceHeadX + distX, sourceHeadY + distY);
        return body;
    }

    boolean isDead() {
        return isDead;
    }
}
