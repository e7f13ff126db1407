/*
 * Rekop turns scans of one enemy into a movement plan for the AdvancedRobot it drives. Each tick,
 * integrate shifts a three-deep history of scans and RobotStatus snapshots, opens a BulletWave
 * whenever the enemy's energy drop looks like a shot, and cullWaves picks the wave to dodge.
 * saveHit records where a wave's bullet hit, as a factor stored under the wave's 10-value feature
 * key. planRoute simulates a forward run and a reverse run up to that wave's arrival, scores both
 * end points with a nearest-neighbour kernel estimate over the records, and stores the safer one
 * for driveToDest; startRound clears per-round state but keeps the records.
 */
package beltario.mega;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.RobotStatus;
import robocode.Rules;
import robocode.util.Utils;

class Rekop {

    static final double TIME_DECAY_CONST = 0.2618; // 15 degrees
    /**
     * Wave angles are split into 191 bins; with HALF_BIN = 95, bin 95 is the wave's base angle and
     * bins 0 and 190 are the two extremes (see angleFromBin).
     */
    static final int BINS = 191;
    /**
     * At most this many records feed one danger estimate; distances and the neighbour angle array
     * are sized by it, so findKNN must return no more than 9 keys.
     */
    static final int NEIGHBORS = 9;
    static final int HALF_BIN = BINS / 2;

    /**
     * Double arrays hash and compare by identity, so each saveHit adds a separate entry even for
     * equal features, and lookups in devineDanger succeed only with the exact key instances held
     * here.
     */
    private final HashMap<double[], Double> _attackMap;
    /**
     * Bullets passed in through integrate, handed to every wave each tick and dropped in cullWaves
     * once inactive.
     */
    private final List<Bullet> _shaders;
    private final List<BulletWave> _waves;

    private final AdvancedRobot self;

    private final Point destination, bowP, sternP;
    private final double[] distances;

    /**
     * Scan history: eData is the latest scan, delayedEData the one before and ancientEData the one
     * before that; the RobotStatus fields shift in step with them.
     */
    private ScanEvent eData, delayedEData, ancientEData;
    private RobotStatus statsPast, delayedStats, ancientStats;
    private BulletWave surfWave;
    private double[] shotKey;
    private double laggingVel, laggingBearing, headingChangeRate;
    /**
     * timeOfImpact is the absolute tick at which the chosen wave reaches the robot;
     * timeSinceDirChange counts ticks since the last detected reversal, and lastTSDC holds its
     * value from the previous call.
     */
    private long timeOfImpact, timeSinceDirChange, lastTSDC;

    /**
     * Direction fields hold -1 or 1 (the accel fields can also be 0) and keep their last value
     * when the deciding quantity is exactly zero.
     */
    private int dir = -1, latDir = 1, accel, delayedAccel,
            delayedLatDir, desiredDir, delayedDir = -1, ancientLatDir = delayedLatDir;

    Rekop(AdvancedRobot self) {
        this.self = self;
        destination = new Point();
        bowP = new Point();
        sternP = new Point();
        // destination starts at the robot's current spot and changes only in findSafest or
        // driveToDest.
        destination.setLocation(self.getX(), self
                .getY());
        _shaders = new ArrayList<>();
        _waves = new ArrayList<>();
        _attackMap = new HashMap<>();
        distances = new double[NEIGHBORS];
    }

    /**
     * Resets waves, bullets and scan history for a new round; _attackMap is kept, so hit records
     * carry over, and desiredDir restarts from the last sign of travel.
     */
    void startRound() {
        _shaders.clear();
        _waves.clear();
        surfWave = null;
        eData = null;
        delayedEData = null;
        ancientEData = null;
        desiredDir = dir;
        timeOfImpact = 0L;

        timeSinceDirChange = 0L;
        lastTSDC = 0L;
    }

    /**
     * Call once per tick with the newest scan and status; bulletFired may be null. Returns true
     * when a wave was chosen to surf, which is what planRoute needs.
     */
    boolean integrate(ScanEvent e, RobotStatus statsPast, Bullet bulletFired) {
        if (bulletFired != null) {
            _shaders.add(bulletFired);
        }

        final long currTime = self.getTime();
        for (BulletWave w : _waves) {
            // Each wave checks the tracked bullets against its state one tick ahead.
            w.runThroughBullets(_shaders, currTime + 1L);
        }

        // Each call pushes the snapshots back one slot; the parameter statsPast shadows the field,
        // and after this step both refer to the same object.
        ancientStats = delayedStats;
        delayedStats = this.statsPast;
        this.statsPast = statsPast;

        ancientEData = delayedEData;
        delayedEData = eData;
        dir = self.getVelocity() == 0.0 ? dir : (self.getVelocity() > 0 ? 1 : -1);

        lastTSDC = timeSinceDirChange;
        timeSinceDirChange++;

        eData = e;

        // Needs three calls' worth of history: ancientStats is the status passed two calls
        // earlier, and delayedEData is non-null only from the second scan on.
        if (delayedEData != null && ancientStats != null) {
            latDir = eData.bearingRadians() == 0.0 ? latDir :
                    eData.bearingRadians() * dir > 0.0 ? 1 : -1;

            laggingVel = delayedStats.getVelocity();
            // accelMag compares speeds, not velocities, so accel is 1 when speeding up and -1 when
            // slowing in either direction; e.g. velocity -6 after -4 gives 2 and accel 1.
            double accelMag = Math.abs(statsPast.getVelocity()) - Math.abs(laggingVel);

            delayedAccel = accel;
            accel = accelMag == 0.0 ? 0 : (accelMag > 0.0) ? 1 : -1;

            ancientLatDir = delayedLatDir;
            delayedDir = laggingVel == 0.0 ? delayedDir : (laggingVel > 0 ? 1 : -1);
            laggingBearing = delayedEData.bearingRadians();
            delayedLatDir = laggingBearing == 0.0 ? delayedLatDir :
                    (laggingBearing * delayedStats.getVelocity() > 0.0 ? 1 : -1);

            // A reversal is detected when the sign of travel one snapshot back differs from the
            // current one; the counter was incremented above, so it reads 0 on this tick.
            if (delayedDir != dir) {
                timeSinceDirChange = 0L;
            }

            // Heading change per tick, normalised so that going from 359 degrees to 1 degree
            // counts as a 2-degree turn, not 358.
            headingChangeRate = Utils.normalRelativeAngle(this.statsPast.getHeadingRadians()
                    - delayedStats.getHeadingRadians()) /
                    (this.statsPast.getTime() - delayedStats.getTime());

            // an enemy energy drop that looks like a shot spawns a new wave
            if (delayedStats != null && eData.hasShot()) {
                // The drop shows up on the current scan, so the wave starts at the enemy's
                // previously scanned position and is aimed, clockwise from north, at the latest
                // recorded position.
                final double bearingFrom = Math.atan2(statsPast.getX() - delayedEData.getX(),
                        statsPast.getY() - delayedEData.getY());
                long shotTime = statsPast.getTime();
                _waves.add(new BulletWave(BINS, delayedEData.getX(), delayedEData.getY(),
                        bearingFrom, eData.shotPower(), shotTime, ancientLatDir, calcKey()));
            }
        }

        // cullWaves runs even when the history is too short, so the return value always reflects
        // the current wave list.
        cullWaves();// sets surfWave
        return surfWave != null;
    }

    /**
     * Picks the wave arriving soonest, at least 2 ticks away, unless a wave at most 2 ticks later
     * hits more than 1.5 times harder. E.g. power 1 at 10 ticks (damage 4) followed by power 2 at
     * 12 ticks (damage 10 > 6): the second wins and minTTI stays 10. Waves are compared in list
     * order.
     */
    private void cullWaves() {
        surfWave = null;
        double maxDamage = 0.0;
        long minTTI = Long.MAX_VALUE;

        Iterator<BulletWave> waverator = _waves.iterator();
        long currTime = self.getTime();
        Point me = new Point();
        me.setLocation(self.getX(), self.getY());
        while (waverator.hasNext()) {
            BulletWave w = waverator.next();

            if (w.contains(me, currTime)) {
                waverator.remove();
            }
            long ttI = w.timeTillImpact(me, currTime);

            // ttI is a long, so > 1.7 admits only waves 2 or more ticks from impact.
            if (ttI < minTTI && ttI > 1.7) {
                minTTI = ttI;
                maxDamage = Rules.getBulletDamage(w.power());
                surfWave = w;
                timeOfImpact = currTime + ttI;
            }
            else if (ttI <= minTTI + 2L && ttI > 1.7 && Rules.getBulletDamage(w.power()) > 1.5 * maxDamage) {
                maxDamage = Rules.getBulletDamage(w.power());
                surfWave = w;
                timeOfImpact = currTime + ttI;
                minTTI = Math.min(ttI, minTTI);
            }
        }

        // Inactive bullets are dropped so waves stop checking them.
        Iterator<Bullet> bator = _shaders.iterator();
        while (bator.hasNext()) {
            if (!bator.next().isActive()) {
                bator.remove();
            }
        }
    }

    /**
     * Builds the 10-value feature vector, each entry scaled to about 0..1, that keys a new wave
     * and later its hit record in _attackMap.
     */
    private double[] calcKey() {
        int pastDir = statsPast.getVelocity() == 0.0 ? dir :
                statsPast.getVelocity() > 0.0 ? 1 : -1;

        // quardrant relative to the enemy's travel dir
        Point eCenter = new Point();
        eCenter.setLocation(statsPast.getX(), statsPast.getY());
        // Integer division makes (pastDir - 1) / 2 equal 0 when moving forward and -1 when
        // reversing, so eGoing is the heading or the heading plus PI, the actual direction of
        // travel.
        double eGoing = statsPast.getHeadingRadians() - ((pastDir - 1) / 2) * Math.PI;
        double wallSpace = Helpers.calcWallSpace(eCenter, eGoing);

        eGoing += Math.PI;
        eGoing = Utils.normalAbsoluteAngle(eGoing);
        double revWallSpace = Helpers.calcWallSpace(eCenter, eGoing);

        // [6] maps a signed turn rate onto 0..1, e.g. half the max rate with eSide 1 gives 0.75;
        // [7] is 1 right after a reversal, e.g. lastTSDC 4 gives 1 / (1 + 1.047), about 0.49; [8]
        // maps accel -1, 0, 1 to 0, 0.5, 1.
        return new double[]{
                // [0] enemy-me distance / max dist
                delayedEData.distance() / Boque.MAX_DIST,

                // [1] |cos| of the bearing
                Math.abs(Math.cos(delayedEData.bearingRadians())),

                // [2] speed [0, 8] / 8
                Math.abs(statsPast.getVelocity()) / Rules.MAX_VELOCITY,

                // [3] lateral velocity [0, 8] / 8
                Math.abs(Math.abs(Math.sin(delayedEData.bearingRadians())) * statsPast.getVelocity())
                        / Rules.MAX_VELOCITY,

                // [4] wall distance in quadrant played relative to enemy travel
                // dir over width of quadrant played (fwd)
                Math.min(1.0, wallSpace),

                // [5] wall distance in quadrant played relative to enemy travel
                // dir over width of quadrant played (back)
                Math.min(1.0, revWallSpace),

                // [6] changeRate [0, MAX_TURN_RATE_RADIANS] / MAX_TURN_RATE_RADIANS
                Helpers.clamp((headingChangeRate * delayedEData.eSide()
                                / Rules.MAX_TURN_RATE_RADIANS + 1.0) / 2.0, 0.0, 1.0),

                // [7] how recently moving dir changed
                // time decay
                1.0 / (1.0 + TIME_DECAY_CONST * lastTSDC),

                // [8] (delayedAccel + 1.0) / 2.0
                (delayedAccel + 1.0) / 2.0,

                // [9] eData.shotPower() / 3.0
                eData.shotPower() / Rules.MAX_BULLET_POWER
        };
    }

    /**
     * Finds the first live wave matching the bullet and impact tick, stores the factor of the
     * latest recorded position under that wave's key, and drops the wave so it is no longer
     * surfed. With no match, nothing is learned.
     */
    void saveHit(Bullet b, long tOI) {
        BulletWave w = getLiveMatch(b, tOI);
        if (w == null) {
            System.out.println("Dropped Incoming Bullet");
            return;
        }

        Point ofImpact = new Point();
        ofImpact.setLocation(statsPast.getX(), statsPast.getY());
        _attackMap.put(w.key(), w.getFactor(ofImpact));

        _waves.remove(w);
    }

    /**
     * Does nothing without a chosen wave; otherwise both simulations start from the same current
     * state and run until the wave reaches them or 100 steps pass.
     */
    void planRoute() {
        if (surfWave == null) {
            return;
        }
        ClownMobile forwardRacer = new ClownMobile(desiredDir);
        Point bowPoint = forwardRacer.exhaust(surfWave);
        ClownMobile backwardRacer = new ClownMobile(-1 * desiredDir);
        Point sternPoint = backwardRacer.exhaust(surfWave);

        // The end points are copied because exhaust returns each simulation's own mutable Point;
        // bowP and sternP are only read by paint.
        bowP.setLocation(bowPoint);
        sternP.setLocation(sternPoint);
        findSafest(bowPoint, sternPoint);
    }

    /**
     * Adds kernel density from the nearest records to each live bin of the wave. With an empty map
     * numNeighbors is 0, and if no neighbours come back no danger is added.
     */
    private void devineDanger(BulletWave wave) {
        final int numNeighbors = Math.min(NEIGHBORS, _attackMap.size());

        // distances is reused between calls and is filled by findKNN in step with the returned
        // neighbours.
        Arrays.fill(distances, 0.0);
        double[] neighborAngles = new double[NEIGHBORS];

        // find knn (keys): distances, neighborAngles
        double[][] neighbors = Helpers.findKNN(numNeighbors, wave.key(),
                _attackMap.keySet().toArray(double[][]::new), distances);

        int count = 0;
        for (int i = 0; i < neighbors.length; i++) {
            // point[dim] -> HashMap -> angle (factor)
            neighborAngles[i] = angleFromFactor(wave, _attackMap.get(neighbors[i]));
            count++;
        }
        final double stdDev = eData.angularWidth();
        Phanto[] phantoms = wave.exposeIt();

        for (int b = 0; b < BINS; b++) {
            double angleFromBin = angleFromBin(wave, b);
            for (int n = 0; n < count; n++) {

                if (!phantoms[b].isDead()) {
                    // x is the angular gap in units of the latest scan's angular width; a
                    // neighbour exactly on the bin at key distance 0 adds 1, and one a full width
                    // away adds exp(-0.5), about 0.61.
                    double x = Utils.normalRelativeAngle(neighborAngles[n] - angleFromBin) / stdDev;
                    // using a gaussian kernel as the density function

                    phantoms[b].setDanger(phantoms[b].getDanger() + Math.exp(-0.5 * x * x)
                            / Math.sqrt(stdDev * distances[n] * distances[n] * Math.PI + 1.0));
                    // # divide by the std dev and the distance, so further away neighbors get a
                    // lower value and narrower angularwidths give higher values
                }
            }
        }
    }

    /**
     * Each candidate's danger is the summed danger of the bins whose phantoms intersect it at
     * timeOfImpact + 10; the bow point wins ties, including the all-zero case.
     */
    private void findSafest(Point bowPoint, Point sternPoint) {
        devineDanger(surfWave);
        Phanto[] phantoms = surfWave.exposeIt();
        // sum the danger of the phantoms reaching each point
        double dangerBow = 0.0, dangerStern = 0.0;

        for (int b = 0; b < BINS; b++) {
            if (phantoms[b].intersects(bowPoint, timeOfImpact + 10L)) {
                dangerBow += phantoms[b].getDanger();
            }

            if (phantoms[b].intersects(sternPoint, timeOfImpact + 10L)) {
                dangerStern += phantoms[b].getDanger();
            }
        }

        if (dangerBow <= dangerStern) {
            destination.setLocation(bowPoint);
        }
        else {
            destination.setLocation(sternPoint);
        }
    }

    /**
     * Before any scan, only a random destination is set and the robot gets no orders. Without a
     * wave it orbits the enemy; with one it drives to destination.
     */
    void driveToDest() {

        if (eData == null) {
            destination.setLocation((int) (Math.random() * Boque.WIDTH + 18),
                    (int) (Math.random() * Boque.HEIGHT + 18));
            return;
        }

        Point center = new Point();
        center.setLocation(self.getX(), self.getY());
        if (surfWave == null) {
            Point contPoint = Helpers.projectToPoint(self.getX(), self.getY(),
                    self.getHeadingRadians(), desiredDir * 75.0);
            Point revPoint = Helpers.projectToPoint(self.getX(), self.getY(),
                    self.getHeadingRadians(), -1.0 * desiredDir * 75.0);
            Point eCent = new Point();
            eCent.setLocation(eData.getX(), eData.getY());
            // Direction flips when continuing would end more than 25 units closer to the enemy
            // than reversing.
            if (contPoint.distance(eCent) < -25.0 + revPoint.distance(eCent))
                desiredDir *= -1;
            // Orbit heading: perpendicular to the bearing to the enemy, turned a further 3.618
            // times MAX_TURN_RATE_RADIANS, on the side given by eSide.
            double desHead = Utils.normalAbsoluteAngle(Math.atan2(eData.getX() - self.getX(),
                    eData.getY() - self.getY()) - eData.eSide()
                    * (Helpers.HALF_PI + 3.618 * Rules.MAX_TURN_RATE_RADIANS));
            // When desiredDir is -1, (desiredDir - 1) / 2 is -1, and adding PI plus twice the
            // earlier offset mirrors the heading to the other side of the bearing line; when it is
            // 1, the term is 0.
            desHead =
                    Utils.normalRelativeAngle(desHead - eData.eSide() * ((desiredDir - 1) / 2) *
                            (Math.PI + 7.236 * Rules.MAX_TURN_RATE_RADIANS));
            desHead = Utils.normalAbsoluteAngle(Helpers.wallSmooth(center, desHead, dir, eData.eSide()));

            double turnAmount = Utils.normalRelativeAngle(desHead - self.getHeadingRadians());
            int goDir = 1;
            // A turn over 90 degrees is swapped for the smaller opposite turn while driving
            // backwards; the ahead distance shrinks with |cos|, e.g. a 60-degree turn asks for 50
            // units.
            if (Math.abs(turnAmount) > Helpers.HALF_PI) {
                turnAmount = Utils.normalRelativeAngle(turnAmount - Math.PI);
                goDir = -1;
            }
            self.setTurnRightRadians(turnAmount);
            self.setAhead(goDir * Math.abs(Math.cos(turnAmount)) * 100);

        }
        else {
            double absBearingToDest = Math.atan2(destination.x - self.getX(),
                    destination.y - self.getY());
            double bearingToDest = Utils.normalRelativeAngle(absBearingToDest
                    - self.getHeadingRadians());
            int goDir = 1;
            if (Math.abs(bearingToDest) > Helpers.HALF_PI) {
                // PI - bearing, negated by goDir below, turns the rear toward the destination;
                // e.g. a bearing of 150 degrees becomes a -30-degree turn.
                bearingToDest = Utils.normalRelativeAngle(Math.PI - bearingToDest);
                goDir = -1;
            }
            // Wall space is measured along the actual travel direction (heading plus PI when
            // reversing); with at least 0.15 of it, the requested distance is doubled.
            double wallSpaceMult = Helpers.calcWallSpace(center,
                    Utils.normalAbsoluteAngle(self.getHeadingRadians() - ((goDir - 1) / 2)
                            * Math.PI)) < 0.15 ? 1.0 : 2.0;
            self.setTurnRightRadians(goDir * bearingToDest);
            self.setAhead(goDir * wallSpaceMult * Helpers.distanceFromPoint(self.getX(), self
                    .getY(), destination));
        }
    }

    /**
     * Returns the first wave in list order that matches, or null.
     */
    private BulletWave getLiveMatch(Bullet b, long impactTime) {
        for (BulletWave w : _waves) {
            if (w.matches(b, impactTime)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Maps bin b to baseAngle + ((b - 95) / 95) * orbitDir * mEA; e.g. bin 143 sits about 0.505 of
     * mEA from the base angle, in orbitDir's direction.
     */
    private double angleFromBin(BulletWave surfWave, int bin) {
        double thetaOffset = ((bin - HALF_BIN) / (double) (HALF_BIN)) * surfWave.orbitDir()
                * surfWave.mEA();
        return Utils.normalAbsoluteAngle(surfWave.baseAngle() + thetaOffset);
    }

    /**
     * Same mapping with the stored factor in place of (b - 95) / 95, so a factor of 1 gives the
     * angle of bin 190.
     */
    private double angleFromFactor(BulletWave surfWave, double factor) {
        return Utils.normalAbsoluteAngle(factor * surfWave.orbitDir() * surfWave.mEA()
                + surfWave
                .baseAngle());
    }

    /**
     * Draws each wave, marking the surfed one by its hash, then a line behind each tracked bullet,
     * and the destination, stern and bow points as 36-pixel squares in green, orange and blue.
     */
    void paint(Graphics2D g2) {

        long currTime = self.getTime();
        int hash = surfWave == null ? 0 : surfWave.hashCode();
        for (BulletWave w : _waves) {

            w.paintSkelly(g2, currTime, hash);

            w.paintBaseAngle(g2, currTime);
            w.paintPhantoms(g2, currTime - 1);
        }
        g2.setColor(Color.GREEN);
        for (Bullet b : _shaders) {
            g2.draw(Helpers.projectToLine(b.getX(), b.getY(), b.getHeadingRadians(),
                    -b.getVelocity()));
        }
        g2.draw(new Rectangle2D.Double(destination.x - 18, destination.y - 18, 36, 36));

        g2.setColor(Color.ORANGE);
        g2.draw(new Rectangle2D.Double(sternP.x - 18, sternP.y - 18, 36, 36));
        g2.setColor(Color.BLUE.brighter());
        g2.draw(new Rectangle2D.Double(bowP.x - 18, bowP.y - 18, 36, 36));
    }

    /**
     * Simulates this robot tick by tick from its current position, heading and velocity, orbiting
     * the wave source in slamDir's direction, to find where it stands when the wave arrives. eData
     * must be non-null.
     */
    class ClownMobile {

        private final long currTime;
        private Point center;
        private double heading;
        private double velocity;

        private double desHead;
        private int futures, slamDir, goDir, eSide;

        ClownMobile(int slamDir) {
            eSide = eData.eSide();
            center = new Point();
            center.setLocation(self.getX(), self.getY());
            heading = self.getHeadingRadians();
            velocity = self.getVelocity();
            futures = 0;
            currTime = self.getTime();
            this.slamDir = slamDir;
            goDir = this.slamDir;
        }

        /**
         * Steps until the wave intersects the simulated centre or 100 steps pass, then returns the
         * simulation's own centre Point.
         */
        Point exhaust(Wave surfWave) {
            int counter = 0;
            while (counter++ < 100 && !stepAndCheck(surfWave)) {
            }

            return center;
        }

        private boolean stepAndCheck(Wave surfWave) {
            // Same orbit heading as driveToDest but measured from the wave source with a
            // 4.3618-turn offset; when slamDir is -1, the 8.7236 term mirrors it to the other
            // side.
            double desHead = Utils.normalAbsoluteAngle(Math.atan2(surfWave.sourceX() - center.x,
                    surfWave.sourceY() - center.y) - eSide * (Helpers.HALF_PI + 4.3618
                    * Rules.MAX_TURN_RATE_RADIANS));
            desHead -= eSide * ((slamDir - 1) / 2) * (Math.PI + 8.7236 *
                    Rules.MAX_TURN_RATE_RADIANS);
            // Wall smoothing uses goDir from the previous step, which starts as slamDir.
            desHead = Helpers.wallSmooth(center, desHead, goDir, eSide);

            double turnAmount = Utils.normalRelativeAngle(desHead - heading);
            goDir = 1;
            if (Math.abs(turnAmount) > Helpers.HALF_PI) {
                turnAmount = Utils.normalRelativeAngle(turnAmount - Math.PI);
                goDir = -1;
            }

            // Robocode allows 10 - 0.75 * |v| degrees of turn per tick, e.g. 4 degrees at speed 8.
            double maxTurn = Rules.getTurnRateRadians(Math.abs(velocity));
            turnAmount = Helpers.clamp(turnAmount, -maxTurn, maxTurn);

            heading = Utils.normalAbsoluteAngle(heading + turnAmount);
            // The conditional binds before +=, so velocity gains 1 toward goDir when stopped or
            // already moving that way and 2 when braking; e.g. -3 with goDir 1 becomes -1.
            velocity += goDir * velocity >= 0.0 ? 1.0 * goDir : 2.0 * goDir;
            velocity = Helpers.clamp(velocity, -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);
            center.setLocation(Helpers.projectToPoint(center.x, center.y, heading,
                    Math.cos(turnAmount) * velocity));

            // and clamp it to walls
            center.setLocation(Helpers.clamp(center.x, 20.0, Boque.WIDTH + 40.0),
                    Helpers.clamp(center.y, 20.0, Boque.HEIGHT + 40.0));
            futures++;

            // futures counts simulated ticks, so each check tests the wave at the matching future
            // tick.
            return surfWave.intersects(center, currTime + futures);
        }
    }
}
