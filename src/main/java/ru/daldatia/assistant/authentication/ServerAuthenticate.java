package ru.daldatia.assistant.authentication;

/**
 * Sign-in on the server: returns the auth token for the name and password.
 */
public interface ServerAuthenticate {
    String userSignInUniq(String name, String password, String uniq, String authTokenType) throws Exception;
}
