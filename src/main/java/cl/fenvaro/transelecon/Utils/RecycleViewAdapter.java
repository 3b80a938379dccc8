/*
 * Counts items by the size of entradas, or 0 when that list is null. Binding passes each position
 * to the holder's setDataOnView, so each holder subclass looks up and shows its own data.
 */
package cl.fenvaro.transelecon.Utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewGenericViewHolder> {


    private ArrayList<?> entradas;

    public RecycleViewAdapter(ArrayList<?> entradas) {

        this.entradas=entradas;
    }

    @Override
    public RecycleViewGenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecycleViewGenericViewHolder holder, int position) {

        holder.setDataOnView(position);
    }

    @Override
    public int getItemCount() {

        return this.entradas==null? 0 : this.entradas.size();
    }
}
