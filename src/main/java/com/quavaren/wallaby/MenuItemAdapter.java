/*
 * Renders Feature entries as menu rows, reusing recycled rows through a SimpleHolder stored as the
 * view tag. The full menu shows names as given, while the simple menu uppercases them in the
 * locale captured at construction.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<Feature> {
	
	public static class SimpleHolder {
		public TextView name;
	}
	
	public final LayoutInflater _layoutInflater;
    public final int _textColor;
    public final boolean fullMenu;
    public final Locale defaultLocale;
	
	public MenuItemAdapter(Context context, int textColor, boolean fullMenu) {
		super(context, 0);
		_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _textColor = textColor;
        defaultLocale = Locale.getDefault();
        this.fullMenu = fullMenu;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		final int layoutId;
		if (convertView == null) {
			if (fullMenu) {
				// The layout is picked only when inflating a new row, so a recycled convertView is
				// assumed to come from this same adapter and mode.
				layoutId = com.radio.station.WAVA.FM.R.layout.item_menu_full;
			} else {
				layoutId = com.radio.station.WAVA.FM.R.layout.menu_simple_list_item;
			}
			convertView = _layoutInflater.inflate(layoutId, parent, false);
		}
		
		final SimpleHolder holder;
		// A recycled row reuses its tagged holder. A new holder looks up android.R.id.text1 and
		// applies the text color once, so both layouts must contain that id.
		if (convertView.getTag() instanceof SimpleHolder) {
            holder = (SimpleHolder) convertView.getTag();
        } else {
            holder = new SimpleHolder();
            holder.name = convertView.findViewById(android.R.id.text1);
            holder.name.setTextColor(_textColor);
            convertView.setTag(holder);
        }
        
        final Feature item = getItem(position);
		// A null item leaves the row's previous text in place.
		if (item != null) {
		    final CharSequence displayName;
		    if (fullMenu) {
		        displayName = item._name;
		    } else {
		        displayName = item._name.toUpperCase(defaultLocale);
		    }
			holder.name.setText(displayName);
		}

		return convertView;
	}
}
