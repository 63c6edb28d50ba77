/*
 * Callback that receives the registration ID once GCM registration succeeds.
 */
package wizq.unity.social;

public interface OnGCMRegistrationCompletedListener
{
    public void onSuccess( String registerID );
}
