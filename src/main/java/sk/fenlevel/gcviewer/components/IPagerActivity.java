/*
 * Contract for adding fragments at a level, optionally with a back flag, and for going back.
 */
package sk.fenlevel.gcviewer.components;

public interface IPagerActivity {
    void addFragment(BaseSherlockFragment fragment, int level);

    void addFragment(BaseSherlockFragment fragment, boolean back, int level);

    void goBack();
}
