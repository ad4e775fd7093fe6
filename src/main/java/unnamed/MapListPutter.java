/*
 * Stores a new empty ArrayList under key, replacing any earlier value, and returns that same list
 * for filling.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Map;

public final class MapListPutter {
    public static ArrayList putNewList(Map map, Object key) {
        ArrayList l = new ArrayList();
        map.put(key, l);
        return l;
    }
}
