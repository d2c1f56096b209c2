/*
 * Mutable holder for a sign-in's ID token and email, both null until set through their setters.
 */
package rs.lib.signin;

public final class SignInResult {
   private String idToken;
   private String email;

   public final String getEmail() {
      return this.email;
   }

   public final String getIdToken() {
      return this.idToken;
   }

   public final void setEmail(String email) {
      this.email = email;
   }

   public final void setIdToken(String idToken) {
      this.idToken = idToken;
   }
}
