/*
 * An ArrayAdapter whose items come from resultList, not from the superclass's own storage;
 * getCount and getItem both read that list. As the user types, AutoCompleteTextView runs the
 * filter. performFiltering calls PlaceAPI.autocomplete on the filter's worker thread, and
 * publishResults then swaps in the new list on the UI thread and notifies the view.
 */
package net.talrolor.panic.statewide.GooglePlaceAPI;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Suggests place descriptions for the typed text. resultList may also be replaced from outside,
 * followed by notifyDataSetChanged.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {

    public ArrayList<String> resultList = new ArrayList<>();
    public PlaceAPI mPlaceAPI = new PlaceAPI();
    private final Context context;

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    @Override
    public int getCount() {
        // The field is public and can be set to null from outside, so a null list counts as empty
        // instead of throwing.
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves the count at 0, and publishResults treats that as no
                // suggestions.
                if (constraint != null) {
                    ArrayList<String> places = mPlaceAPI.autocomplete(context, constraint.toString());
                    results.values = places;
                    results.count = places.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // No predictions, or a failed request, leaves resultList unchanged and only
                // invalidates, so getCount still reports the previous suggestions.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
