/*
 * Backs an auto-complete dropdown. Its Filter builds a fresh list on the filter's worker thread.
 * publishResults then swaps that list in on the UI thread and notifies the view, and getView
 * renders each entry as a one-line text row. The domain list is read from a static field of
 * Login_RegActivity, so suggestions follow whatever that field holds at filtering time.
 */
package com.obratix.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obratix.android.activity.Login_RegActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Email suggestions: the name typed before "@" joined with each known mail domain that matches
 * what is typed after it.
 */
public class AutoCompletedViewAdapter extends BaseAdapter implements Filterable {
   private final Context context;
   /**
    * Replaced whole by publishResults and never edited in place; it starts empty, so getCount is
    * zero before the first filtering.
    */
   private List<String> suggestions = new ArrayList<String>();

   public AutoCompletedViewAdapter(Context context) {
      this.context = context;
   }

   public int getCount() {
      return suggestions.size();
   }

   public Object getItem(int position) {
      return suggestions.get(position);
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row is reused when given; the cast holds because every row this adapter creates
      // is the framework's one-line dropdown TextView.
      TextView view = (TextView) convertView;
      if(view == null) {
         view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
      }
      view.setText(suggestions.get(position));
      return view;
   }

   public Filter getFilter() {
      return new Filter() {
         protected FilterResults performFiltering(CharSequence constraint) {
            List<String> list = new ArrayList<String>();
            // Null or empty input gives an empty list, which clears the dropdown.
            if(constraint != null && constraint.length() > 0) {
               String typed = constraint.toString();
               int at = typed.indexOf('@');
               String name = at < 0 ? typed : typed.substring(0, at);
               String domain = at < 0 ? "@" : typed.substring(at);
               for(String suffix : Login_RegActivity.emailSuffixes) {
                  if(suffix.startsWith(domain)) {
                     list.add(name + suffix);
                  }
               }
            }
            FilterResults results = new FilterResults();
            results.values = list;
            results.count = list.size();
            return results;
         }

         @SuppressWarnings("unchecked")
         protected void publishResults(CharSequence constraint, FilterResults results) {
            suggestions = (List<String>) results.values;
            notifyDataSetChanged();
         }
      };
   }
}
