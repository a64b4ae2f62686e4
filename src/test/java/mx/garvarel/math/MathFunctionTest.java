/*
 * SqrtLong floors: 2^30 gives exactly 32768, and Integer.MAX_VALUE gives 46340.
 */
package mx.garvarel.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathFunctionTest {
	@Test
	public void squareRootsOfIntsFrom2To30UpAreFloored() {
		assertEquals(32768, MathFunction.SqrtLong(1 << 30));
		assertEquals(46340, MathFunction.SqrtLong(Integer.MAX_VALUE));
	}
}
