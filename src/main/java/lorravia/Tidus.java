/*
 * Drives a team robot that spins its radar, fires at one chosen enemy and moves by minimum-risk
 * sampling. Scan events fill a name-to-enemy map with energy, position and liveness, and choose
 * the target. Each pass of the run loop aims and fires, then picks a new destination from 120
 * sampled points once within 10 units of the old one. Headings use zero at north, growing
 * clockwise.
 */
package lorravia;

import static java.lang.Math.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

public class Tidus extends TeamRobot {
    private static Point2D.Double currentLocation;
    private static Point2D.Double destination;
    private static Rectangle2D.Double field;
    private static HashMap<String, Enemy> enemies;
    private static Enemy target;
    private static ArrayList<Point2D.Double> recent;
    private static double distanceLeft;

    public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setColors(new Color(45, 90, 120), Color.black, Color.black);
        // Candidate destinations must stay 37.5 units inside every wall.
        field = new Rectangle2D.Double(37.5, 37.5, getBattleFieldWidth() - 75, getBattleFieldHeight() - 75);
        enemies = new HashMap<String, Enemy>();
        recent = new ArrayList<Point2D.Double>();

        currentLocation = destination = new Point2D.Double(getX(), getY());
        while(true) {
            // The location is refreshed before aiming and moving, because both measure bearings
            // from it.
            currentLocation = new Point2D.Double(getX(), getY());
            doTargeting();
            move();
            setTurnRadarRightRadians(PI*2);
            execute();
        }
    }

    private void doTargeting() {
        try {
            // Until the first enemy is scanned, target is null, and the catch skips aiming and
            // firing for that turn.
            setTurnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing(currentLocation, target.pos) - getGunHeadingRadians()));
            // Power falls as own energy drops: at 14 energy it is 3 - 6/6 = 2, and at 2 energy it
            // reaches 0.
            setFire(3 - (20 - getEnergy())/6 );
        } catch(NullPointerException e) {}
    }

    private void move() {
        recent.add(0, currentLocation);    
        if(distanceLeft <= 10) {
            double bestRisk = Double.POSITIVE_INFINITY;
            // Samples one heading every 3 degrees at a random range of 50 to 250 units, keeping
            // only points inside the field.
            for(double d = 0; d < PI*2; d+=PI/60) {
                Point2D.Double test = getDestination(currentLocation, d, 50+Math.random()*200);
                if(field.contains(test)) {
                    double testRisk = getRisk(test);
                    if(testRisk < bestRisk) {
                        bestRisk = testRisk;
                        destination = test;
                    }
                }
            }
        }
        distanceLeft = currentLocation.distance(destination);
        double angle = Utils.normalRelativeAngle(absoluteBearing(currentLocation, destination) - getHeadingRadians());
        double turnAngle;
        // turn the shorter way and drive backwards when the destination is behind
        setTurnRightRadians(turnAngle = Math.atan(Math.tan(angle)));
        // For angle 2.5 the turn becomes 2.5 - π ≈ -0.64, so the values differ and the robot backs
        // up instead.
        setAhead(angle == turnAngle ? distanceLeft : -distanceLeft);
    }

    private double getRisk(Point2D.Double destination) {
        double risk = 0;
        Iterator<Enemy> iterate = enemies.values().iterator();
        while(iterate.hasNext()) {
            Enemy en = iterate.next();
            // Stronger enemies weigh up to twice as much, and a point in line with both robots
            // doubles the term, all scaled down by squared distance.
            risk += (min(en.energy / getEnergy(), 2)) * (1 + Math.abs(Math.cos(absoluteBearing(currentLocation, destination) - absoluteBearing(en.pos, destination)))) / destination.distanceSq(en.pos);
        }
        // The three latest own positions add risk so the robot keeps moving to new ground.
        for(int i = 0; i < min(3, recent.size()); i++)
            risk += 1/destination.distanceSq(recent.get(i));
        return risk;
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        if(isTeammate(e.getName()))
            return;
        if(!enemies.containsKey(e.getName()))
            enemies.put(e.getName(), new Enemy());
        Enemy en = enemies.get(e.getName());
        en.energy = e.getEnergy();
        en.alive = true;
        double absBearing = e.getBearingRadians() + getHeadingRadians();
        // sin gives the x offset and cos the y offset because bearings are measured from north.
        en.pos = new Point2D.Double(getX() + sin(absBearing) * e.getDistance(),
                                    getY() + cos(absBearing) * e.getDistance());
        // A closer enemy, or any enemy once the current target is dead, becomes the new target.
        if(enemies.size() == 1 || en.pos.distance(currentLocation) < target.pos.distance(currentLocation) || !target.alive)
            target = en;
    }

    public void onRobotDeath(RobotDeathEvent e) {
        if(enemies.containsKey(e.getName()))
            enemies.get(e.getName()).alive = false;
    }

//Math
    public static double absoluteBearing (Point2D.Double source, Point2D.Double target) {
        return atan2 (target.x - source.x, target.y - source.y);
    }
    public static Point2D.Double getDestination(Point2D.Double source, double angle, double length) {
        return new Point2D.Double(source.x + sin(angle) * length, source.y + cos(angle) * length);
    }

    class Enemy {
        double energy;
        Point2D.Double pos;
        boolean alive;
    }
}
