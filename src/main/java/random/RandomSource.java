/*
 * Abstract int source. Its shared defaultSource forwards nextInt to the instance returned by
 * RandomFactory, which is looked up when the class loads.
 */
package random;

import platform.RandomFactory;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
	public abstract int nextInt(int bitCount);

	public static final DefaultSource defaultSource = new DefaultSource((DefaultConstructorMarker)null);

	private static final RandomSource current = RandomFactory.instance.defaultRandom();

	public static final RandomSource getCurrent() {
		return current;
	}

	public static final class DefaultSource extends RandomSource implements Serializable {
		private DefaultSource() {
			super();
		}

		public DefaultSource(DefaultConstructorMarker marker) {
			this();
		}

		@Override
		public int nextInt(int bitCount) {
			// Reads the shared instance on every call rather than holding its own, so this class
			// keeps no state of its own.
			return RandomSource.getCurrent().nextInt(bitCount);
		}
	}

}
