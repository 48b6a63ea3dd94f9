package unnamed;

/**
 * The sound and vibration flags, kept in the "config" store.
 */
public final class StatusFlags
{
	public boolean sound;
	public boolean vibration;
}
