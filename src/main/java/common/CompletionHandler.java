/*
 * Callback that hands back a result of type B or an error of type C.
 */
package common;

public interface CompletionHandler<A, B, C> {
    void onComplete(B result, C error);
}
