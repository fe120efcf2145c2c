package com.elderex.sdk;

/**
 * Interface for the Elderex SDK to communicate your application
 * about the result of Elderex user registration.
 */
public interface ElderexRegisteringUserCallback {
    void userRegistrationSuccess();
    /**
     * Receives a message describing why user registration failed.
     */
    void userRegistrationError(String errorMessage);
}
