/*
 * Checks that CurveUtil.scaleSquare with a factor of 2 returns -0.5 for -0.5 and 0.5 for 0.5,
 * within 1e-6, so a negative input keeps its sign.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurveUtilTest {
    @Test
    public void scaleSquareKeepsTheSign() {
        assertEquals(-0.5f, CurveUtil.scaleSquare(-0.5f, 2f), 1e-6);
        assertEquals(0.5f, CurveUtil.scaleSquare(0.5f, 2f), 1e-6);
    }
}
