/*
 * Binds property rows from the same template as SortListView but keeps no sort map and sends
 * nothing to the handler. Each ascending or descending button flips independently between selected
 * and unselected images. The state is stored only in the button's String tag, "1" or "0", so both
 * directions can be on at once.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.properties.PropData;

import java.util.List;

import xone.utils.StringUtils;

public class SortListViewLayout extends LinearLayout
{
	private List<PropData> _list;
	/**
	 * Built in the constructor and bound to the same list that getCount and getItem read.
	 */
	private SortListAdapter _adapter;
	private Handler _handler;
	
	public SortListViewLayout(Context context, Handler handler, List<PropData> list) {
		super(context);
		this._list = list;
		this._handler = handler;		
		_adapter = new SortListAdapter();
	}
	
    public class SortListAdapter extends BaseAdapter implements OnClickListener {
    	public SortListAdapter() { 	}    	    	
    	
		public int getCount() {
			return SortListViewLayout.this._list.size();
		}

		public Object getItem(int arg0) {
			return SortListViewLayout.this._list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}
		
		private View createView (int position, View convertView, ViewGroup parent){
            if (parent == null)
                return null;
			
            View view = null;
            
            try {
            	// Inflates the template only when no recycled row is offered. Recycled rows keep
            	// whatever tags and images they last had.
            	if (convertView == null)
            		convertView = View.inflate(getContext(), R.layout.sorttemplateitem, null);

            	ImageButton bt = (ImageButton)convertView.findViewById(R.id.sortitemasc);
            	if (bt != null)
            		bt.setOnClickListener(this);            		
            	
            	bt = (ImageButton)convertView.findViewById(R.id.sortitemdesc);
            	if (bt != null)
            		bt.setOnClickListener(this);            		
            	
            	CheckBox chk = (CheckBox)convertView.findViewById(R.id.sortitemcheck);
            	// The checkbox shares this listener, but onClick has no case for its id, so its
            	// click changes nothing in this class.
            	if (chk != null)
            		chk.setOnClickListener(this);            		
            	
            	TextView txt  = (TextView)convertView.findViewById(R.id.sortitemtext);
            	if (txt != null) {
            		txt.setText(SortListViewLayout.this._list.get(position).getPropTitle());
            		txt.setClickable(false);
            	}
    			            		
    			view = convertView;
            }
            catch (Exception ex) {}
            
            return view;
        }		

        public View getView(int position, View convertView, ViewGroup parent) {
   		 	// A null list yields a null view.
   		 	return (SortListViewLayout.this._list == null? null : createView(position, convertView, parent));
        }		

		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sortitemasc: {
					// A tag equal to "1" means selected, and the click switches it to "0" with the
					// unselected image. Any other tag makes the click select the button.
					if (StringUtils.StringsAreEqual((String)v.getTag(), "1")) {
						((ImageButton)v).setImageResource(R.drawable.sortascnosel);
						v.setTag("0");
					}
					else {
						((ImageButton)v).setImageResource(R.drawable.sortasc);
						v.setTag("1");
					}
					break;					
				}
				// Handled apart from the ascending button, so selecting one never clears the
				// other.
				case R.id.sortitemdesc: {
					if (StringUtils.StringsAreEqual((String)v.getTag(), "1")) {
						((ImageButton)v).setImageResource(R.drawable.sortdescnosel);
						v.setTag("0");
					}
					else {
						((ImageButton)v).setImageResource(R.drawable.sortdesc);
						v.setTag("1");
					}		
					
					break;					
				}					
			}
		}		
    }	
}
