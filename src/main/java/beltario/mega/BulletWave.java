/*
 * A Wave from a firing point that spreads a fan of Phanto objects across the bullet's maximum
 * escape angle and lets each one check live bullets for collisions. matches decides whether a real
 * Bullet belongs to this wave by its speed and the distance covered since the shot. paintPhantoms
 * colours each phantom by its danger relative to the most dangerous one.
 */
package beltario.mega;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

class BulletWave extends Wave {

    private Phanto [] phantoms;

    BulletWave(int phantoCount, double sourceX, double sourceY, double baseAngle, double bPower, long timeOfShot, int orbitDir, double [] key) {

        super( sourceX, sourceY, baseAngle, bPower, timeOfShot, orbitDir, key, 0, 0, 0, 0, new double [] {0} );

        // Power 3 gives bullet speed 11 and about 0.81 radians.
        double maxEscapeAngle= Math.asin( Rules.MAX_VELOCITY / Rules.getBulletSpeed(bPower));   // maximum escape angle for this bullet speed
        // The fan starts at the edge opposite the orbit direction and steps toward it.
        double phantAngle= Utils.normalAbsoluteAngle(baseAngle - maxEscapeAngle * orbitDir)  ;
        // The last phantom sits one step short of the far edge. With 0.81 radians and 10 phantoms
        // the step is 0.162, so phantoms run from base − 0.81 to base + 0.648.
        double angleInc= 2 * maxEscapeAngle / phantoCount;

        phantoms= new Phanto [phantoCount];

        for (int i = 0; i< phantoCount; i++) {
            phantoms [i] = new Phanto(sourceX, sourceY, phantAngle, bPower, timeOfShot+1);
            phantAngle+=angleInc * orbitDir;
            phantAngle= Utils.normalAbsoluteAngle(phantAngle);

        }

    }

    Phanto [] exposeIt() {
        return phantoms;
    }

    void runThroughBullets(List<Bullet> bullets, long currTime) {
        
        for (Phanto p: phantoms) {
            p.checkBulletCollision(bullets, currTime);
        }

    }

    @Override
    boolean matches (Bullet b, long futTime) {

         // we do grace period of one tick

        double distTo = Math.sqrt( (b.getX() - super.sourceX()) * (b.getX() - super.sourceX()) +
                              (b.getY() - super.sourceY()) * (b.getY() - super.sourceY()) ) ;
        // At speed 11, twenty ticks after the shot the wave front is 220 away. A bullet 214 from
        // the source passes the distance test.
        double distTravelled = (futTime - super.timeOfShot()) * super.velocity();
           
        return Math.abs(b.getVelocity() - super.velocity() ) < 0.3   &&  //is in conformity with the velocity at the end
               (Math.abs(distTravelled - distTo) < super.velocity()  ) ;    // and the already travelled distance aka +- one tick travelled distance

    }

    void paintPhantoms(Graphics2D g2, long futTime) {

        // If every danger is zero, each ratio is 0/0. Math.round turns that NaN into 0, so live
        // phantoms paint black.
        double maxDanger = 0;

        for(int i = 0; i < phantoms.length; i++) {
            maxDanger= Math.max(maxDanger, phantoms [i].getDanger());
        }

        for (Phanto p: phantoms) {

            if(p.isDead()) {
                g2.setColor(Color.GRAY);
            } else {
                // Blue saturates at a sixth of the maximum danger, green at a third and red only
                // at the maximum. Half the maximum gives (128, 255, 255), which the checks below
                // turn into (128, 255, 0), and the maximum becomes pure red.
                int green = (int) Math.min(255, Math.round(255 * 3 * p.getDanger() / maxDanger));
                int blue = (int) Math.min(255, Math.round(255 * 6 * p.getDanger() / maxDanger));
                int red = (int) Math.min(255, Math.round(255 * p.getDanger() / maxDanger));

                if (blue > 245 && green > 245 ) {
                     blue = 0;
                }

                if (green > 245 && red > 245 ) {
                     green = 0;
                }
                g2.setColor(new Color(red, green, blue)  );
            }
            g2.draw(p.getBody(futTime));
        }
    }
}
