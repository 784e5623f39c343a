/*
 * Dagger module that holds the application instance and has no provider methods.
 */
package sk.fenlevel.gcviewer.di;

import sk.fenlevel.gcviewer.components.GCViewerApp;

@dagger.Module
public class AppModule
{

    private GCViewerApp mGcViewerApp;

    public AppModule(GCViewerApp gcViewerApp)
    {
        this.mGcViewerApp = gcViewerApp;
    }

}
