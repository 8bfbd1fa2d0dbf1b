/*
 * String list adapter for dropdown suggestions whose rows and count come from its own objects list
 * rather than from the ArrayAdapter's internal list. On its first pass the filter copies objects
 * into originalValues, and every later pass filters a copy of that snapshot on a worker thread,
 * ignoring case. publishResults then replaces objects with the matches and refills the internal
 * list. Each read and copy of the snapshot is wrapped in lock.
 */
package com.obleria.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.obleria.R;

import java.util.ArrayList;
import java.util.List;

public class ReferenceListAdapter extends ArrayAdapter<String>
{
    private final Object  lock = new Object();

    private ReferenceFilter filter;
    private List<String> objects;
    private ArrayList<String> originalValues;

    Context context;
    int      resource;


    public ReferenceListAdapter(@NonNull Context context, int resource, List<String> objects)
    {
        // The list is not handed to the superclass, so the ArrayAdapter's own list starts empty;
        // getCount and getView read objects instead.
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.objects = objects;
    }

    @Override
    public int getCount()
    {
        return this.objects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        String referenceItem;
        View viewItem = convertView;
        if (viewItem == null)
        {
            // The view is inflated without attaching it to parent; the resource layout must
            // contain dropdown_item_line_tv, which receives the string.
            viewItem = LayoutInflater.from(context).inflate(this.resource, parent, false);
        }

        referenceItem = objects.get(position);

        if (referenceItem != null)
        {
            TextView textView = (TextView) viewItem.findViewById(R.id.dropdown_item_line_tv);
            textView.setText(referenceItem);
        }

        return viewItem;
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
            filter = new ReferenceFilter();
        return filter;
    }

    private class ReferenceFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            ArrayList<String> newValues;
            String filterString;
            FilterResults results = new FilterResults();

            Log.d("theH", "performFiltering: CharSequence: " + constraint);
            // The snapshot is taken once, on the first filter pass, so later passes start from the
            // list given to the constructor and not from an already narrowed objects.
            if (originalValues == null)
            {
                synchronized (lock)
                {
                    originalValues = new ArrayList<>(objects);
                }
            }

            // An empty or null constraint returns a copy of every original value.
            if (constraint == null || constraint.length() == 0)
            {
                synchronized (lock)
                {
                    newValues = new ArrayList<>(originalValues);
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            else
            {
                // Search the values
                filterString = constraint.toString().toLowerCase();
                synchronized (lock)
                {
                    newValues = new ArrayList<>(originalValues);
                }
                int count = newValues.size();
                Log.d("theH", "performFiltering: count: " + count);
                ArrayList<String> results1 = new ArrayList<>();

                // A value is kept if its lowercased text contains the lowercased constraint; for
                // example "bo" keeps "Boiler Room" and drops "Roof". Matches keep their original
                // order and casing.
                for (int i = 0; i < count; i++)
                {
                    String value = newValues.get(i);
                    String valueText = value.toLowerCase();

                    if (valueText.contains(filterString))
                    {
                            Log.d("theH", "performFiltering: value: add: " + value);
                            results1.add(value);
                    }
                    else
                    {
                        // Otherwise match against the single words of the value
                        String[] words = valueText.split(" ");

                        // The break stops after the first matching word, so a value is added at
                        // most once.
                        for (String word : words)
                        {
                            if (word.contains(filterString))
                            {
                                    Log.d("theH", "performFiltering: word: add: " + word);
                                    results1.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = results1;
                results.count = results1.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // objects switches to the result list before the count check, so on zero matches
            // getCount reports zero and the invalidate below leaves the dropdown empty.
            objects = (List<String>) results.values;

            if (results != null && results.count > 0)
            {
                Log.d("theH", "publishResults: " + results.values);

                // clear and add rebuild the ArrayAdapter's internal list; they do not touch
                // objects, which already holds the new matches.
                clear();
                for (String c : objects)
                {
                    add(c);
                    notifyDataSetChanged();
                }
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }
}
