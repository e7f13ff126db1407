package beltario.mega;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.RobotStatus;
import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * Test helper: the robot's peer, as Robocode hands it in. Getters answer from values, by the
 * peer's method names (getX, getBodyHeading, getTime, ...); every order is recorded.
 */
class Rig implements InvocationHandler {

    final Map<String, Object> values = new HashMap<>();
    final Map<String, List<Object>> orders = new HashMap<>();

    Rig() {
        values.put("getBattleFieldWidth", 800.0);
        values.put("getBattleFieldHeight", 600.0);
        values.put("getEnergy", 100.0);
        values.put("getOthers", 1);
        // what Boque.run sets for an 800 by 600 field
        Boque.WIDTH = 764;
        Boque.HEIGHT = 564;
        Boque.MAX_DIST = Math.hypot(764, 564);
        Boque.playField = new Rectangle2D.Double(18, 18, 764, 564);
    }

    /** hands this peer to the robot, as Robocode does with each round's new instance */
    <T extends AdvancedRobot> T on(T robot) {
        robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAdvancedRobotPeer.class}, this));
        return robot;
    }

    Rig at(long time, double x, double y) {
        values.put("getTime", time);
        values.put("getX", x);
        values.put("getY", y);
        return this;
    }

    /** the last order of that name, or null */
    Object last(String order) {
        List<Object> l = orders.get(order);
        return l == null ? null : l.get(l.size() - 1);
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (values.containsKey(name))
            return values.get(name);
        if (args != null)
            orders.computeIfAbsent(name, k -> new ArrayList<>()).add(args[0]);
        if (name.equals("setFire"))
            return new Bullet(0, (double) values.get("getX"), (double) values.get("getY"), (double) args[0], "Boque", null, true, 1);
        Class<?> r = m.getReturnType();
        return r == double.class ? 0.0 : r == long.class ? 0L : r == int.class ? 0 : r == boolean.class ? false : null;
    }

    /** A status of our own robot; RobotStatus has no public constructor. */
    static RobotStatus status(long time, double x, double y, double heading, double velocity) throws Exception {
        Constructor<?> c = RobotStatus.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : RobotStatus.class.getDeclaredConstructors())
            if (k.getParameterCount() == 17) c = k;
        c.setAccessible(true);
        return (RobotStatus) c.newInstance(100.0, x, y, heading, 0.0, 0.0, velocity, 0.0, 0.0, 0.0, 0.0, 0.0, 1, 0, 0, 10, time);
    }

    /** An enemy seen from (x, y) by a robot heading north, as Boque builds it from Robocode's event. */
    static ScanEvent scan(double x, double y, double bearing, double distance, double energy, double eHeading,
                          double eVelocity, ScanEvent previous) {
        ScannedRobotEvent e = new ScannedRobotEvent("enemy", energy, bearing, distance, eHeading, eVelocity);
        return previous == null ? new ScanEvent(e, x, y, 0, 1, 1, 100, 0)
                : new ScanEvent(e, x, y, 0, previous.eDir(), previous.eLatDir(), previous.getEnergy(), previous.velocity());
    }

    /** the bullet of power 2 that the enemy fired west from (700, 300) at time shot, at time t */
    static Bullet enemyBullet(long shot, long t) {
        return new Bullet(3 * Math.PI / 2, 700 - (t - shot) * 14, 300, 2, "enemy", "Boque", false, 1);
    }

    /** what the code prints while it runs */
    static String printedBy(Runnable code) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    /** reads a private field, for state that nothing else shows */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
