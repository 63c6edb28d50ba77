/*
 * Callback that receives the raw notification text of each pushed message.
 */
package wizq.unity.social;

public interface OnGCMReceiver
{
    public void onReceived( String message );
}
