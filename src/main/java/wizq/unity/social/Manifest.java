/*
 * Holds the custom C2D message permission name as a string constant.
 */
package wizq.unity.social;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "wizq.unity.social.permission.C2D_MESSAGE";
	}
}
