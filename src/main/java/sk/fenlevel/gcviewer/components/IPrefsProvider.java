/*
 * Contract giving access to the PrefsModel; BaseDetailFragmentActivity returns its restored prefs.
 */
package sk.fenlevel.gcviewer.components;

import sk.fenlevel.gcviewer.models.PrefsModel;

public interface IPrefsProvider {

    PrefsModel getPrefs();
}
