/*
 * Implements a remember-me login for Tomcat by splitting each remembered password in two: the
 * UTF-8 bytes, padded to at least SECURE_LENGTH, are XORed with random bytes. The result is kept
 * per user in a properties file under the UI data directory, and the random bytes travel in a
 * long-lived cookie as user, divider, hex. authenticate runs per request: it handles logout, skips
 * users who already have a principal, and saves a new split when a login form with the flag set
 * carries credentials the realm accepts. Otherwise it rebuilds the password from the cookie and
 * the file and registers the realm's principal. Every file access goes through FileHelper's locked
 * read or update while holding PASS_MUTEX.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.portal.tomcat.auth.CydeviaAuthenticator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tomcat authenticator for remember po password
 */
public final class RememberMeAuthenticator {
  private static final Logger log = Logger.getLogger(RememberMeAuthenticator.class);

  private static final String REMEMBER_ME_COOKIE = "REMEMBER_ME";
  private static final String REMEMBER_ME_AUTH_TYPE = "REMEMBER_ME";

  // authenticator params
  private static final String REMEMBER_ME_PARAM = "rememberme";

  //properties file, its part is passed in remember me cookie, another is stored in files 
  private static final String UI_DATA_DIR = Configuration.getInstance().ui().uiDataDir();
  private static final String PASS_PART_FILE = "remember_me_pass.properties";
  
  //Sync access to file.
  private static final Object PASS_MUTEX = new Object();

  //This length is minimal length of random and obfuscation data, 
  //other name=password combinations can exceed it depending on utf8 length of password  
  private static final int SECURE_LENGTH = 8;
  
  /**
   * Source of the random bytes that form the cookie half on each save; if SHA1PRNG is unavailable,
   * class initialization fails with ExceptionInInitializerError and the authenticator cannot be
   * used at all.
   */
  private static final SecureRandom RANDOM;
  static {
    try {
      RANDOM = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException nsae) {
      throw new ExceptionInInitializerError(nsae);
    }
  }
    
  @NotNull
  private final Realm realm;

  /**
   * Shared reader handed to FileHelper; it loads the whole pass-part file into a Properties map
   * from user name to the hex file half.
   */
  @NotNull
  private static FileHelper.IReader<Properties> propertiesReader = new FileHelper.IReader<Properties>() {
    @Override
    public Properties read(InputStream in) throws IOException {
      Properties properties = new Properties();
      properties.load(in);
      return properties;
    }
  };

  public RememberMeAuthenticator(@NotNull Realm realm) {
    this.realm = realm;
  }

  /**
   * The order matters: logout comes first so a logged-in user can still drop the cookie, an
   * existing principal stops all further work, and a successful remember-me save returns before
   * any cookie login. A cookie that does not parse, whose file half is missing, or whose rebuilt
   * password the realm rejects is deleted from the browser.
   */
  public void authenticate(@NotNull AuthenticatorBase authenticator, @NotNull HttpServletRequest request,
      @NotNull HttpServletResponse response) {
    //logout
    if (isLogout(request)) {
      logout(request, response);
      return;
    }

    //already logged in
    if (request.getUserPrincipal() != null) {
      return;
    }

    // True only after a new split was saved and the cookie added; this method does not register
    // the current request itself.
    if (rememberMe(request, response)) {
      return;
    }

    //remember me
    Cookie rmCookie = getRMCookie(request);
    if (rmCookie == null) {
      return;
    }
    RememberMeCookie parsedCookie = RememberMeCookie.fromCookieValue(rmCookie.getValue());
    if (parsedCookie == null) {
      //broken cookie = delete it, may be cookie leak
      deleteCookie(rmCookie, response);
      return;
    }

    String username = parsedCookie.getUser();
    // Null when the data directory is unset, when the user has no stored half, or when the two hex
    // halves cannot be combined; each of these cases drops the cookie below.
    String password = reconstructPassword(username, parsedCookie.getHash());
    if (password == null) {
      log.info("Remember me cannot be reconstructed: " + username);
      //If there is no match in properties file, it is stale cookie or leaked.
      deleteCookie(rmCookie, response);
      return;
    }
    
    CydeviaAuthenticator.setLoginSource(request);
    // Checks against the container's realm, not the realm field that hasValidRememberMe and the
    // form path use.
    Principal principal = authenticator.getContainer().getRealm().authenticate(username, password);
    
    if (principal != null) {
      // The cast requires the servlet request to be Tomcat's connector Request; the login is
      // recorded with the REMEMBER_ME auth type.
      authenticator.register((Request) request, response, principal, REMEMBER_ME_AUTH_TYPE, username, password);
    } else {
      log.info("Wrong remember me for username: " + username);
      //the cookie proves nothing, so the user's stored part stays
      deleteCookie(rmCookie, response);
    }
  }

  /**
   * Checks if the request has valid remember-me cookie.
   * <em>Note: This method doesn't check for the login page!</em>
   * 
   * @param request
   *          - the request to check
   * @return <code>true</code> if the user have valid remember-me cookie; otherwise <code>false</code>.
   */
  public boolean hasValidRememberMe(@NotNull HttpServletRequest request) {
    Cookie rmCookie = getRMCookie(request);
    if (rmCookie != null) {
      RememberMeCookie parsedCookie = RememberMeCookie.fromCookieValue(rmCookie.getValue());
      if (parsedCookie != null) {
        String user = parsedCookie.getUser();
        // Any exception from reconstruction or from the realm is logged, and the method falls
        // through to false.
        try {
          String password = reconstructPassword(user, parsedCookie.getHash());
          if (password == null) {
            return false;
          }
          if (realm.authenticate(user, password) != null) {
            return true;
          }
          return false;
        } catch (Exception ex) {
          log.error(ex.getMessage(), ex);
        }
      }
    }
    return false;
  }

  /**
   * Matches any URI ending in /login/logout, for example /app/login/logout; a query string does
   * not matter because getRequestURI leaves it out.
   */
  private boolean isLogout(@NotNull HttpServletRequest request) {
    return request.getRequestURI().endsWith("/login/logout");
  }

  /**
   * Removes the user's file half only when the cookie still rebuilds a password the realm accepts,
   * so a cookie that merely names a user cannot erase that user's entry. A parsed cookie is then
   * deleted either way, but a value without a divider is left in place.
   */
  private void logout(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
    Cookie rmCookie = getRMCookie(request);
    if (rmCookie != null) {
      RememberMeCookie parsedCookie = RememberMeCookie.fromCookieValue(rmCookie.getValue());
      if (parsedCookie == null) {
        return;
      }
      final String username = parsedCookie.getUser();

      // delete pass, only for a cookie that proves the user
      File file = getPassPartFile();
      if (file != null && hasValidRememberMe(request)) {
        synchronized (PASS_MUTEX) {
          try {
            FileHelper.updateWithLock(file, propertiesReader, new FileHelper.IWriter<Properties>() {
              @Override
              public boolean write(OutputStream out, Properties readData) throws IOException {
                // The file is rewritten only when an entry was actually removed.
                if (readData.containsKey(username)) {
                  readData.remove(username);
                  readData.store(out, "Encrypted 'remember me' passwords");
                  return true;
                } else {
                  //password is not part of file = deleted
                  return false;
                }
              }
            });
          } catch (IOException ioe) {
            log.error("Failed to update 'remember me' passwords", ioe);
          }
        }
      }

      // delete cookie
      deleteCookie(rmCookie, response);
    }
  }

  private boolean rememberMe(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
    // Boolean.parseBoolean gives true only for "true" in any letter case, so a checkbox that posts
    // "on" does not count.
    boolean isRememberMeChecked = Boolean.parseBoolean(request.getParameter(REMEMBER_ME_PARAM));
    if (isRememberMeChecked) {
      // These are the standard form-login field names.
      String username = request.getParameter("j_username");
      String password = request.getParameter("j_password");
      //only a password that the realm accepts is remembered
      if (username != null && password != null && realm.authenticate(username, password) != null) {
        return rememberMe(username, password, response);
      }
      return false;
    } else {
      return false;
    }
  }

  private boolean rememberMe(@NotNull String username, @NotNull String password, @NotNull HttpServletResponse response) {
    // Null when the file half could not be written; in that case no cookie is set and the method
    // returns false.
    String passCookiePart = savePasswordPart(username, password);
    if (passCookiePart != null) {
      Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, RememberMeCookie.toCookieValue(username, passCookiePart));
      // Max age is in seconds, so Integer.MAX_VALUE keeps the cookie for about 68 years. HttpOnly
      // hides it from page scripts, and path / sends it with every request on the host.
      cookie.setMaxAge(Integer.MAX_VALUE); //permanent cookie
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      response.addCookie(cookie);
      return true;
    }

    return false;
  }

  /**
   * Each save draws fresh random bytes and replaces the user's entry, so a cookie issued earlier
   * no longer yields the stored password and is deleted on its next use.
   */
  private static synchronized String savePasswordPart(@NotNull final String username, @NotNull final String password) {
    final File file = getPassPartFile();
    if (file != null) {
      synchronized (PASS_MUTEX) {
        //holder through which the writer hands back the cookie part
        final String[] cookiePart = new String[1];
        try {
          FileHelper.updateWithLock(file, propertiesReader, new FileHelper.IWriter<Properties>() {
            @Override
            public boolean write(OutputStream out, Properties readData) throws IOException {

              //passbytes with minimal length
              byte[] passBytes = password.getBytes("UTF-8");
              byte[] paddedBytes;
              // Example: "abc" is 3 bytes, so paddedBytes becomes 61 62 63 00 00 00 00 00; a
              // 10-byte password is used unpadded.
              if (passBytes.length < SECURE_LENGTH) {
                paddedBytes = new byte[SECURE_LENGTH];
                System.arraycopy(passBytes, 0, paddedBytes, 0, passBytes.length);
              } else {
                paddedBytes = passBytes;
              }

              // The random half has the same length as the padded bytes, so the cookie carries two
              // hex characters per byte, which is 16 for short passwords.
              byte[] hashBytes = new byte[paddedBytes.length];
              RANDOM.nextBytes(hashBytes);

              byte[] fileBytes = xorArrays(paddedBytes, hashBytes);
              readData.setProperty(username, bytesToHex(fileBytes));
              readData.store(out, "Encrypted 'remember me' passwords");
              
              cookiePart[0] = bytesToHex(hashBytes);
              return true;
            }
          });
        } catch (Exception ioe) {
          log.error("Failed to update 'remember me' passwords", ioe);
          return null;
        }
        return cookiePart[0];
      }
    }

    return null;
  }
  
  /**
   * Reads the file half under the lock and XORs it with the cookie half. A cookie half longer than
   * the file half makes xorArrays throw, and that case, like bad hex, is logged and returns null.
   */
  @Nullable
  private static String reconstructPassword(@NotNull String username, @NotNull String hash) {
    File file = getPassPartFile();
    if (file != null) {
      synchronized (PASS_MUTEX) {
        try {
          Properties readData = FileHelper.readWithLock(file, propertiesReader);
          String filePart = readData.getProperty(username);
          if (filePart == null) {
            return null;
          }

          byte[] hashBytes = hexToBytes(hash);
          byte[] fileBytes = hexToBytes(filePart);
          byte[] passBytes = xorArrays(hashBytes, fileBytes);

          //password written as UTF8 plus assured padding
          int length = passBytes.length;
          // Only results of up to SECURE_LENGTH bytes can hold padding, so in them the first zero
          // byte ends the text. Example: 61 62 63 00 00 00 00 00 gives length 3 and "abc", while 8
          // nonzero bytes keep length 8. Longer results are never cut.
          if (length <= SECURE_LENGTH) {
            for (int i = 0; i < passBytes.length; i++) {
              if (passBytes[i] == 0) {
                length = i;
                break;
              }
            }
          }
          return new String(passBytes, 0, length, "UTF-8");

        } catch (Exception e) {
          log.error("Failed to reconstruct 'remember me' password", e);
          return null;
        }
      }
    }

    return null;
  }

  @NotNull
  private static byte[] xorArrays(@NotNull byte[] bytes1, @NotNull byte[] bytes2) {
    byte[] result = new byte[bytes1.length];
    for (int i = 0; i < bytes1.length; i++) {
      result[i] = (byte) (bytes1[i] ^ bytes2[i]);
    }
    return result;
  }
  
  @NotNull
  private static String bytesToHex(@NotNull byte[] bytes) {
    StringBuffer result = new StringBuffer();
    for (byte b : bytes) {
      // Integer.toHexString sign-extends negative bytes, for example -128 gives ffffff80, so only
      // the last two characters are kept; 5 gives "5", which is padded to "05".
      String hex = Integer.toHexString(b);
      if (hex.length() < 2) {
        result.append('0');
      }
      if (hex.length() > 2) {
        result.append(hex.substring(hex.length() - 2, hex.length()));
      } else {
        result.append(hex);
      }
    }
    return result.toString();
  }

  @NotNull
  private static byte[] hexToBytes(@NotNull String str) {
    // Two characters make one byte; an odd trailing character is ignored, and non-hex text throws
    // NumberFormatException.
    byte[] result = new byte[str.length() / 2];
    
    for (int i = 0; i < result.length; i++) {
      int index = i * 2;
      
      int v = Integer.parseInt(str.substring(index, index + 2), 16);
      // Maps 128 to 255 back to signed bytes, for example "80" is 128 and becomes -128.
      if (v > 127) {
        v -= 256;
      }
      
      result[i] = (byte) v;
    }
    
    return result;
  }
  
  @Nullable
  private static File getPassPartFile() {
    // Null when no UI data directory is configured; then both saving and reconstruction return
    // null.
    return UI_DATA_DIR != null ? new File(UI_DATA_DIR, PASS_PART_FILE) : null;
  }

  @Nullable
  private static Cookie getRMCookie(@NotNull HttpServletRequest request) {
    Cookie[] cookies = request.getCookies();
    if (cookies == null) {
      return null;
    }
    // The first cookie with this name wins.
    for (Cookie cookie : cookies) {
      if (REMEMBER_ME_COOKIE.equals(cookie.getName())) {
        return cookie;
      }
    }
    return null;

  }

  private static void deleteCookie(@NotNull Cookie cookie, @NotNull HttpServletResponse response) {
    // A max age of 0 asks the browser to drop the cookie; the path must be / to match the one
    // rememberMe set.
    cookie.setMaxAge(0);
    cookie.setPath("/");
    cookie.setValue("");
    response.addCookie(cookie);
  }

  /**
   * The cookie value is split at the last divider into user and hex hash. Hex never contains a
   * dot, so "a.b.0a1b" parses as user "a.b" and hash "0a1b".
   */
  private static class RememberMeCookie {
    private static final char DIVIDER = '.';

    @NotNull
    private final String user;
    @NotNull
    private final String hash;

    private RememberMeCookie(@NotNull String user, @NotNull String hash) {
      this.user = user;
      this.hash = hash;
    }

    @NotNull
    public String getUser() {
      return user;
    }

    @NotNull
    public String getHash() {
      return hash;
    }

    @Nullable
    public static RememberMeCookie fromCookieValue(@Nullable String rmCookieValue) {
      if (rmCookieValue != null) {
        int i = rmCookieValue.lastIndexOf(DIVIDER);
        if (i >= 0) {
          String user = rmCookieValue.substring(0, i);
          String hash = rmCookieValue.substring(i + 1);
          return new RememberMeCookie(user, hash);
        }
      }
      return null;
    }

    @NotNull
    public static String toCookieValue(@NotNull String user, @NotNull String hash) {
      return String.format("%s%c%s", user, DIVIDER, hash);
    }
  }

}
