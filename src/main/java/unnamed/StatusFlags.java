package unnamed;

/**
 * Two flags. ComposeForm sends active as the "b" request parameter.
 */
public final class StatusFlags
{
	public boolean active;
	public boolean valid;
}
