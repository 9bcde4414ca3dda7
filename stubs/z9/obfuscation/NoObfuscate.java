/* Stand-in for the host platform's z9.obfuscation.NoObfuscate: a plain marker. */
package z9.obfuscation;

public @interface NoObfuscate {
    NoObfuscateReason reason();
}
