/*
 * Aims and fires the gun by learning, from past waves, where the enemy ended up within its
 * reachable escape range. integrate takes each scan and counts ticks since the enemy last flipped
 * direction. It turns each wave that breaks on the enemy into an _attackMap entry, mapping a
 * situation key to a normalized offset, and then recomputes the reachable offsets. aim sets bullet
 * power, builds the current key, sums its nearest stored keys into two kernel-density danger
 * curves and turns the gun toward the peak of whichever curve's gun has scored better; fireBullet
 * then records a wave with the new key. The code relies on integrate running before aim, and aim
 * before fireBullet, since each reads fields the previous one writes.
 */
package beltario.mega;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

class Poker {
    /**
     * Weights ticks since the enemy's last direction change in key dimension four: 1 / (1 + 0.35
     * t), so t = 0 gives 1 and t = 2 gives about 0.588.
     */
    static final double TIME_DECAY_CONST = .35;
    /**
     * An odd count leaves one centre bin at factor exactly 0: with 113 bins, HALF_BIN is 56, so
     * bin 56 maps to factor 0 and bins 0 and 112 map to -1 and 1.
     */
    static final int BINS = 113; // must be odd
    /**
     * Upper bound on how many stored keys feed each danger curve; fewer are used while _attackMap
     * holds fewer entries.
     */
    static final int NEIGHBORS = 35;

    static final int HALF_BIN = ( BINS - 1 ) / 2;
    
    static final int MAX_WAVES = 8;

    private final AdvancedRobot _me;
    /**
     * Arrays use identity equality and hashing, so each key array is its own entry even when two
     * keys hold equal numbers, and a key found by lookup must be the very array stored.
     */
    private final HashMap<double[], Double> _attackMap;
    private final List<Wave> _waves;

    /**
     * Filled by findKNNBoth with each neighbor's distance from the active key, parallel to the
     * main neighbor list, and used to weaken distant neighbors in the main curve.
     */
    private final double[] distances;
    private final double[] dangerCurve;
    private final double[] dangerCurveAS;

    // predicted enemy positions, painted for debugging
    private final List<Point2D> _futures;

    private final Point lastEPos;

    private final double[] gunAccuracies;
    
    /**
     * Cumulative over all rounds, since startRound never resets them; each broken wave adds one
     * shot to both guns.
     */
    private final long[] hits;
    private final long[] shots;

    private ScanEvent eData;
    private double bPower;
    private double maxOffset;
    private double minOffset;
    private double maxCrimp;
    private double minCrimp;
    private double fireBearing;
    private long timeSinceDirChange;
    private int runningWaveCount;
    private int lastEDir;
    private int fireELatDir;

    Poker( AdvancedRobot me ) {
        _me = me;
        _waves = new ArrayList<Wave>();
        _futures = new ArrayList<Point2D>();
        _attackMap = new HashMap<double[], Double>();

        distances = new double[ NEIGHBORS ];
        dangerCurve = new double[ BINS ];
        dangerCurveAS = new double[ BINS ];

        gunAccuracies = new double[ 2 ]; // index 0 is the main danger curve gun, 1 is the AS gun

        // index 0 is the main danger curve angle, 1 is the AS angle
        fireAngles = new double[2];

        hits = new long[2];
        shots = new long[2];
        lastEPos = new Point();
    }

    /**
     * Only the in-flight waves and the direction counter are reset, so _attackMap and the gun
     * scores keep learning across rounds.
     */
    void startRound() {
        _waves.clear();
        timeSinceDirChange = 0;
        lastEDir = 1;
    }

    /**
     * Returns the bullet power chosen by the last aim call, because calcBPower runs in aim and not
     * here.
     */
    double integrate( ScanEvent e ) {
        if( eData != null ) 
            lastEPos.setLocation( eData.getX(), eData.getY() );
        
        eData = e;

        // Update timeSinceDirChange and lastEDir
        timeSinceDirChange++;
        // Resetting after the increment makes the counter read 0 on the scan where the flip is
        // seen, then 1, 2, ... on later scans.
        if( eData.eDir() != lastEDir ) {
            timeSinceDirChange = 0;
        }
        lastEDir = eData.eDir();

        cullWaves();
        // Uses the previous bPower, so on the very first scan the bullet speed comes from power 0.
        setMaxPosAndCrimps();

        return bPower;
    }

    /**
     * Checks each wave against the enemy's position rounded to whole pixels by Point and removes
     * broken waves through the iterator, so the list can change during the loop.
     */
    private void cullWaves() {
        Iterator<Wave> waverator = _waves.iterator();
        Point eSpot = new Point();
        eSpot.setLocation( eData.getX(), eData.getY() );
        long currTime = _me.getTime();
        while( waverator.hasNext() ) {
            Wave w = waverator.next();
            if( w.breaks( eSpot, currTime ) ) {
                storeWave( w, eSpot );
                waverator.remove();
            }

        }
    }

    private void storeWave( Wave w, Point eSpot ) {
        double factor = w.getFactor( eSpot );
        // Scales the factor by the offsets saved in the wave at fire time, so the fire-time
        // reachable extremes map to -1 and 1: with minOffset -0.5 and maxOffset 0.8, a factor of
        // -0.25 divides by 0.5 to give -0.5, and 0.4 divides by 0.8 to give 0.5.
        factor /= factor * w.minOffset() > 0 ? -w.minOffset() : w.maxOffset();
        _attackMap.put( w.key(), factor );

        // getHitIndices yields one hit count per gun, in the same 0/1 order as gunAccuracies.
        int[] currHits = w.getHitIndices( eSpot, _me.getTime() );
        hits[ 0 ] += currHits[ 0 ];
        hits[ 1 ] += currHits[ 1 ];

        shots[0] += 1; shots[1] += 1;
        gunAccuracies[0] = (double) hits[0] / shots[0]; gunAccuracies[1] = (double) hits[1] / shots[1];
    }

    /**
     * Called when a real bullet hits, replacing the entry for the matching wave with the factor of
     * the spot where the bullet actually was.
     */
    void chalkOneUp( Bullet b ) {
        Wave chalk = getLiveMatch( b, _me.getTime() );
        if( chalk == null ) {
            System.out.println( "Nonseneseries abound" );
            return;
        }
        double[] key = chalk.key();
        _attackMap.remove( key );
        // Keys built by calcKey end in 0; a hit entry ends in 3, and findKNNBoth is given every
        // key, including this last dimension.
        key[ key.length - 1 ] = 3;

        Point bPoint = new Point();
        bPoint.setLocation( b.getX(), b.getY() );
        double factor = chalk.getFactor( bPoint );
        factor /= factor * chalk.minOffset() > 0 ? -chalk.minOffset() : chalk.maxOffset();
        _attackMap.put( key, factor );
    }

    /**
     * Own energy steps the base power down: 1.5 at 18 or more, then 0.7, 0.3 and 0.1 below 18, 12
     * and 7, and the minimum below 3.
     */
    private void calcBPower() {
        double potPow = 1.5;
        double energy = _me.getEnergy();
        if( energy < 18 ) {
            potPow -= .8;
            if( energy < 12 ) {
                potPow -= .4;
                if( energy < 7 ) {
                    potPow -= .2;
                    if( energy < 3 ) {
                        potPow = Rules.MIN_BULLET_POWER;
                    }
                }
            }
        } // lower power at lower own energy

        // raise power towards max at close range
        if( eData.distance() < 469.0 ) {
            // The fraction is 0 at 90 or closer, giving full power 3. At 300 with base 1.5 it is
            // 210/405 = 0.52, so power becomes 1.5 + 1.5 × 0.48 ≈ 2.22.
            potPow += (Rules.MAX_BULLET_POWER - potPow) * (1.0 - Math.min( 1.0, Math.max( 0, (eData.distance() - 90.0) / 405.0 )) );
        }

        // use just enough power to finish off a weak enemy
        if( eData.getEnergy() <= 1.2 * Rules.getBulletDamage( potPow ) && eData.getEnergy() < 16 ) {

            // With power 2.22 the damage is about 11.3, so an enemy at energy 10 qualifies and
            // gets (10 + 2) / 6 + 0.01 = 2.01; at energy 3, power is 3 / 4 = 0.75.
            potPow = (eData.getEnergy() + 2) / 6 + 0.01;
            if( eData.getEnergy() <= 4.0 )
                potPow = Math.max(Rules.MIN_BULLET_POWER, (eData.getEnergy() / 4));
        }

        bPower = potPow;
    }

    long aim() {
        if( eData == null ) return 0;

        calcBPower();

        // calcKey reads bPower and the offsets, so calcBPower and integrate must already have run
        // this tick.
        lastKey = activeKey;
        activeKey = calcKey();

        // Predicts this robot's position one tick ahead, turning by at most the turn rate allowed
        // at its current speed, so the bearing is measured from where the gun will fire.
        double maxTurnRate = Rules.getTurnRateRadians( _me.getVelocity() );
        double willTurn = Helpers.clamp( _me.getTurnRemainingRadians(), -maxTurnRate, maxTurnRate );
        double myNextHeading = Utils.normalAbsoluteAngle( _me.getHeadingRadians() + willTurn );
        double myNextVelocity = Helpers.getNewVelocityLimited( _me.getVelocity(), _me.getDistanceRemaining(), Rules.MAX_VELOCITY );
        Point nextLoc = Helpers.projectToPoint( _me.getX(), _me.getY(), myNextHeading, myNextVelocity );
        nextLoc.setLocation( Helpers.clamp( nextLoc.x, 18, Boque.WIDTH + 18 ), Helpers.clamp( nextLoc.y, 18, Boque.HEIGHT + 18 ) );
        Point[] enemyLocPair = predictEnemyLoc();
        Point enemyLoc = enemyLocPair[ 0 ];
        Point asLoc = enemyLocPair[ 1 ];
        enemyLoc.setLocation( Helpers.clamp( enemyLoc.x, 18, 18 + Boque.WIDTH ), Helpers.clamp( enemyLoc.y, 18, 18 + Boque.HEIGHT ) );
        asLoc.setLocation( Helpers.clamp( asLoc.x, 18, 18 + Boque.WIDTH ), Helpers.clamp( asLoc.y, 18, 18 + Boque.HEIGHT ) );

        double absBearingToTarget = Math.atan2( enemyLoc.x - nextLoc.x, enemyLoc.y - nextLoc.y );
        double bearingToASTarget = Math.atan2( asLoc.x - nextLoc.x, asLoc.y - nextLoc.y );
        fireAngles = new double[] { absBearingToTarget, bearingToASTarget } ;

        // aim with whichever gun has been more accurate
        double gunOffset;
        Color midSection;
        // Ties, including the 0 to 0 start, go to the main curve's gun.
        if( gunAccuracies[ 0 ] >= gunAccuracies[ 1 ] ) {
            gunOffset = Utils.normalRelativeAngle( absBearingToTarget - _me.getGunHeadingRadians() );
            midSection = Color.MAGENTA.brighter();
        } else {
            gunOffset = Utils.normalRelativeAngle( bearingToASTarget - _me.getGunHeadingRadians() );
            midSection = new Color( 0x94f06c );
        }

        // radar color derived from the round number
        int roundCount = _me.getRoundNum();
        // Radar colour channels are |cos(0.5πr)|, |sin(0.333πr)| and |sin(0.1πr)| scaled to 255
        // for round r; round 0 gives pure red.
        _me.setColors( Color.WHITE, midSection, new Color( (int) Math.round( 255 * Math.abs( Math.cos( .5 * roundCount * Math.PI ) ) ),
                                                        (int) Math.round( 255 * Math.abs( Math.sin( .333 * roundCount * Math.PI ) ) ),
                                                        (int) Math.round( 255 * Math.abs( Math.sin( .1 * roundCount * Math.PI ) ) ) ) );
        _me.setBulletColor( midSection );
        _me.setTurnGunRightRadians( gunOffset );

        // Saves the enemy's lateral direction as aimed, so the wave created in fireBullet mirrors
        // angles the same way.
        fireELatDir = eData.eLatDir();
        // Returns the next tick's time.
        return _me.getTime() + 1;
    }

    private Point[] predictEnemyLoc() {
        Arrays.fill( dangerCurve, 0.0 );
        Arrays.fill( dangerCurveAS, 0.0 );
        Arrays.fill( distances, 0.0 );
        // With an empty map no neighbors are found, both curves stay zero, and both guns fall back
        // to bin 93, factor (93 − 56) / 56 ≈ 0.66.
        int numNeighbors = Math.min( NEIGHBORS, _attackMap.size() );
        // Both neighbor lists are indexed by the main list's length below, so they are expected to
        // be equally long.
        double[][][] neighborsBoth = Helpers.findKNNBoth( numNeighbors, activeKey, _attackMap.keySet().toArray( double[][]::new ), distances );
        double[][] neighbors = neighborsBoth[0];
        double[][] asNeighbors = neighborsBoth[1];

        // Power 3 gives bullet speed 11, so the angle is asin(8/11), about 0.81 rad.
        double mEA = Math.asin( Rules.MAX_VELOCITY / Rules.getBulletSpeed( bPower ) );
        double[] factorAngles = new double[ neighbors.length ];
        double[] asAngles = new double[ asNeighbors.length ];
        for( int i = 0; i < factorAngles.length; i++ ) {
            factorAngles[ i ] = angleFromFactor( _attackMap.get( neighbors[ i ] ), mEA );
            asAngles[ i ] = angleFromFactor( _attackMap.get( asNeighbors[ i ] ), mEA );
        }

        // The kernel width scales with the enemy's angular width.
        double stdDev = .618 * eData.angularWidth();

        double maxAngle = eData.absBearingTo();
        double maxASAngle = eData.absBearingTo();
        double maxDanger = 0.0;
        double maxASDanger = 0.0;
        boolean tied = false;
        int startTieIndex = 93;
        int endTieIndex = 93;
        int maxASBin = 93;
        for( int b = 0; b < BINS; b++ ) {
            double binAngle = angleFromBin( b, mEA );

            // Gaussian kernel
            for( int fa = 0; fa < factorAngles.length; fa++ ) {
                double angleDif = Utils.normalRelativeAngle( binAngle - factorAngles[ fa ] );
                double asAngleDif = Utils.normalRelativeAngle( binAngle - asAngles[ fa ] );
                double x = angleDif / stdDev, x2 = asAngleDif / stdDev;

                // main curve is weighted down by neighbor distance
                dangerCurve[ b ] += ( Math.exp( -.5 * x * x ) / Math.sqrt( stdDev * Math.PI * distances[ fa ] * distances[ fa ] + 1 ) );
                dangerCurveAS[ b ] += ( Math.exp( -.5 * x2 * x2 ) / Math.sqrt( stdDev * Math.PI + 1 ) );
            }

            // Tracks the first plateau of the highest value: a strictly higher bin restarts it, an
            // equal bin directly after extends it, and any other bin ends it, so a later plateau
            // of equal height is ignored.
            if( dangerCurve[ b ] > maxDanger ) {
                maxDanger = dangerCurve[ b ];
                startTieIndex = b;
                endTieIndex = b;
                tied = true;
            } else if( tied && dangerCurve[ b ] == maxDanger ) {
                endTieIndex = b;
            } else {
                tied = false;
            }

            if( dangerCurveAS[ b ] > maxASDanger ) {
                maxASDanger = dangerCurveAS[ b ];
                maxASBin = b;
            }
        }

        // Still tied here only when the top plateau runs to the last bin; that last bin is aimed at.
        if( tied ) {
            startTieIndex = endTieIndex;
        }

        // Aims at the plateau's midpoint, rounding down: a plateau over bins 40 to 45 gives bin
        // 42.
        maxAngle = angleFromBin( (startTieIndex + endTieIndex) / 2, mEA );
        maxASAngle = angleFromBin( maxASBin, mEA );

        Point enemyLoc = Helpers.projectToPoint( _me.getX(), _me.getY(), maxAngle, eData.distance() );
        Point asLoc = Helpers.projectToPoint( _me.getX(), _me.getY(), maxASAngle, eData.distance() );
        enemyLoc.setLocation( Helpers.clamp( enemyLoc.x, 18, 18 + Boque.WIDTH ), Helpers.clamp( enemyLoc.y, 18, 18 + Boque.HEIGHT ) );
        asLoc.setLocation( Helpers.clamp( asLoc.x, 18, 18 + Boque.WIDTH ), Helpers.clamp( asLoc.y, 18, 18 + Boque.HEIGHT ) );

        return new Point[] { enemyLoc, asLoc };
    }

    Bullet fireBullet() {
        // The wave's reference bearing is the direct line to the enemy's scanned position, not the
        // aimed angle.
        double aimedBearing = Math.atan2( eData.getX() - _me.getX(), eData.getY() - _me.getY() );

        double[] finalKey = calcKey();
        _waves.add( new Wave( _me.getX(), _me.getY(), aimedBearing, bPower, _me.getTime(), fireELatDir, finalKey, minCrimp, maxCrimp, minOffset, maxOffset, fireAngles ) );

        return _me.setFireBullet( bPower );
    }

    double[] calcKey() {
        Point eCenter = new Point();
        eCenter.setLocation( eData.getX(), eData.getY() );

        // eDir is an int, so (eDir − 1) / 2 is 0 for 1 and −1 for −1, adding π to the heading when
        // the enemy drives backward; the result is its direction of travel.
        double eGoing = eData.headingRadians() - ( (eData.eDir() - 1) / 2 ) * Math.PI;
        double wallSpace = Helpers.calcWallSpace( eCenter, eGoing );
        eGoing += Math.PI;
        eGoing = Utils.normalAbsoluteAngle( eGoing );
        double revWallSpace = Helpers.calcWallSpace( eCenter, eGoing );

        final double FOCUS = 1;

        // Combined lateral speed in the fourth entry divides by 16, the sum of both robots' top
        // speeds.
        return new double[] { FOCUS * (eData.distance() / Boque.MAX_DIST),                          // Distance between enemy and me  
                                FOCUS * (Math.abs( eData.eAdvVel() ) / Rules.MAX_VELOCITY),        // Enemy forward/backward speed
                                FOCUS * (Math.abs( eData.eLatVel() ) / Rules.MAX_VELOCITY),        // Enemy lateral speed
                                FOCUS * (Math.abs( eData.eLatVel() + Math.abs( Math.sin( eData.bearingRadians() ) ) * _me.getVelocity() * eData.eSide() ) / 16),
                                FOCUS * (1 / ( 1 + TIME_DECAY_CONST * timeSinceDirChange )),        // Time since enemy changed direction inversed and decayed by const
                                FOCUS * Math.min( 1, wallSpace ),                                   // Wall space in the enemy's direction of travel
                                FOCUS * Math.min( 1, revWallSpace ),                                // Same as above except in reverse going direction
                                FOCUS * ( (eData.accel() + 1) / 2 ),                                // Acceleration mapped from -1..1 to 0..1
                                FOCUS * ( bPower / Rules.MAX_BULLET_POWER ),                        // Bullet power
                                FOCUS * Math.abs( minOffset ),                                      // Minimum reachable offset
                                FOCUS * Math.abs( maxOffset ),                                      // Maximum reachable offset
                                0 };
    }

    void setMaxPosAndCrimps() {
        Point eCenter = new Point();
        eCenter.setLocation( eData.getX(), eData.getY() );
        // The four returned points are read as two reachable extremes, then two crimp points; the
        // helper is also handed _futures, which paint draws.
        Point2D[] nexts = Helpers.getMaxPosAndCrimps( _me, eData, eCenter, bPower, _futures );
        double absBearingTo = eData.absBearingTo();
        double o1 = calcFactor( nexts[ 0 ], absBearingTo );
        double o2 = calcFactor( nexts[ 1 ], absBearingTo );
        double c1 = calcFactor( nexts[ 2 ], absBearingTo );
        double c2 = calcFactor( nexts[ 3 ], absBearingTo );

        maxOffset = Math.max( o1, o2 );
        minOffset = Math.min( o1, o2 );

        maxCrimp = Math.max( c1, c2 );

        // a crimp equal to its offset is dropped
        maxCrimp = Math.abs( maxOffset - maxCrimp ) < .01 ? 0 : maxCrimp;
        minCrimp = Math.min( c1, c2 );
        minCrimp = Math.abs( minOffset - minCrimp ) < .01 ? 0 : minCrimp;
    }

    /**
     * Converts a position to a signed fraction of the maximum escape angle, mirrored by the
     * enemy's lateral direction: with mEA 0.81 and a relative angle of 0.405, it gives 0.5, and
     * results are clamped to -1..1.
     */
    double calcFactor( Point2D pos, double absBearingG ) {
        double mEA = Math.asin( Rules.MAX_VELOCITY / Rules.getBulletSpeed( bPower ) );
        double absAngleTo = Math.atan2( pos.getX() - _me.getX(), pos.getY() - _me.getY() );
        return Helpers.clamp( Utils.normalRelativeAngle( absAngleTo - absBearingG ) / mEA * eData.eLatDir(), -1, 1 );
    }

    private double[] lastKey;
    private double[] activeKey;

    private double[] fireAngles;

    private double angleFromBin( int bin, double mEA ) {
        // maps a bin to a factor in -1..1, then to an absolute angle
        double factor = ( bin - HALF_BIN ) / (double) HALF_BIN;
        double thetaOffset = factor * eData.eLatDir() * mEA;
        return Utils.normalAbsoluteAngle( eData.absBearingTo() + thetaOffset );
    }

    private double angleFromFactor( double factor, double mEA ) {
        // Inverts the scaling in storeWave using the current offsets: a stored -0.5 with minOffset
        // -0.5 becomes -0.25 before it turns into an angle.
        factor *= factor * minOffset > 0 ? -minOffset : maxOffset;
        return Utils.normalAbsoluteAngle( factor * eData.eLatDir() * mEA + eData.absBearingTo() );
    }

    /**
     * Returns the first wave in firing order that matches, or null.
     */
    private Wave getLiveMatch( Bullet b, long impactTime ) {
        for( Wave w : _waves ) {
            if( w.matches( b, impactTime ) ) {
                return w;
            }
        }
        return null;
    }

    void paint( Graphics2D g2 ) {
        for( Wave w : _waves ) {
            w.paintFireAngles( g2, _me.getTime() );
        }

        g2.setColor( Color.RED.darker().darker() );
        for( Point2D fut : _futures ) {
            // Each predicted position is drawn as a 5 by 3 pixel marker around its point.
            g2.fill( new Rectangle2D.Double( fut.getX() - 2, fut.getY() - 1, 5, 3 ) );
        }
    }
}
