/*
 * Runs battles in a Robocode engine whose robots are loaded from the target folder, and checks
 * Kirbyi against a still target, a wall-hugger and a copy of itself. Every test calls battle,
 * which plugs a Watcher into the shared engine, blocks until the battle ends and returns the
 * results the watcher kept. Some tests pass a Watcher subclass that reads each turn's snapshot to
 * check radar, movement, firing and deaths.
 */
package robar.micro;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

/** Runs Kirbyi in the Robocode engine, loaded from the robots folder that the build fills. */
public class KirbyiTest {
    /**
     * One engine serves all tests, so it is closed only once, after the last test.
     */
    static final RobocodeEngine engine = new RobocodeEngine(new File("target"));

    @AfterClass
    public static void close() {
        engine.close();
    }

    /** Watches a battle and keeps its results in the robots' order, Kirbyi first. */
    static class Watcher extends BattleAdaptor {
        BattleResults[] results;

        public void onBattleCompleted(BattleCompletedEvent e) {
            results = e.getIndexedResults();
        }
    }

    /**
     * The watcher is removed again after the run so it never sees a later test's battle;
     * runBattle's true argument blocks until the battle is over, so results are filled by the time
     * they are returned.
     */
    static BattleResults[] battle(String enemy, int rounds, Watcher watcher) {
        engine.addBattleListener(watcher);
        // Kirbyi is listed first, so it gets robot index 0 and results[0].
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("robar.micro.Kirbyi*," + enemy)), true);
        engine.removeBattleListener(watcher);
        return watcher.results;
    }

    @Test
    public void findsLocksOnAndShootsTheEnemy() {
        int[] scans = new int[2];
        // Holds the radar heading from the previous turn; it starts at 0.
        double[] radar = new double[1];
        BattleResults[] r = battle("sample.SittingDuck", 3, new Watcher() {
            public void onTurnEnded(TurnEndedEvent e) {
                IRobotSnapshot me = e.getTurnSnapshot().getRobots()[0], duck = e.getTurnSnapshot().getRobots()[1];
                // a turn's scan arc runs from the radar's last heading to its new one
                double arc = Utils.normalRelativeAngle(me.getRadarHeading() - radar[0]);
                // atan2(dx, dy) gives a bearing with 0 north and clockwise positive, as Robocode
                // headings do; a duck due east with the last radar heading 0 gives off = π/2.
                double off = Utils.normalRelativeAngle(Math.atan2(duck.getX() - me.getX(), duck.getY() - me.getY()) - radar[0]);
                radar[0] = me.getRadarHeading();
                // Turns up to 20 are skipped to let the radar find the duck. A scan counts when
                // off has the sign of arc and lies within it plus 0.05 rad: arc 0.3 with off 0.2
                // hits, off -0.1 misses.
                if (e.getTurnSnapshot().getTurn() > 20 && duck.getState() != RobotState.DEAD)
                    scans[off * arc >= 0 && Math.abs(off) <= Math.abs(arc) + 0.05 ? 0 : 1]++;
            }
        });
        // Kirbyi must finish first in all 3 rounds.
        assertEquals(3, r[0].getFirsts());
        assertTrue(r[0].getBulletDamage() > 0);
        assertTrue("radar lost the lock: " + scans[0] + " scans, " + scans[1] + " misses", scans[1] * 10 < scans[0]);
    }

    @Test
    public void patternGunOutshootsAMover() {
        BattleResults[] r = battle("sample.Walls", 5, new Watcher());
        assertTrue(r[0].getBulletDamage() > r[1].getBulletDamage());
        assertEquals(5, r[0].getFirsts());
    }

    @Test
    public void keepsMovingAndFightingAsItsDeathsChangeItsMovement() {
        int rounds = 10;
        boolean[][] moved = new boolean[2][rounds], fired = new boolean[2][rounds];
        // deathsBefore[i][k] counts instance i's deaths in rounds before k; index rounds holds the
        // total.
        int[][] deathsBefore = new int[2][rounds + 1];
        battle("robar.micro.Kirbyi*", rounds, new Watcher() {
            // Round-end events carry no snapshot, so the final turn's one gives each robot's
            // state.
            ITurnSnapshot last;

            public void onTurnEnded(TurnEndedEvent e) {
                last = e.getTurnSnapshot();
                for (IRobotSnapshot robot : last.getRobots())
                    if (robot.getVelocity() != 0) moved[robot.getRobotIndex()][last.getRound()] = true;
                for (IBulletSnapshot bullet : last.getBullets())
                    fired[bullet.getOwnerIndex()][last.getRound()] = true;
            }

            public void onRoundEnded(RoundEndedEvent e) {
                for (IRobotSnapshot robot : last.getRobots()) {
                    int[] deaths = deathsBefore[robot.getRobotIndex()];
                    deaths[e.getRound() + 1] = deaths[e.getRound()] + (robot.getState() == RobotState.DEAD ? 1 : 0);
                }
            }
        });
        // the first 9 rounds leave one instance dead 5 times or more, so every style is played
        assertTrue(Math.max(deathsBefore[0][rounds - 1], deathsBefore[1][rounds - 1]) >= 4);
        // Only rounds played after at least two earlier deaths are checked.
        for (int i = 0; i < 2; i++)
            for (int round = 0; round < rounds; round++)
                if (deathsBefore[i][round] >= 2)
                    assertTrue("instance " + i + ", round " + round, moved[i][round] && fired[i][round]);
    }
}
