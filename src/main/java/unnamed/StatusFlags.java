package unnamed;

/**
 * Two flags, kept in the "config" store.
 */
public final class StatusFlags
{
	public boolean active;
	public boolean valid;
}
