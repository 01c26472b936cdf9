package runtime;

/**
 * Marks a synthetic constructor's extra parameter; it is never made.
 */
public final class ConstructorMarker {
	private ConstructorMarker() {
	}
}
