/* Stand-in for the host platform's z9.om.dev.DevAuthenticationType. */
package z9.om.dev;

public enum DevAuthenticationType {
    USERNAME_PASSWORD
}
