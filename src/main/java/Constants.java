/**
 * Holds two private static int values, each initialised to -1.
 */
public class Constants
{
	private static int unsetFirst = -1;
	private static int unsetSecond = -1;
}
