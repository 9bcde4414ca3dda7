/* Stand-in for the host platform's z9.om.dev.types.VMSCommType. */
package z9.om.dev.types;

public enum VMSCommType {
    HTTP, HTTPS
}
