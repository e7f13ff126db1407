package beltario.mega;

import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Static helpers for movement prediction, wall smoothing and nearest-neighbour lookup; headings
 * use sin for x and cos for y, so 0 points along +y and PI/2 along +x.
 */
class Helpers {
    final static double HALF_PI = Math.PI / 2;
    final static double THREE_OVER_TWO_PI = 3 * (Math.PI / 2);
    final static double TWO_PI = Math.PI * 2;

    // projects a point at the given distance and absolute angle from (x, y)
    static Point projectToPoint(double x, double y, double angle, double distance) {
        Point p = new Point();
        // java.awt.Point keeps integer coordinates, so setLocation rounds the projected point; for
        // example angle PI/2 and distance 10.4 from (0, 0) gives (10, 0).
        p.setLocation(x + distance * Math.sin(angle), y + distance * Math.cos(angle));
        return p;
    }

    /**
     * Unlike projectToPoint, the end point stays in double precision.
     */
    static Line2D projectToLine(double x, double y, double angle, double distance) {
        return new Line2D.Double(x, y,
                x + distance * Math.sin(angle), y + distance * Math.cos(angle));
    }

    // calculates distance from point to position
    static double distanceFromPoint(double x, double y, Point p) {
        Point q = new Point();
        q.setLocation(x, y);
        return q.distance(p);
    }

    static double clamp(double value, double low, double high) {
        // The assert only runs with assertions enabled; otherwise low >= high still returns a
        // value without complaint.
        assert (low < high);
        return Math.max(low, Math.min(value, high));
    }

    static double getNewVelocity(double velocity, double distance) {
        return getNewVelocityLimited(velocity, distance, Rules.MAX_VELOCITY);
    }

    static double getNewVelocityLimited(double velocity, double distance, double maxVel) {
        if (distance < 0) {
            // If the distance is negative, we want to decelerate to stop otherwise we
            // will end up going really fast at the wrong way.
            return -getNewVelocityLimited(-velocity, -distance, maxVel);
        }
        // the fastest velocity from which we can still brake within the distance,
        // capped at maxVel
        double highestVelocity = getMaxVelocity(distance);
        highestVelocity = Math.min(highestVelocity, maxVel);
        // Example: distance 5 caps the speed at 3.5, so from velocity 2 the result is 3, and from
        // velocity 6 it is 4.
        return getClosestReachableVelocityToVelocity(velocity, highestVelocity);
    }

    /**
     * Distance to the nearest wall along the given heading from the given position,
     * scaled by Boque.MAX_DIST.
     *
     * @param eCenter position to measure from
     * @param eGoing heading to measure along
     * @return scaled distance to the nearest wall along the heading
     */
    static double calcWallSpace(Point eCenter, double eGoing) {
        // Lateral distance along a heading below PI (any eastward component) is measured to the
        // wall line at WIDTH + 17.99, otherwise to x = 0, divided by the sine of the heading to
        // get path length.
        eGoing = Utils.normalAbsoluteAngle(eGoing);
        final double wallDistLat = eGoing < Math.PI ? (Boque.WIDTH + 17.99 - eCenter.getX()) / Math.cos(HALF_PI - eGoing) :
                eCenter.getX() / Math.cos(THREE_OVER_TWO_PI - eGoing);
        // The vertical term uses the relative form so that |heading| < PI/2 means moving toward
        // +y.
        eGoing = Utils.normalRelativeAngle(eGoing);
        // A heading parallel to one wall divides by a near-zero cosine, so that term grows very
        // large and the min picks the other wall.
        final double wallDistVirt = Math.abs(Utils.normalRelativeAngle(eGoing)) < HALF_PI ? (Boque.HEIGHT + 17.99 - eCenter.getY()) / Math.cos(eGoing) :
                eCenter.getY() / Math.cos(Math.PI - eGoing);
        // The result is rounded to float precision before widening back to double.
        return (float) (Math.min(Math.abs(wallDistLat), Math.abs(wallDistVirt)) / Boque.MAX_DIST);
    }

    /**
     * Returns two sets of up to k rows: [0] ranked by keyDist, which skips the last column, and
     * [1] ranked by keyDistFull. Rows keep no sorted order.
     */
    final static double[][][] findKNNBoth(int k, double[] key, double[][] data, double[] distances) {
        final int outSize = Math.min(k, data.length); // out of bounds protection
        final double[][] asResponse = new double[outSize][];
        final double[][] response = new double[outSize][];
        final double[] asDistances = new double[distances.length];
        // With no data both result slots hold the same empty array and distances is left
        // untouched.
        if (outSize == 0)
            return new double[][][]{response, response};

        // distances is an output: each slot holds the keyDist of the row in the same slot of the
        // first result. The keyDistFull values stay local.
        Arrays.fill(distances, 0);

        // track the index of the farthest captured entry to speed up replacement
        response[0] = data[0];
        asResponse[0] = data[0];
        distances[0] = keyDist(key, data[0]);
        asDistances[0] = keyDistFull(key, data[0]);
        double highestCaptured = distances[0];
        double highestASCaptured = asDistances[0];
        int indexOfHighest = 0;
        int indexOfHighestAS = 0;

        // seed with the first k entries
        for (int i = 1; i < outSize; i++) {
            response[i] = data[i];
            asResponse[i] = data[i];
            final double dist = keyDist(key, data[i]);
            final double asDist = keyDistFull(key, data[i]);
            distances[i] = dist;
            asDistances[i] = asDist;
            if (dist > highestCaptured) {
                highestCaptured = dist;
                indexOfHighest = i;
            }
            if (asDist > highestASCaptured) {
                highestASCaptured = asDist;
                indexOfHighestAS = i;
            }
        }

        // find nearest k
        for (int i = outSize; i < data.length; i++) {
            double dist = keyDist(key, data[i]);
            // A strict comparison means a tie with the current farthest keeps the earlier row.
            if (dist < highestCaptured) {
                response[indexOfHighest] = data[i];
                distances[indexOfHighest] = dist;
                // search for new highest now since we replaced it
                highestCaptured = Double.NEGATIVE_INFINITY;
                // Reached only when data has more than k rows, so distances must hold at least k
                // slots.
                for (int j = 0; j < k; j++) {
                    if (distances[j] > highestCaptured) {
                        highestCaptured = distances[j];
                        indexOfHighest = j;
                    }
                }
            }

            // do same thing but for final key
            final double asDist = keyDistFull(key, data[i]);
            if (asDist < highestASCaptured) {
                asResponse[indexOfHighestAS] = data[i];
                asDistances[indexOfHighestAS] = asDist;
                // search for new highest now since we replaced it
                highestASCaptured = Double.NEGATIVE_INFINITY;
                for (int j = 0; j < k; j++) {
                    if (asDistances[j] > highestASCaptured) {
                        highestASCaptured = asDistances[j];
                        indexOfHighestAS = j;
                    }
                }
            }
        }
        // When k exceeds the row count, every row appears in both sets.
        return new double[][][]{response, asResponse};
    }


    /**
     * Single-set version of findKNNBoth ranked by euchKeyDist; distances receives the matching
     * distances slot for slot.
     */
    final static double[][] findKNN(int k, double[] key, double[][] data, double[] distances) {
        final int outSize = Math.min(k, data.length); // out of bounds protection
        final double[][] response = new double[outSize][];
        if (outSize == 0)
            return response;
        // Slots past the number of rows found keep the value 1.
        Arrays.fill(distances, 1);

        // track the index of the farthest captured entry to speed up replacement
        response[0] = data[0];
        distances[0] = euchKeyDist(key, data[0]);
        double highestCaptured = distances[0];
        int indexOfHighest = 0;

        double dist;

        // seed with the first k entries
        for (int i = 1; i < outSize; i++) {
            response[i] = data[i];
            dist = euchKeyDist(key, data[i]);
            distances[i] = dist;
            if (dist > highestCaptured) {
                highestCaptured = dist;
                indexOfHighest = i;
            }
        }

        // find nearest k
        for (int i = outSize; i < data.length; i++) {
            dist = euchKeyDist(key, data[i]);
            if (dist < highestCaptured) {
                response[indexOfHighest] = data[i];
                distances[indexOfHighest] = dist;
                // search for new highest now since we replaced it
                highestCaptured = Double.NEGATIVE_INFINITY;
                for (int j = 0; j < k; j++) {
                    if (distances[j] > highestCaptured) {
                        highestCaptured = distances[j];
                        indexOfHighest = j;
                    }
                }
            }

        }
        return response;
    }


    /**
     * Sum of absolute differences over every column but the last; for {1, 2, 5} and {0, 4, 9} it
     * gives 3.
     */
    final static double keyDist(double[] key1, double[] key2) {
        double dist = 0;
        // Both keys must have at least endCap + 1 entries, so keys of unequal length throw.
        final int endCap = Math.max(key1.length - 1, key2.length - 1);
        for (int i = 0; i < endCap; i++)
            dist += Math.abs(key1[i] - key2[i]);
        return dist;
    }

    // includes endCap values
    final static double keyDistFull(double[] key1, double[] key2) {
        double dist = 0;
        final int endCap = Math.max(key1.length - 1, key2.length - 1);
        // For {1, 2, 5} and {0, 4, 9} this gives 7, the last column adding 4.
        for (int i = 0; i <= endCap; i++)
            dist += Math.abs(key1[i] - key2[i]);
        return dist;
    }

    /**
     * Computes the same sum of absolute differences as keyDist, skipping the last column.
     */
    final static double euchKeyDist(double[] key1, double[] key2) {
        double dist = 0;
        final int endCap = Math.max(key1.length - 1, key2.length - 1);
        for (int i = 0; i < endCap; i++)
            dist += Math.abs(key1[i] - key2[i]);
        return dist;
    }

    /**
     * Same sum as keyDistFull, including the last column.
     */
    final static double euchKeyDistFull(double[] key1, double[] key2) {
        double dist = 0;
        final int endCap = Math.max(key1.length - 1, key2.length - 1);
        for (int i = 0; i <= endCap; i++)
            dist += Math.abs(key1[i] - key2[i]);
        return dist;
    }

    /**
     * Rotates the heading toward orbitDir in 0.01 rad steps until a point 200 ahead lies inside
     * playField. The first step is taken before testing, so the result is offset by at least
     * orbitDir / 100.
     */
    static double wallSmoothEasy(Point center, double heading, int orbitDir) {
        final Point proj = projectToPoint(center.x, center.y, heading, Boque.WALL_STICK);
        double i = orbitDir / 100D;
        while (!Boque.playField.contains(proj) && Math.abs(i) < 314) {
            proj.setLocation(projectToPoint(center.x, center.y, heading + i, Boque.WALL_STICK));
            i += (0.01 * orbitDir);
        }
        return Utils.normalAbsoluteAngle(heading + i);
    }

    // wall smoothing
    static double wallSmooth(Point center, double heading, int velDir, int eSide) {
        // heading stays unchanged unless the projection leaves the field
        double desiredAngle = heading;

        // lateral direction relative to the enemy
        final int latDir = eSide * velDir;

        // project ahead and check the battlefield bounds
        final Point future = Helpers.projectToPoint(center.x, center.y, heading, 469);
        // Only a projection 469 ahead that leaves playField changes the heading.
        if (Boque.playField.contains(future))
            return heading;

        // which walls the projection crossed
        boolean top = future.getY() > 18 + Boque.HEIGHT;
        // The 18 offsets match the half-width of a 36 by 36 robot box.
        boolean bottom = future.getY() < 18;
        boolean left = future.getX() < 18;
        boolean right = future.getX() > 18 + Boque.WIDTH;

        final double wallSpace;
        // wallSpace is clamped to [0, 1], so the factor runs from 1 against the wall down to 0
        // once the path has half of MAX_DIST or more. Example: calcWallSpace 0.125 gives wallSpace
        // 0.25 and factor 0.5.
        final double wallSpaceFact = 1 - Math.sqrt(
                wallSpace = 2 * Math.min(0.5, Math.abs(calcWallSpace(center, Utils.normalAbsoluteAngle(heading))))
        );

        // Two thirds of the maximum turn rate, about 6.7 degrees, added past the wall-parallel
        // heading.
        final double wallBounceAngle = 2.0 * Rules.MAX_TURN_RATE_RADIANS / 3.0;
        switch (latDir) {
            case 1:
                // When two walls are crossed one flag is cleared, and the if chain below applies
                // only the first set flag, so exactly one wall steers.
                if (top && right) top = false;
                if (left && top) left = false;
                if (bottom && left) bottom = false;
                if (right && bottom) right = false;
                if (top) {
                    desiredAngle += Utils.normalRelativeAngle(HALF_PI - heading + wallBounceAngle) * wallSpaceFact;
                } else if (right) {
                    desiredAngle += Utils.normalRelativeAngle(Math.PI - heading + wallBounceAngle) * wallSpaceFact;
                } else if (bottom) {
                    desiredAngle += Utils.normalRelativeAngle(THREE_OVER_TWO_PI - heading + wallBounceAngle) * wallSpaceFact;
                } else if (left) {
                    desiredAngle += Utils.normalRelativeAngle(TWO_PI - heading + wallBounceAngle) * wallSpaceFact;
                }
                break;
            case -1:
                // The opposite orbit direction clears the other wall at each corner and turns the
                // other way along each wall.
                if (top && right) right = false;
                if (left && top) top = false;
                if (bottom && left) left = false;
                if (right && bottom) bottom = false;
                if (top) {
                    desiredAngle += Utils.normalRelativeAngle(THREE_OVER_TWO_PI - heading - wallBounceAngle) * wallSpaceFact;
                } else if (right) {
                    desiredAngle += Utils.normalRelativeAngle(0 - heading - wallBounceAngle) * wallSpaceFact;
                } else if (bottom) {
                    desiredAngle += Utils.normalRelativeAngle(HALF_PI - heading - wallBounceAngle) * wallSpaceFact;
                } else if (left) {
                    desiredAngle += Utils.normalRelativeAngle(Math.PI - heading - wallBounceAngle) * wallSpaceFact;
                }
        }
        // A latDir other than 1 or -1 leaves the heading unchanged even when the projection is
        // outside the field.
        return Utils.normalAbsoluteAngle(desiredAngle);
    }

    // shorthand
    static final int sign(double val) {
        // Zero counts as positive.
        return val >= 0 ? 1 : -1;
    }

    /**
     * Same heading convention as projectToPoint, and the result is rounded to integers.
     */
    static final Point project(Point2D source, double dist, double heading) {
        final Point answer = new Point();
        answer.setLocation(source.getX() + Math.sin(heading) * dist, source.getY() + Math.cos(heading) * dist);
        return answer;
    }

    // turns the heading in 0.1 rad steps until a short projection lands inside the field
    public static final double wallSmoothSquare(Point2D pos, Point2D rotationPoint, double head, int eSide, int dir) {
        final int desiredClock = eSide * dir;
        int i = 0;
        // At most 63 turns of 0.1 rad, about one full circle; with dir -1 the test point lies 20
        // behind. The result is not normalized.
        while (!Boque.playField.contains(project(pos, 20 * dir, head)) && i < 63) {
            head += (0.1 * desiredClock);
            i++;
        }
        return head;
    }

    // predicts the enemy's farthest back and front positions before the wave reaches it,
    // along with the last positions reached before wall smoothing takes over
    static Point2D[] getMaxPosAndCrimps(AdvancedRobot self, ScanEvent enemy, Point eCenter, double bPower,
                                        List<Point2D> _futures) {
        final Point2D.Double nextBack = new Point2D.Double(eCenter.getX(), eCenter.getY());
        final Point2D.Double nextFront = new Point2D.Double(eCenter.getX(), eCenter.getY());
        // The wave is centred on this robot's position and grows by the bullet speed each tick.
        final double waveVelocity = Rules.getBulletSpeed(bPower);

        final int range = 75;
        Point2D myNextPos = new Point2D.Double(self.getX(), self.getY());
        Point2D frontCrimp = new Point2D.Double(eCenter.getX(), eCenter.getY());
        Point2D backCrimp = new Point2D.Double(eCenter.getX(), eCenter.getY());

        _futures.clear();

        // Current heading relative to the enemy's position
        double eMovDir;
        double futureHeading;
        int futures;
        Point2D future;
        double futureEVel;
        double runningDir;
        double smoothedHeading;
        double futDub;

        boolean hitWall;
        for (double dir = -1; dir <= 1; dir += 2D) {
            future = new Point2D.Double(eCenter.getX(), eCenter.getY());
            futureEVel = enemy.velocity();
            eMovDir = Math.atan2(eCenter.getX() - myNextPos.getX(), eCenter.getY() - myNextPos.getY());
            runningDir = sign(enemy.velocity()); // get direction of velocity vector
            futDub = 0;
            futureHeading = eMovDir - (HALF_PI * runningDir); // linear acceleration
            hitWall = false;
            // Ticks run until the wave circle fully covers the enemy's 36 by 36 box or 75 ticks
            // pass. At tick 0 the circle is empty, so the body runs at least once.
            for (futures = 0; futures < range && !new Ellipse2D.Double(myNextPos.getX() - waveVelocity * futures,
                    myNextPos.getY() - waveVelocity * futures, 2 * waveVelocity * futures, 2 * waveVelocity * futures)
                    .contains(new Rectangle2D.Double(future.getX() - 18, future.getY() - 18, 36, 36)); futures = (int) Math.floor(futDub)) {
                // The ternary binds before +=: one unit is added in direction dir when already
                // moving that way, two units otherwise.
                futureEVel += dir * futureEVel > 0.0D ? dir : 2 * dir;
                futureEVel = clamp(futureEVel, -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);
                if (runningDir * futureEVel < 0.0D)
                    futureEVel *= 0.5D; // braking
                runningDir = futureEVel == 0.0D ? runningDir : sign(futureEVel);
                futureHeading = Utils.normalRelativeAngle(eMovDir - (HALF_PI * dir)); // lateral acceleration
                futureHeading = runningDir < 0D ? futureHeading + Math.PI : futureHeading; // orientation
                smoothedHeading = wallSmoothSquare(future, myNextPos, futureHeading, sign(Utils.normalRelativeAngle(futureHeading - eMovDir)), (int) dir);
                // Once smoothing bends the heading by more than 5 degrees, hitWall stays set and
                // that direction's crimp stops moving. At tick 1 the crimp is always updated.
                if (futures != 1 && (hitWall || Math.abs(Utils.normalRelativeAngle(
                        futureHeading - smoothedHeading)) > 5D * Math.PI / 180D)) {
                    if (!hitWall) {
                        hitWall = true;
                    }
                } else {
                    if (dir < 0D) {
                        backCrimp.setLocation(future.getX(), future.getY());
                    } else {
                        frontCrimp.setLocation(future.getX(), future.getY());
                    }
                }
                future = project(future, futureEVel, smoothedHeading);
                // The bearing for the next tick is taken from the live robot position.
                eMovDir = Math.atan2(future.getX() - self.getX(), future.getY() - self.getY());
                // _futures collects the back path first, then the front path.
                _futures.add(new Point2D.Double(future.getX(), future.getY()));
                futDub += 1D;
            }
            if (dir == -1D) {
                nextBack.setLocation(future);
            } else {
                nextFront.setLocation(future);
            }
        }
        // Order is back, front, back crimp, front crimp.
        return new Point2D[]{nextBack, nextFront, backCrimp, frontCrimp};
    }


    /**
     * precondition: Math.abs(wantedVelocity) <= 8
     * <p>
     * Takes the velocity that the bot is going at currently and
     * the wanted velocity and returns the velocity
     * (which never goes past wantedVelocity) that a bot can go after 1 tick.
     * This method limits the possible acceleration and decelleration.
     * a: acceleration (1 per tick)
     * d: decelleration (2 per tick)
     *
     * @param currentVelocity the current velocity of the robot
     * @param wantedVelocity the velcity that the robot wants to reach
     */
    static double getClosestReachableVelocityToVelocity(double currentVelocity, double wantedVelocity) {
        // Examples: current -3, wanted 5 gives -1; current 8, wanted 3 gives 6; current 4, wanted
        // 3 gives 3; current 3, wanted 8 gives 4.
        if (wantedVelocity < 0) {
            // recalculate from opposite perspective
            return -getClosestReachableVelocityToVelocity(-currentVelocity, -wantedVelocity);
        }

        if (currentVelocity < 0) {
            // we are still moving backwards, so we decelerate by 2
            double nextVelocity = currentVelocity + 2d;
            // but crossing zero we can get no further than 1
            if (nextVelocity > 1) {
                nextVelocity = 1;
            }
            // determine what we should do..
            if (nextVelocity > wantedVelocity) {
                // the wanted velocity is reachable
                return wantedVelocity;
            }
            // we can return the maximum acceleration
            return nextVelocity;
        } else if (currentVelocity > wantedVelocity) {
            // there is a possibility that we can't reach our wantedVelocity
            // due to our deccelleration capabilities.
            double nextVelocity = currentVelocity - 2d;
            if (nextVelocity < wantedVelocity) {
                // we can reach our wantedVelocity this tick
                return wantedVelocity;
            }
            return nextVelocity;
        } else { // the below code handles the acceleration part.
            // +1 for acceleration = 1
            double nextVelocity = currentVelocity + 1d;
            if (nextVelocity > wantedVelocity) {
                // we can reach the wantedVelocity
                return wantedVelocity;
            }
            return nextVelocity;
        }
    }

    /**
     * precondition: distance >= 0
     * <p>
     * Calculates the highest possible velocity that a bot could have
     * to be able to brake within the distance that is specified,
     * given a deceleration of 2 per tick.
     *
     * @return the maximum velocity that a bot could have at the current distance
     */
    static double getMaxVelocity(double distance) {
        // stop condition
        if (distance >= 20) {
            // From 20 or more the full speed of 8 can still be shed in time.
            return Rules.MAX_VELOCITY;
        }

        // number of ticks needed to brake over the distance
        final long decelTime = decelTime(distance);

        // distance covered while braking over the first decelTime - 1 ticks
        final double decelDist = (decelTime / 2d) * ((decelTime) - 1d) * (2d);

        // velocity of those full braking ticks plus the remaining distance spread over decelTime
        return ((decelTime) - 1d) * (2d)
                + ((distance - decelDist) / decelTime);
    }

    // gets the number of ticks needed to brake over a given distance
    static long decelTime(double distance) {
        // see getMaxVelocity for explanation
        long x = 1;
        // Finds the smallest x with x(x + 1) >= distance; x squared plus x is always even, so the
        // integer halving is exact.
        while (distance > (((square(x) + x) / 2) * (2))) {
            x++;
        }
        return x;
    }

    // method for calculating a square of an integer
    static long square(long i) {
        return i * i;
    }


}
