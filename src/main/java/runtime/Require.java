package runtime;

public final class Require {
	private Require() {
	}

	/**
	 * Throws NullPointerException naming the expression when value is null.
	 */
	public static void checkNotNull(Object value, String expression) {
		if (value == null) {
			throw new NullPointerException(expression + " must not be null");
		}
	}
}
