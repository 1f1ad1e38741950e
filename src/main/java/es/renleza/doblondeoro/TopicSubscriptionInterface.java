/*
 * Callback that TopicSubscription calls once codigoSuscripcion is set.
 */
package es.renleza.doblondeoro;

public interface TopicSubscriptionInterface {
    public abstract void onSuccess();
}
