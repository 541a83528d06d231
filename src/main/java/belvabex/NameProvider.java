package belvabex;

/**
 * Gives objects such as PGPainter a display name.
 */
public interface NameProvider {
	/**
	 * Returns the name of this object.
	 */
	public String getName();
}
