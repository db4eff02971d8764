/*
 * Builds a Challenge from each code and compares what checkProgress returns for one run's score
 * and golden balls with the expected share of the challenge, within 1e-6. Most codes give 1 or 0.
 * Codes 3, 6, 10, 11 and 12 give 1 over their number of runs for a qualifying run.
 */
package com.jallavo.twocrazyballs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The progress one run earns toward each kind of challenge, for a qualifying and a failing run. */
public class ChallengeTest {

    private static void assertProgress(int code, float score, int goldenBalls, float expected) {
        assertEquals("challenge " + code + " with " + score + " points and " + goldenBalls + " golden balls",
                expected, new Challenge(code).checkProgress(score, goldenBalls), 1e-6f);
    }

    @Test
    public void allOrNothingOnPoints() {
        assertProgress(1, 5, 0, 1);
        // 4.75 points fall short of 5, and golden balls do not make up for it.
        assertProgress(1, 4.75f, 9, 0);
        assertProgress(2, 10, 0, 1);
        assertProgress(2, 9, 0, 0);
        assertProgress(9, 25, 0, 1);
        // Code 9 pays only when 25 points come with no golden ball.
        assertProgress(9, 25, 1, 0);
    }

    @Test
    public void allOrNothingOnGoldenBalls() {
        assertProgress(4, 0, 1, 1);
        assertProgress(4, 30, 0, 0);
        assertProgress(5, 0, 3, 1);
        assertProgress(5, 0, 2, 0);
    }

    @Test
    public void exactValuesOnly() {
        assertProgress(7, 20, 0, 1);
        assertProgress(7, 20.25f, 0, 0);
        assertProgress(8, 0, 5, 1);
        assertProgress(8, 0, 6, 0);
    }

    @Test
    public void inARowChallengesAddUpToOneOverTheirRuns() {
        assertProgress(3, 10, 0, 1 / 3f);
        assertProgress(3, 9, 0, 0);
        assertProgress(6, 15, 0, 1 / 2f);
        assertProgress(6, 20, 0, 1 / 2f);
        // Code 6 accepts scores from 15 to 20 inclusive.
        assertProgress(6, 14, 0, 0);
        assertProgress(6, 21, 0, 0);
        assertProgress(10, 10, 0, 1 / 2f);
        assertProgress(10, 11, 0, 0);
        assertProgress(11, 20, 0, 1 / 3f);
        assertProgress(11, 19, 0, 0);
        assertProgress(12, 0, 5, 1 / 3f);
        assertProgress(12, 0, 4, 0);
    }
}
