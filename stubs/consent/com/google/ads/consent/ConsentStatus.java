/*
 * Stand-in for the consent SDK, an ad service that the package registries here don't serve.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
