/* Stand-in for the host platform's z9.obfuscation.Obfuscate: a plain marker. */
package z9.obfuscation;

public @interface Obfuscate {
}
