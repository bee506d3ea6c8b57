// Stand-in for Firebase Authentication's provider description (see FirebaseAuth.java: a provider signs in with the device's account of it).
package com.google.firebase.auth;

public class OAuthProvider {
    private final String providerId;

    private OAuthProvider(String providerId) { this.providerId = providerId; }

    public static Builder newBuilder(String providerId) { return new Builder(providerId); }

    public String getProviderId() { return providerId; }

    public static class Builder {
        private final String providerId;

        Builder(String providerId) { this.providerId = providerId; }

        public OAuthProvider build() { return new OAuthProvider(providerId); }
    }
}
