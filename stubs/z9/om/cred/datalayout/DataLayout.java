/* Stand-in for the host platform's z9.om.cred.datalayout.DataLayout: only a type in a signature here. */
package z9.om.cred.datalayout;

public class DataLayout {
}
