/*
 * Shows one row per property with ascending and descending buttons, and turns the user's choices
 * into a sort string posted to the caller's handler. The adapter binds each row from a template,
 * tags the row with the property name and restores both buttons from _SortItems. Button clicks
 * flow through onClick to updateButtons, which changes the map. applySort then sends a message
 * with arg1 101 and a "sort" entry such as "name ASC,price DESC". _bisClickButton is shared by
 * onClick and onCheckedChanged so that checkbox updates made during a click are ignored.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.properties.PropData;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class SortListView extends ListView
{
	private List<PropData> _list;
	private Handler _handler;
	private MainListCollection _mainParent;
	/**
	 * Maps property name to the id of the selected button (sortitemasc or sortitemdesc), and the
	 * LinkedHashMap keeps first-insertion order, which fixes the order of terms in the sort
	 * string. Replacing a key keeps its slot: select A asc, then B desc, then A desc, and the map
	 * stays A then B, giving "A DESC,B DESC".
	 */
	private LinkedHashMap<String, Integer> _SortItems;
	
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private GestureDetector _gestureDetector;
	
	@Override    
	public boolean onTouchEvent(MotionEvent ev) {
	        return super.onTouchEvent(ev);
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener  {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	// Moves the list by the vertical distance reported for this step of the drag, with no
        	// horizontal movement.
        	SortListView.this.scrollBy (0, (int)distanceY);
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning true reports the fling as handled without moving the list.
            return true;
        }        
    }
	
	/**
	 * The handler receives every sort update from applySort, and the list supplies rows by
	 * position.
	 */
	public SortListView(Context context, Handler handler, List<PropData> list) {
		super(context);
		this._list = list;
		this._handler = handler;		
		this._SortItems = new LinkedHashMap<String, Integer>();
		this.setAdapter (new SortListAdapter());
		this.setTextFilterEnabled (false);
		_gestureDetector = new GestureDetector(new MyGestureDetector());
		this.setOnItemClickListener(new OnItemClickListener() {
	      	public void onItemClick(AdapterView<?> l, View v, int position, long id)  {		        	        			
				try {
					String sID = (String)v.getTag();					
				}
				catch (Exception ex) {
				}
	      	}
		});			
	}
	
    public class SortListAdapter extends BaseAdapter implements OnClickListener, CompoundButton.OnCheckedChangeListener {
    	/**
    	 * True only while onClick runs, so that onCheckedChanged ignores the setChecked call made
    	 * inside updateButtons.
    	 */
    	private Boolean _bisClickButton;
    	
    	public SortListAdapter() { 	
    		_bisClickButton = false;
        }    	    	
    	
		public int getCount() {
			return SortListView.this._list.size();
		}

		public Object getItem(int arg0) {
			return SortListView.this._list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}
		
		private View createView (int position, View convertView, ViewGroup parent){
            if (parent == null)
                return null;
			
            View view = null;
            
            try {
            	// Recycled rows are reused, so every row state below is rewritten on each bind
            	// rather than assumed from inflation.
            	if (convertView == null) {
            		convertView = View.inflate(getContext(), R.layout.sorttemplateitem, null);
            	}
            	String sName = SortListView.this._list.get(position).getPropName();
            	// The row tag holds the property name, and updateButtons and onCheckedChanged read
            	// it through the button's parent, so the buttons must be direct children of this
            	// row view.
            	convertView.setTag(sName);
            	Integer nSort = SortListView.this._SortItems.get(sName);

            	ImageButton bt = (ImageButton)convertView.findViewById(R.id.sortitemasc);
            	if (bt != null) {
            		// Tag 0 means not selected and 1 means selected. Every bind sets both
            		// buttons' tags and images from _SortItems.
            		toggleButtons(bt, (nSort != null && nSort.intValue() == R.id.sortitemasc) ? 1 : 0);
            		bt.setOnClickListener(this);            		
            	}
            	
            	bt = (ImageButton)convertView.findViewById(R.id.sortitemdesc);
            	if (bt != null) {
            		toggleButtons(bt, (nSort != null && nSort.intValue() == R.id.sortitemdesc) ? 1 : 0);
            		bt.setOnClickListener(this);            		
            	}            	
            	
            	CheckBox chk = (CheckBox)convertView.findViewById(R.id.sortitemcheck);
            	if (chk != null) {
            		// The checkbox stays hidden, but updateButtons still mirrors the button state
            		// into it.
            		chk.setVisibility(View.GONE);
            	}
            	
            	TextView txt  = (TextView)convertView.findViewById(R.id.sortitemtext);
            	if (txt != null) {
            		txt.setText(SortListView.this._list.get(position).getPropTitle());
            		txt.setClickable(false);
            	}
    			            		
    			view = convertView;
            }
            catch (Exception ex) {}
            
            return view;
        }		

        public View getView(int position, View convertView, ViewGroup parent) {
   		 	// A null list yields a null view instead of a lookup.
   		 	return (SortListView.this._list == null? null : createView(position, convertView, parent));
        }		

		/**
		 * Builds "name DIR" terms joined by commas in map order, e.g. {price→asc, date→desc} gives
		 * "price ASC,date DESC". Any value other than sortitemasc counts as DESC, and an empty map
		 * sends an empty string.
		 */
		private void applySort(){
			StringBuilder sOut = new StringBuilder();
			Iterator<String> keys = SortListView.this._SortItems.keySet().iterator();
			while (keys.hasNext()) {
				String itemName = keys.next();
				if (sOut.length() > 0)
					sOut.append (",");
				
				sOut.append (itemName);
				if (SortListView.this._SortItems.get(itemName) == R.id.sortitemasc)
					sOut.append (" ASC");
				else
					sOut.append (" DESC");
			}
			
			// The message comes from the handler's pool, arg1 101 identifies the action to the
			// receiver, and the string travels under the key "sort".
			Message msg = SortListView.this._handler.obtainMessage();
			msg.arg1 = 101;

			Bundle b = new Bundle();
			b.putString("sort", sOut.toString());
			
			msg.setData (b);

			// Seteamos el valor de la acción
			msg.arg1 = 101;
			
			SortListView.this._handler.sendMessage(msg);
		}
		
		/**
		 * A cmp of -1 tells the overload to flip the state read from the tag.
		 */
		private Boolean toggleButtons(View v) {
			return toggleButtons(v, -1);
		}
		
		/**
		 * cmp 0 deselects, any other non -1 value selects, and -1 flips the current Integer tag.
		 * The return value is the new selected state. Any id other than sortitemasc uses the
		 * descending images.
		 */
		private Boolean toggleButtons(View v, int cmp) {
			int vsel = 0;
			int vnosel = 0;
			Boolean bReturn;
			
			if (v.getId() == R.id.sortitemasc) {
				vsel = R.drawable.sortasc;
				vnosel = R.drawable.sortascnosel;
			}
			else {
				vsel = R.drawable.sortdesc;
				vnosel = R.drawable.sortdescnosel;				
			}
			
			if (cmp != -1)
				if (cmp == 0) {
					((ImageButton)v).setImageResource(vnosel);
					v.setTag(0);
					bReturn = false;
				}				
				else {
					((ImageButton)v).setImageResource(vsel);
					v.setTag(1);				
					bReturn = true;
				}
			else {
				// Requires an Integer tag, which createView sets before it attaches the click
				// listener.
				Integer nSelection = (Integer)v.getTag();
				if (new Integer(nSelection).intValue() == 1) {
					((ImageButton)v).setImageResource(vnosel);
					v.setTag(0);				
					bReturn = false;
				}
				else {
					((ImageButton)v).setImageResource(vsel);
					v.setTag(1);								
					bReturn = true;
				}
			}
			
			return bReturn;
		}
		
		/**
		 * Flips the clicked button and records or drops its property in the map. It forces the
		 * opposite button off and mirrors the state into the checkbox, then posts the sort.
		 * Example: price has asc on and desc is clicked, so the map becomes price→desc and "price
		 * DESC" is sent; clicking desc again removes price and sends "".
		 */
		private void updateButtons (View v) {
			CheckBox vCheck = (CheckBox) ((View)v.getParent()).findViewById(R.id.sortitemcheck);
			View vtoggle;

			if (v.getId() == R.id.sortitemasc)
				vtoggle = ((View)v.getParent()).findViewById(R.id.sortitemdesc); 
			else
				vtoggle = ((View)v.getParent()).findViewById(R.id.sortitemasc); 
			
			Boolean bval = toggleButtons(v);
			
			String ItemName = (String)((View)v.getParent()).getTag();						
			if (bval) {
				SortListView.this._SortItems.put(ItemName, v.getId());
			}
			else {
				if (SortListView.this._SortItems.containsKey(ItemName))
					SortListView.this._SortItems.remove(ItemName);
			}
			
			// Forcing the other button to 0 keeps at most one direction selected per row.
			toggleButtons (vtoggle, 0);
			
			// setChecked can fire onCheckedChanged, which returns early because _bisClickButton is
			// still true here.
			vCheck.setChecked(new Integer((Integer)v.getTag()).intValue() == 1);
			
			applySort();
		}
		
		public void onClick(View v) {
			_bisClickButton = true;
			switch (v.getId()) {
				case R.id.sortitemasc:
				case R.id.sortitemdesc: {
					updateButtons (v);					
					break;					
				}
			}
			_bisClickButton = false;
		}

		/**
		 * Outside a button click, either checkbox state clears both buttons and drops the row's
		 * entry. Only unchecking posts a new sort string.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {			
			if (!_bisClickButton) {
				View v1 = ((View)buttonView.getParent()).findViewById(R.id.sortitemasc);				
				View v2 = ((View)buttonView.getParent()).findViewById(R.id.sortitemdesc);
				
				if (isChecked) {
					this.toggleButtons (v1, 0);
					this.toggleButtons (v2, 0);
					
					String ItemName = (String)((View)v1.getParent()).getTag();					
					if (SortListView.this._SortItems.containsKey(ItemName))
						SortListView.this._SortItems.remove(ItemName);
					ItemName = (String)((View)v2.getParent()).getTag();					
					if (SortListView.this._SortItems.containsKey(ItemName))
						SortListView.this._SortItems.remove(ItemName);
				}
				else {
					this.toggleButtons (v1, 0);
					this.toggleButtons (v2, 0);		
					
					String ItemName = (String)((View)v1.getParent()).getTag();					
					if (SortListView.this._SortItems.containsKey(ItemName))
						SortListView.this._SortItems.remove(ItemName);
					ItemName = (String)((View)v2.getParent()).getTag();					
					if (SortListView.this._SortItems.containsKey(ItemName))
						SortListView.this._SortItems.remove(ItemName);
										
					applySort();
				}				
			}
		}
    }	
}
