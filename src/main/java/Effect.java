/**
 * Holds a single boolean flag, active, with no other fields or methods.
 */
final class Effect {
	boolean active;
}
