package ru.daldatia.assistant.authentication;

public class AccountGeneral {

    public static final ServerAuthenticate sServerAuthenticate = new LocalServerAuthenticate();
}
