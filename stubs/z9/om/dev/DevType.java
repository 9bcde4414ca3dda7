/* Stand-in for the host platform's z9.om.dev.DevType. */
package z9.om.dev;

public enum DevType {
    NODE_DEV, IO_CONTROLLER, VMS, CAMERA
}
