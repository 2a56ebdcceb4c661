package com.syvaria.padelmode.support;

/**
 * Raised by the app's own code for a request that can't be made, e.g. a PostRequest without URL.
 */
public class ACException extends Exception {

    public ACException(String message) {
        super(message);
    }
}
