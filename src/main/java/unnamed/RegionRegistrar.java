package unnamed;

import com.amazonaws.regions.Region;

import java.util.ArrayList;

public final class RegionRegistrar {
    /**
     * Appends without a duplicate check; repeated calls add separate Region objects with equal
     * names.
     */
    public static Region createAndRegisterRegion(String name, String endpoint, ArrayList regions) {
        Region region = new Region(name, endpoint);
        regions.add(region);
        return region;
    }
}
