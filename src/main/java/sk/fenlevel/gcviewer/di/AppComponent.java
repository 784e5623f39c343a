/*
 * Application-wide singleton Dagger component built from AppModule; it declares no bindings.
 */
package sk.fenlevel.gcviewer.di;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent
{

}
