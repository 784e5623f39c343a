/*
 * Callback that receives an integer auth state through onResult.
 */
package sk.fenlevel.gcviewer.components;

public interface IGarminReceiver {
    void onResult(int authState);
}
