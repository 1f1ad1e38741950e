/*
 * Receives messaging-token refreshes and forwards each new token to the one listener MainActivity
 * registers; the static field keeps only the latest registration.
 */
package es.renleza.doblondeoro;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    static FirebaseChangeTokenListener listener;

    public static void setFirebaseChangeToken(FirebaseChangeTokenListener fctl){
        listener = fctl;
    }

    @Override
    public void onTokenRefresh(){
        // The token may be null; the MainActivity listener ignores null or empty values.
        String token = FirebaseInstanceId.getInstance().getToken();

        // The listener is only set once MainActivity has been created
        if (listener != null) {
            listener.onFirebaseTokenChange(token);
        }
    }

}
