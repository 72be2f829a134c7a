// Stand-in for the account sign-in service behind AccountGeneral.sServerAuthenticate (not available): the token is made locally from the name and password.
package ru.daldatia.assistant.authentication;

public class LocalServerAuthenticate implements ServerAuthenticate {

    @Override
    public String userSignInUniq(String name, String password, String uniq, String authTokenType) {
        return Integer.toHexString((name + ":" + password).hashCode());
    }
}
