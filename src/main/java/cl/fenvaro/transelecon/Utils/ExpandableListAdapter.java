/*
 * Backs an expandable list with three parallel lists: the group ids decide how many groups exist,
 * the group data is what getGroup returns, and each group's children list supplies its child count
 * and items. Positions serve as ids, so the ids are not stable. getGroupView and getChildView only
 * inflate the given layouts, reusing convertView when one is supplied, and return them without
 * filling in any data.
 */
package cl.fenvaro.transelecon.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;

public abstract class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private ArrayList<?> entradas_cabezera_id;
    private ArrayList<?> entradas_cabezera_data;
    private ArrayList<ArrayList<?>> entradas_hijos;
    private int header_layout;
    private int child_layout;


    public ExpandableListAdapter(Context context, ArrayList<?> entradas_cabezera_id, ArrayList<?> entradas_cabezera_data, ArrayList<ArrayList<?>> entradas_hijos, int header_layout, int child_layout) {
        this.context = context;
        this.entradas_cabezera_id = entradas_cabezera_id;
        this.entradas_cabezera_data = entradas_cabezera_data;
        this.entradas_hijos = entradas_hijos;
        this.header_layout = header_layout;
        this.child_layout = child_layout;
    }


    @Override
    public int getGroupCount() {
        // Counted from the id list while getGroup reads the data list, so both lists must have the
        // same length.
        return entradas_cabezera_id.size();
    }

    @Override
    public int getChildrenCount(int padre) {

        try{
            // A missing or null child list at that index is logged and reported as zero children.
            return entradas_hijos.get(padre).size();

        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }

    }

    @Override
    public Object getGroup(int padre) {
        return entradas_cabezera_data.get(padre);
    }

    @Override
    public Object getChild(int padre, int hijo) {

        try{
            return entradas_hijos.get(padre).get(hijo);
        }catch (Exception e){
            e.printStackTrace();
            // An invalid index returns the Integer 0 instead of throwing.
            return 0;
        }

    }

    @Override
    public long getGroupId(int padre) {
        return padre;
    }

    @Override
    public long getChildId(int padre, int hijo) {
        // The child id is only its position within its group, so children of different groups
        // share ids.
        return hijo;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int padre, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params on the root of the layout are not
            // applied.
            convertView = layoutInflater.inflate(header_layout, null);
        }

        return convertView;
    }

    @Override
    public View getChildView(int padre, int hijo, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(child_layout, null);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int padre, int hijo) {
        return true;
    }
}
