/* Stand-in for the B4A runtime's List (own code): an ArrayList of objects. */
package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;

public class List {
    /**
     * In this stub the list already exists before Initialize, so Add, Get and getSize work on a
     * List that was never initialized, unlike B4A, where an uninitialized List fails with an
     * "Object should first be initialized" error.
     */
    private ArrayList<Object> list = new ArrayList<Object>();

    public ArrayList<Object> getObject() {
        return list;
    }

    public void Initialize() {
        list = new ArrayList<Object>();
    }

    public void Add(Object item) {
        list.add(item);
    }

    public void Clear() {
        list.clear();
    }

    public Object Get(int index) {
        return list.get(index);
    }

    public int getSize() {
        return list.size();
    }

    public int IndexOf(Object item) {
        return list.indexOf(item);
    }
}
