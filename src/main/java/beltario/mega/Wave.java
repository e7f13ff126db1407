package beltario.mega;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * A bullet wave expanding from a source position, carrying its key, fire angles
 * and stat ranges.
 */
class Wave {

	private final Ellipse2D headRing, tailRing; // two rings which "capture" an outer limit to enemy position
	private final Point source = new Point(); // starting location
	private final double[] key;
	private final double[] fireAngles;
	private final double power;
	private final double velocity;
	private final double baseAngle; // reference bearing used by getFactor
	private final double mEA; // maxEscapeAngle
	private final double minCrimp, maxCrimp, minOffset, maxOffset; // stat ranges
	private long timeOfShot;
	private int orbitDir; // -1 | +1

	/**
	 * This returns the internal copy, so callers can change it.
	 */
	double[] key() {
		return key;
	}

	double sourceX() {
		return source.x;
	}

	double sourceY() {
		return source.y;
	}

	double velocity() {
		return velocity;
	}

	double power() {
		return power;
	}

	double baseAngle() {
		return baseAngle;
	}

	double mEA() {
		return mEA;
	}

	double minCrimp() {
		return minCrimp;
	}

	double maxCrimp() {
		return maxCrimp;
	}

	double minOffset() {
		return minOffset;
	}

	double maxOffset() {
		return maxOffset;
	}

	long timeOfShot() {
		return timeOfShot;
	}

	int orbitDir() {
		return orbitDir;
	}

	Wave(double sourceX, double sourceY, double baseAngle, double bPower, long timeOfShot, int orbitDir, double[] key,
			double minCrimp, double maxCrimp, double minOffset, double maxOffset, double[] fireAngles) {
		source.setLocation(sourceX, sourceY);
		this.power = bPower;
		this.velocity = Rules.getBulletSpeed(bPower);
		this.baseAngle = baseAngle;
		this.timeOfShot = timeOfShot;
		this.headRing = new Ellipse2D.Double(sourceX - velocity, sourceY - velocity, 2 * velocity, 2 * velocity);
		this.tailRing = new Ellipse2D.Double(sourceX, sourceY, 1, 1);
		this.key = Arrays.copyOf(key, key.length);
		// For example, power 3 gives speed 11, and asin(8/11) is about 0.81 rad. Bullet speed never
		// drops below 11, so the argument stays under 1.
		this.mEA = Math.asin(Rules.MAX_VELOCITY / velocity);
		this.orbitDir = orbitDir;
		this.minCrimp = minCrimp;
		this.maxCrimp = maxCrimp;
		this.minOffset = minOffset;
		this.maxOffset = maxOffset;
		this.fireAngles = Arrays.copyOf(fireAngles, fireAngles.length);
	}

	/**
	 * This resizes the shared rings in place, so every hit test calls it first. The head ring is
	 * the distance covered by futTime and the tail ring is one tick earlier. At or before the shot
	 * tick the tail size is negative and the ring is empty.
	 */
	void setSkeleton(long futTime) {
		double distTravelled = (futTime - timeOfShot) * velocity;
		this.headRing.setFrame(source.x - distTravelled, source.y - distTravelled, 2 * distTravelled, 2 * distTravelled);
		distTravelled = (futTime - 1 - timeOfShot) * velocity;
		this.tailRing.setFrame(source.x - distTravelled, source.y - distTravelled, 2 * distTravelled,
				2 * distTravelled);
	}

	boolean intersects(Point p, long futTime) {
		setSkeleton(futTime);
		// The robot body is the 40 by 40 square around p.
		Rectangle2D enemySq = new Rectangle2D.Double(p.x - 20, p.y - 20, 40, 40);
		return this.headRing.intersects(enemySq) || this.tailRing.intersects(enemySq);
	}

	boolean breaks(Point p, long futTime) {
		setSkeleton(futTime);
		return this.headRing.contains(p);
	}

	boolean contains(Point p, long futTime) {
		setSkeleton(futTime);
		Rectangle2D enemySq = new Rectangle2D.Double(p.x - 20, p.y - 20, 40, 40);
		return this.tailRing.contains(enemySq);
	}

	double getFactor(Point p) {
		// With x first, atan2 gives a Robocode bearing: 0 is north and angles grow clockwise.
		double resultBearing = Math.atan2(p.x - this.source.x, p.y - this.source.y);
		double angleDiff = Utils.normalRelativeAngle(resultBearing - this.baseAngle);
		// The sign follows orbitDir, and the result is scaled to a fraction of the escape angle.
		// For example, 0.4 rad against mEA 0.81 gives about 0.49.
		return Helpers.clamp((angleDiff * this.orbitDir) / this.mEA, -1, 1);
	}

	/**
	 * [get hit/miss for stats via intersection check of wave
	 * between timeOfShot and current defWave]
	 * 
	 * @param p
	 * @param futTime
	 * @return
	 */
	int[] getHitIndices(Point p, long futTime) {
		// Calc current "head" of bullet wave for entry
		double distTravelled = (futTime - this.timeOfShot) * this.velocity;
		int[] hits = new int[this.fireAngles.length];
		Rectangle2D target = new Rectangle2D.Double(p.x - 20, p.y - 20, 40, 40); // 40 represents the size of robot
		for (int fa = 0; fa < this.fireAngles.length; fa++){
			// The ray runs from the source to the current head, so a target crossed earlier in
			// flight still counts as a hit.
			Line2D ray = new Line2D.Double(this.source.x, this.source.y, this.source.x + distTravelled * Math.sin(this.fireAngles[fa]), this.source.y + distTravelled * Math.cos(this.fireAngles[fa]));
			hits[fa] = target.intersectsLine(ray) ? 1 : 0;
		}

		return hits;
	}

	/**
	 * Ticks until the wave reaches the given position
	 * 
	 * @param p,
	 *            the position in Cartesian coordinates
	 * @param futTime
	 * @return soonest time of hits
	 */
	long timeTillImpact(Point p, long futTime) {
		double distTravelled = (futTime - this.timeOfShot) * this.velocity;
		double distTo = this.source.distance(p);
		// The result is negative once the wave has passed p.
		return (long) Math.ceil((distTo - distTravelled) / this.velocity);
	}

	/**
	 * Paints head and tail ring, highlighted when this wave is the surfed one
	 * 
	 * @param g2
	 * @param futTime
	 * @param surfHash
	 */
	void paintSkelly(Graphics2D g2, long futTime, int surfHash) {
		Color color = (this.hashCode() == surfHash) ? Color.BLUE.brighter().brighter() : Color.RED;
		setSkeleton(futTime);
		g2.setColor(color.darker());
		g2.draw(this.headRing);
		g2.setColor(color.darker().darker().darker());
		g2.draw(this.tailRing);
	}

	void paintBaseAngle(Graphics2D g2, long futTime) {
		double distTravelled = (futTime - this.timeOfShot) * this.velocity;
		Point tailPoint = Helpers.projectToPoint(this.source.x, this.source.y, this.baseAngle, distTravelled - this.velocity);
		Point headPoint = Helpers.projectToPoint(this.source.x, this.source.y, this.baseAngle, distTravelled);
		g2.draw(new Line2D.Double(tailPoint.x, tailPoint.y, headPoint.x, headPoint.y));
	}

	void paintFireAngles(Graphics2D g2, long futTime) {
		double distTravelled = (futTime - this.timeOfShot) * this.velocity;
		// At least two fire angles are needed.
		Point regPoint = Helpers.projectToPoint(this.source.x, this.source.y, this.fireAngles[0], distTravelled);
		Point asPoint = Helpers.projectToPoint(this.source.x, this.source.y, this.fireAngles[1], distTravelled);
		g2.setColor(Color.MAGENTA.brighter());
		g2.draw(new Line2D.Double(this.source.x, this.source.y, regPoint.x, regPoint.y));
		g2.setColor(new Color(148,240,108));
		g2.draw(new Line2D.Double(this.source.x, this.source.y, asPoint.x, asPoint.y));
	}

	/**
	 * There isn't a general .equals() for Waves
	 * Use .hashCode() instead
	 * 
	 * @param b, the bullet
	 * @param futTime
	 * @return if bullet equals this wave
	 */
	boolean matches(Bullet b, long futTime) {
		double distTo = Math.sqrt((b.getX() - this.sourceX()) * (b.getX() - this.sourceX()) + (b.getY() - this.sourceY())	* (b.getY() - this.sourceY()));
		double distTravelled = (futTime - this.timeOfShot()) * this.velocity();
		// The speed must match within 0.3, and the distance within one tick of travel.
		return Math.abs(b.getVelocity() - this.velocity()) < 0.30D && Math.abs(distTravelled - distTo) < this.velocity();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Wave) {
			return ((Wave) o).hashCode() == this.hashCode();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Waves are told apart only by shot time and power, so two waves fired on the same tick
		// with the same power count as equal.
		int hash = 0x0F0F0F0F;
		hash ^= Long.hashCode(this.timeOfShot);
		hash ^= Double.hashCode(this.power);
		return hash;
	}

}
