/*
 * Runs headless Robocode battles through the control API and checks how the lorravia.Tidus robot
 * behaves against sample robots. Each battle test calls battle, which builds an engine on the
 * target directory and attaches the test's own listener to inspect turn snapshots. A second
 * listener copies the indexed results into the shared results field when the battle completes, and
 * battle returns that field. The last test calls the static geometry helpers directly.
 */
package lorravia;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.*;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;

public class TidusTest {
    /**
     * Each setup is x, y and heading. The first duck starts 150 units from Tidus at (400, 300),
     * and the second starts about 361 units away (300 across, 200 up), so the first duck is the
     * nearer one.
     */
    private static final RobotSetup[] DUCKS = {new RobotSetup(400.0, 300.0, 0.0), new RobotSetup(250.0, 300.0, 0.0), new RobotSetup(700.0, 500.0, 0.0)};
    private BattleResults[] results;

    private BattleResults[] battle(String robots, int rounds, RobotSetup[] setups, BattleAdaptor watcher) {
        RobocodeEngine engine = new RobocodeEngine(new File("target"));
        engine.addBattleListener(watcher);
        engine.addBattleListener(new BattleAdaptor() {
            public void onBattleCompleted(BattleCompletedEvent e) {
                results = e.getIndexedResults();
            }
        });
        // The arguments set an 800 by 600 field, inactivity time 450, gun cooling 0.1 and sentry
        // border 50. Passing true waits for the battle to finish, so results is set before close.
        // A null setups array leaves start positions to the engine.
        engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 50, false,
                engine.getLocalRepository("lorravia.Tidus*," + robots), setups), true);
        engine.close();
        return results;
    }

    @Test
    public void startsInItsColoursAndHitsTheSampleRobots() {
        final int[] bodyColor = new int[1];
        BattleResults tidus = battle("sample.SpinBot,sample.Walls,sample.Crazy", 3, null, new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                // This is overwritten on every turn, so after the battle it holds Tidus's colour
                // from the final turn.
                bodyColor[0] = e.getTurnSnapshot().getRobots()[0].getBodyColor();
            }
        })[0];
        assertEquals(new Color(45, 90, 120).getRGB(), bodyColor[0]);
        assertTrue(tidus.getTeamLeaderName().startsWith("lorravia.Tidus"));
        assertTrue(tidus.getBulletDamage() > 0);
    }

    @Test
    public void movesAwayFromTheEnemies() {
        final double[] sums = new double[3];
        battle("sample.SittingDuck,sample.SittingDuck", 10, DUCKS, new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                IRobotSnapshot[] robots = e.getTurnSnapshot().getRobots();
                // Only turns with both ducks alive are counted, so every distance sample is to a
                // live robot.
                if (robots[1].getState() == RobotState.DEAD || robots[2].getState() == RobotState.DEAD)
                    return;
                sums[0]++;
                sums[1] += Math.abs(robots[0].getVelocity());
                sums[2] += Math.min(Point2D.distance(robots[0].getX(), robots[0].getY(), robots[1].getX(), robots[1].getY()),
                        Point2D.distance(robots[0].getX(), robots[0].getY(), robots[2].getX(), robots[2].getY()));
            }
        });
        // Each sum is divided by the count of sampled turns to give a per-turn mean.
        assertTrue("mean speed", sums[1] / sums[0] > 4);
        assertTrue("mean distance to the nearest enemy", sums[2] / sums[0] > 200);
    }

    @Test
    public void shootsTheNearestLivingEnemyFirst() {
        BattleResults[] r = battle("sample.SittingDuck,sample.SittingDuck", 20, DUCKS, new BattleAdaptor() {});
        assertEquals(20, r[0].getFirsts());
        // a duck scores survival for each round in which the other one dies first
        assertTrue(r[2].getSurvival() > r[1].getSurvival());
    }

    @Test
    public void leavesItsTeammatesAlone() throws Exception {
        Files.writeString(Path.of("target/classes/lorravia/TidusTeam.team"), "team.members=lorravia.Tidus,sample.SittingDuck,sample.SittingDuck");
        StringBuilder seen = new StringBuilder();
        battle("lorravia.TidusTeam*", 3, new RobotSetup[] {new RobotSetup(700.0, 450.0, 0.0), new RobotSetup(150.0, 100.0, 0.0), new RobotSetup(18.0, 18.0, 0.0), new RobotSetup(782.0, 582.0, 0.0)}, new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                // Appends robot 1's printed output on every turn, so any printed exception fails
                // the final match.
                seen.append(e.getTurnSnapshot().getRobots()[1].getOutputStreamSnapshot());
                for (IBulletSnapshot b : e.getTurnSnapshot().getBullets())
                    if (b.getOwnerIndex() == 1 && b.getVictimIndex() == 2 && e.getTurnSnapshot().getTurn() < 300)
                        seen.append("teammate shot");
            }
        });
        // The (?s) flag lets the dot match newlines in the collected output.
        assertFalse(seen.toString(), seen.toString().matches("(?s).*(teammate|Exception).*"));
    }

    @Test
    public void geometryHelpers() {
        Point2D.Double origin = new Point2D.Double(0, 0);
        // The bearing runs clockwise from the positive y axis: (5, 0) lies at π/2, and (-1, -1)
        // lies at -3π/4.
        assertEquals(Math.PI / 2, Tidus.absoluteBearing(origin, new Point2D.Double(5, 0)), 1e-9);
        assertEquals(-Math.PI * 3 / 4, Tidus.absoluteBearing(origin, new Point2D.Double(-1, -1)), 1e-9);
        // At heading π/2, a move of 30 adds only to x, so (10, 20) goes to (40, 20).
        Point2D.Double d = Tidus.getDestination(new Point2D.Double(10, 20), Math.PI / 2, 30);
        assertEquals(40, d.x, 1e-9);
        assertEquals(20, d.y, 1e-9);
    }
}
