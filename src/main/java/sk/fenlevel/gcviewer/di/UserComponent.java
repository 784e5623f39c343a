/*
 * Per-user Dagger component that depends on AppComponent and exposes the Garmin Connect service
 * and API built by UserModule.
 */
package sk.fenlevel.gcviewer.di;

import dagger.Component;

import sk.fenlevel.gcviewer.services.GarminConnectApi;
import sk.fenlevel.gcviewer.services.GarminConnectService;

@PerUser
@Component(dependencies = {AppComponent.class}, modules = UserModule.class)
public interface UserComponent
{
    GarminConnectApi getGarminConnect();
    GarminConnectService getGarminConnectService();
}
