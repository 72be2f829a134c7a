/*
 * Shared integer settings for request span and read timeout values.
 */
package ru.daldatia.assistant.globals;

public interface Constants {

    int MONTHS_PER_REQUEST = 3;
    int READ_TIMEOUT = 10000;
}
