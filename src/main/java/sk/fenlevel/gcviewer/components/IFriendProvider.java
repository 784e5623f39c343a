/*
 * Contract that exposes a friend handle string through getFriendHandle.
 */
package sk.fenlevel.gcviewer.components;

public interface IFriendProvider {

    String getFriendHandle();

}
