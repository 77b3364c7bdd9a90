/*
 * Turns a user into a URL-friendly token and back, using the first single sign-on session id that
 * CydeviaSingleSignOn holds for that user. generateToken encrypts that id and swaps + / = for - _
 * ~. getTokenUser undoes the swap, decrypts, and asks the sign-on object which user owns the id.
 * One lazily created shared instance serves all callers.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.platform.internal.security.PasswordEncryptor;
import com.cydevia.portal.tomcat.session.CydeviaSingleSignOn;

import java.util.List;
import java.util.Map;

public class Tokenizer {
  
  private static Tokenizer instance;
  private final CydeviaSingleSignOn singleSignOn;
  
  private final PasswordEncryptor encryptor = PasswordEncryptor.getInstance("<ENCRYPTION_KEY>");
  
  private Tokenizer() {
    singleSignOn = CydeviaSingleSignOn.getInstance();
  }
  
  public static synchronized Tokenizer getInstance() {
    if (instance == null) {
      instance = new Tokenizer();
    }
    return instance;
  }
  
  public String generateToken(String user) {
    Map<String, List<String>> userSessions = singleSignOn.getUserSessions();
    List<String> sessionIds = userSessions.get(user);
    if (sessionIds != null && !sessionIds.isEmpty()) {
      // Only the first id is used, so the order of the list decides which session the token names.
      String ssoid = sessionIds.get(0);
      String encrypt = encryptor.encrypt(ssoid);
      
      //url safe characters substitution
      return encrypt.replace("+", "-").replace("/", "_").replace("=", "~");
    }

    // Null when the user has no sessions.
    return null;
  }
  
  public String getTokenUser(String token) {
    //undo url safe characters substitution
    token = token.replace("-", "+").replace("_", "/").replace("~", "=");
    
    String ssoid = encryptor.decrypt(token);
    return singleSignOn.getUserFromSessionId(ssoid);
  }
}
