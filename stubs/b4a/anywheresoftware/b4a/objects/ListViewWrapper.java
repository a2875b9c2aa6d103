/* Stand-in for the B4A runtime's ListView (own code): two-line items that raise ItemClick(position, value). */
package anywheresoftware.b4a.objects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;

public class ListViewWrapper extends ViewWrapper<ListView> {
    private final TwoLinesLayout twoLines = new TwoLinesLayout();
    private final ArrayList<Object[]> items = new ArrayList<Object[]>();
    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position)[2];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < 2; i++) {
                TextView t = new TextView(parent.getContext());
                t.setText((CharSequence) items.get(position)[i]);
                t.setTextSize(i == 0 ? 18 : 14);
                if (i == 1 && twoLines.SecondLabel.color != null)
                    t.setTextColor(twoLines.SecondLabel.color);
                row.addView(t);
            }
            return row;
        }
    };

    /** The look of the second line of every item. */
    public static class TwoLinesLayout {
        /**
         * Only the second line's text colour can be set in this stub, whereas B4A's TwoLinesLayout
         * also lets the first label, the item height and the background be styled.
         */
        public final SecondLabelLook SecondLabel = new SecondLabelLook();
    }

    public static class SecondLabelLook {
        Integer color;

        public void setTextColor(int color) {
            this.color = color;
        }
    }

    @Override
    public void innerInitialize(final BA ba, String eventName, ListView view) {
        super.innerInitialize(ba, eventName, view);
        view.setAdapter(adapter);
        final String e = eventName.toLowerCase(BA.cul) + "_itemclick";
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ba.raiseEvent(ListViewWrapper.this, e, position, items.get(position)[2]);
            }
        });
    }

    public void AddTwoLines2(CharSequence text1, CharSequence text2, Object value) {
        items.add(new Object[] {text1, text2, value});
        adapter.notifyDataSetChanged();
    }

    public void Clear() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public int getSize() {
        return items.size();
    }

    public TwoLinesLayout getTwoLinesLayout() {
        return twoLines;
    }
}
