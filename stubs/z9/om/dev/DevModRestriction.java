/* Stand-in for the host platform's z9.om.dev.DevModRestriction: the dev mods a driver takes. */
package z9.om.dev;

import java.util.List;

public class DevModRestriction {
    private final List<DevMod> devMods;

    public DevModRestriction(DevMod... devMods) {
        this.devMods = List.of(devMods);
    }

    public boolean allows(DevMod devMod) {
        return devMods.contains(devMod);
    }
}
