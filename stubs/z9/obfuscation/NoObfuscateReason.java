/* Stand-in for the host platform's z9.obfuscation.NoObfuscateReason. */
package z9.obfuscation;

public enum NoObfuscateReason {
    EXTERNAL, REFLECTION
}
