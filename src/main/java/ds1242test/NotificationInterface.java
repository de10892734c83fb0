/*
 * Callback contract through which a connection reports network errors.
 */
package ds1242test;

public interface NotificationInterface
{
    public void networkError(String error);
}
