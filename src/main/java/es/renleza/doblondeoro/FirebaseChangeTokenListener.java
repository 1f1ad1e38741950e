/*
 * Callback through which MyFirebaseInstanceIdService passes each refreshed messaging token.
 */
package es.renleza.doblondeoro;

public interface FirebaseChangeTokenListener {
    public abstract void onFirebaseTokenChange(String token);
}
