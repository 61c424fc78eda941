package com.quavaren.registration;

/**
 * Stand-in for the listener registration service (a sign-in service, not rebuilt here). No listener
 * is signed in, so a web link comes back as it is, without a listener's token.
 */
public class RegistrationClient {

    public String processWebLink(String link) {
        return link;
    }
}
