/*
 * Stand-in for the consent SDK, an ad service that the package registries here don't serve.
 */
package com.google.ads.consent;

public interface ConsentFormListener {
    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus status, Boolean userPrefersAdFree);

    void onConsentFormError(String reason);
}
