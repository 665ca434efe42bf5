package com.pelvera.maps;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Stands in for the map screen of the maps module (com.pelvera.maps.XoneMapView, which the edit
 * form starts by name when the class is there), which can't be had along with its map tiles. It
 * shows the places it is given as a list, one row each: the description, the address and the
 * position. The extras "address", "coords" ("latitude##longitude", null when the place has none)
 * and "descriptions" are lists with the same index for the same place.
 */
public class XoneMapView extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> addrs = getIntent().getStringArrayListExtra("address");
		ArrayList<String> coords = getIntent().getStringArrayListExtra("coords");
		ArrayList<String> descs = getIntent().getStringArrayListExtra("descriptions");
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; coords != null && i < coords.size(); i++) {
			ArrayList<String> parts = new ArrayList<String>();
			if (descs != null && i < descs.size() && !TextUtils.isEmpty(descs.get(i)))
				parts.add(descs.get(i));
			if (addrs != null && i < addrs.size() && !TextUtils.isEmpty(addrs.get(i)))
				parts.add(addrs.get(i));
			if (coords.get(i) != null)
				parts.add(coords.get(i).replace("##", ", "));
			rows.add(TextUtils.join("\n", parts));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
