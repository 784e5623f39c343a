/*
 * Contract exposing an account id and an account type.
 */
package sk.fenlevel.gcviewer.components;

public interface IAccountProvider {

    long getAccountId();

    int getAccountType();

}
