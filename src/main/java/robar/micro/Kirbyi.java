/*
 * Robocode robot that circles the scanned enemy and aims by matching its recent velocity history.
 * Each scan logs the enemy's velocity, picks a movement mode from the death count (static, so it
 * persists across rounds), then fires along the replayed path.
 */
package robar.micro;

import java.awt.Color;
import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.DeathEvent;
import robocode.HitWallEvent;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Kirbyi extends AdvancedRobot {

    static double absB, direction = 1, firePower;
    static int deathCount = 0;
    static boolean needHitWall;
    static StringBuffer history = new StringBuffer("00000000000000000000000000000000000000000000000000000000000");
    final static double TURNAMOUNT = 0.6981317007977318, RNTURNAMOUNT = 0.4363323129985824, OSTURNAMOUNT = 0.2617993877991494, APPROACHANGLE = -0.3490658503988659, NINTYDEG = 1.5707963267948966;
    final static int PATTERN_DEPTH = 60;
    static double prevE = 100, turnAm = 0;

    public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        setColors(Color.red.brighter(), Color.orange.darker(), Color.red.darker());
        while (true) turnRadarRight(36);
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        absB = e.getBearingRadians() + getHeadingRadians();
        // Power falls with distance: at zero it is 3.5, at a third of the field diagonal 2.5.
        firePower = 3.5 - e.getDistance() / (Point2D.distance(0, 0, getBattleFieldWidth(), getBattleFieldHeight()) / 3);
        if (e.getEnergy() < 5) firePower = 1.1;
        if (getEnergy() < 5) firePower = 0.2;
        needHitWall = false;
        double aimAngle = absB, bulletVel = (20 - 3 * firePower);
        int matchLenght = PATTERN_DEPTH;

        // Newest velocity goes first; negative values wrap as chars and are restored by the byte
        // cast when replayed.
        history.insert(0, (char) e.getVelocity());

        // Fewer than two deaths: reverse on enemy energy drops; two or three: keep direction and
        // reverse only off walls; later: random reversals.
        if (deathCount < 2) doMosquitoInv(false, e);
        else if (deathCount < 4) {
            needHitWall = true;
            doMosquitoInv(true, e);
        } else doRandomDir(e);

        setMaxVelocity(Math.random() * 12 + 4);
        setTurnRightRadians(Utils.normalRelativeAngle(e.getBearingRadians() + NINTYDEG + direction * ((e.getDistance() < 200.0) ? turnAm : (-turnAm))));

        if (getGunHeat() < 0.5) {
            int index;
            // find the longest earlier match of the recent velocity pattern, then replay what followed it
            while ((index = history.toString().indexOf(history.substring(0, matchLenght--), 1)) < 0);
            // Reused as stop index: e.g. distance 400 at power 2 gives bullet speed 14, so 28
            // ticks are replayed.
            matchLenght = index - (int)(e.getDistance() / bulletVel);
            // Walks toward newer entries, adding each tick's angular shift to the aim.
            do aimAngle += Math.asin((byte)(history.charAt(index--)) * Math.sin(e.getHeadingRadians() - absB) / e.getDistance());
            while (index >= Math.max(0, matchLenght));
            aimAngle -= getGunHeadingRadians();
            if (e.getEnergy() < .1) aimAngle = absB - getGunHeadingRadians();
            setTurnGunRightRadians(Utils.normalRelativeAngle(aimAngle));
            setFire(firePower);
        }
        setTurnRadarRightRadians(1.9 * Utils.normalRelativeAngle(absB - getRadarHeadingRadians()));
    }

    public void doMosquitoInv(boolean oneWay, ScannedRobotEvent e) {
        // Assigns prevE inside the test, so any energy loss since the last scan triggers this.
        if (prevE - (prevE = e.getEnergy()) > 0) {
            if (!oneWay) direction = -direction;
            setAhead(500 * direction);
            turnAm = Math.random() * TURNAMOUNT;
        }
    }

    public void doRandomDir(ScannedRobotEvent e) {
        // Holds when 4u1 < u2, about one scan in eight.
        if (Math.random() * 100 < Math.random() * 25) {
            direction = -direction;
            turnAm = Math.random() * RNTURNAMOUNT;
        }
        setAhead(500 * direction);
    }

    public void onDeath(DeathEvent e) {
        deathCount++;
    }

    public void onHitWall(HitWallEvent e) {
        if (needHitWall) direction = -direction;
    }
}
