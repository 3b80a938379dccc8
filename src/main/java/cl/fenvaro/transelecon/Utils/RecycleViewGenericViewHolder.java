/*
 * Base holder for that adapter: each subclass wraps an item view and fills it for a position.
 */
package cl.fenvaro.transelecon.Utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecycleViewGenericViewHolder extends RecyclerView.ViewHolder {

    public RecycleViewGenericViewHolder(View view) {

        super(view);
    }
    public abstract void setDataOnView(int position);

}
