/*
 * Stand-in for preference-v7's PreferenceViewHolder, which no registry here serves: it holds the
 * row view of a bound preference and looks views up in it.
 */
package android.support.v7.preference;

import android.view.View;

/**
 * Unlike preference-v7's, not a RecyclerView.ViewHolder.
 */
public class PreferenceViewHolder {
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
