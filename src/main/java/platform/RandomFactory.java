package platform;

import random.RandomSource;
import random.ThreadRandomProvider;

/**
 * Makes the RandomSource that RandomSource.getCurrent() hands out.
 */
public class RandomFactory {

	public static final RandomFactory instance = new RandomFactory();

	public RandomSource defaultRandom() {
		return new ThreadRandomProvider();
	}
}
