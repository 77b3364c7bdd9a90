package com.cydevia.platform.security;

/**
 * Stand-in for the TCSS token of the sign-in service. It asks no TCSS server: the token is the
 * user id and the session key, and the users file says which tokens are good (see
 * SecurityService).
 */
public final class TcssToken {

    private TcssToken() {
    }

    public static String create(String user, String sessionKey) throws AuthenticationFailedException {
        if (user.isEmpty() || sessionKey.isEmpty()) {
            throw new AuthenticationFailedException("TCSS user id or session key is empty");
        }
        return user + "/" + sessionKey;
    }
}
