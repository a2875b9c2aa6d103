/* Stand-in for the B4A runtime's Map (own code): an ordered map whose values can be listed. */
package anywheresoftware.b4a.objects.collections;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Map {
    private final LinkedHashMap<Object, Object> map;

    public Map(java.util.Map<?, ?> content) {
        map = new LinkedHashMap<Object, Object>(content);
    }

    public BA.IterableList Values() {
        final ArrayList<Object> values = new ArrayList<Object>(map.values());
        return new BA.IterableList() {
            public Object Get(int index) {
                return values.get(index);
            }

            public int getSize() {
                return values.size();
            }
        };
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
