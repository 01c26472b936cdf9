/*
 * Returns the Random held by randomHolder and throws if the holder yields null.
 */
package random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;

public final class ThreadRandomProvider extends RandomProvider {
	private final RandomThreadLocal randomHolder = new RandomThreadLocal();

	@Override
	public Random getRandom() {
		Object baseRandom = randomHolder.get();
		Intrinsics.checkNotNullExpressionValue(baseRandom, "implStorage.get()");
		return (Random)baseRandom;
	}
}
