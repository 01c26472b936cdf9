package random;

import java.util.Random;

/**
 * One Random per thread, made on the thread's first get().
 */
public final class RandomThreadLocal extends ThreadLocal<Random> {
	@Override
	protected Random initialValue() {
		return new Random();
	}
}
