package random;

import java.util.Random;

/**
 * A RandomSource whose bits come from the java.util.Random that getRandom() hands out.
 */
public abstract class RandomProvider extends RandomSource {

	public abstract Random getRandom();

	/**
	 * The upper bitCount bits of the next int; 0 when bitCount is 0.
	 */
	@Override
	public int nextInt(int bitCount) {
		return (getRandom().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
	}
}
