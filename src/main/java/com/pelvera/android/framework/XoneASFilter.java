/*
 * Builds a vertical panel of filter inputs from the "field" children of a collection's "asfilter"
 * node, placing the inputs in RelativeLayout rows. Each field becomes one input chosen by its type
 * and attributes: a checkbox, a read-only text with a picker button, a date text with a picker
 * icon, or an editable text with delete and undo buttons. Inputs are inflated from layout
 * templates and tagged with the field name, and their default values first pass through
 * EvaluateMacro, which expands date macros. Clicks on the picker buttons record the property and
 * its text view on the parent activity and then show a dialog there; the delete button clears the
 * text.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

/**
 * Control de insercion de descriptor de filtros.
 */
public class XoneASFilter extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private String _filter;
	/**
	 * Parent activity that receives the selected property and view in onClick and shows the picker
	 * dialogs.
	 */
	private XoneBaseActivity _parent;
	/**
	 * The collection's "asfilter" node, or null if it has none, in which case the constructor adds
	 * no rows.
	 */
	private XmlNode _filterNode;

    /**
     * Builds the filter panel from the collection's "asfilter" node, with one RelativeLayout row
     * per group of fields. The context must be a list screen (MainListCollection or
     * MapCollListCollection): it is cast here and later used to open the picker dialogs. If there
     * is no "asfilter" node, the panel stays empty.
     */
    public XoneASFilter(Context context, XoneDataCollection collData) {
        super(context);

		setOrientation(LinearLayout.VERTICAL);
        // Throws ClassCastException unless the context is a XoneBaseActivity.
        _parent = (XoneBaseActivity) context;
        
        _filter = null;
        _filterNode = collData.getProperties().SelectSingleNode("asfilter");
		
		if ( _filterNode!=null ) {
			XmlNode nd;
			
			XmlNodeList lstFields = _filterNode.SelectNodes("field");
			// In portrait each input is 90% of the screen width (1080 px gives 972 px); in
			// landscape inputs wrap their content.
			int nFixedWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				nFixedWidth = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.9);
			}

			// The same layout params object is shared by every row added to this panel.
			LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(nFixedWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			RelativeLayout rl = new RelativeLayout(context);
			addView(rl, lpMain);
			
			View v;

			// View ids start at 10000, and lastid rises once per field even when no view is made,
			// so lastid-1 is always the id given to the previous field.
			int lastid = 10000;
			// Informar segun el tipo de dato (field) el control necesario
			int orienta = context.getResources().getConfiguration().orientation;

			if ( lstFields!=null ) {
				for (int i=0; i<lstFields.count(); i++) {
					nd = lstFields.get(i);
                    
					v = AddNewNodeToFilter(context, rl, collData, nd, lastid);
					if ( v!=null ) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nFixedWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						// The second and later inputs in a row are placed right of the previous
						// field's view; the first input in a row is pinned to the left edge.
						if ( rl.getChildCount()>0 ) {
							lp.addRule(RelativeLayout.RIGHT_OF, lastid-1);
						} else {
							lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						}
						rl.addView(v, lp);
	                }
					
					// A new row starts after each field except the last, unless the field has
					// newline="false" and the screen is in landscape. For example, in landscape a
					// field A with newline="false" and a field B share one row, while in portrait
					// A and B always get separate rows.
					if ( (!StringUtils.StringsAreEqual("false", nd.getAttrValue("newline")) || 
						 orienta==Configuration.ORIENTATION_PORTRAIT) && lstFields.count() > i+1 ) {
						rl = new RelativeLayout(context);
						addView(rl, lpMain);
					}
					
					lastid++;
				} 
			} 
		}
		
	
	}

	/**
	 * Looks for an input already in the given parent under the tag "##ITEM##" plus the property
	 * name and returns it. Otherwise it inflates the template without a parent and tags it, so the
	 * caller still has to add it.
	 */
	private LinearLayout getItemLayout(Context context, ViewGroup parent, int id, String sProp) {
		StringBuilder sTag = new StringBuilder("##ITEM##");
		sTag.append(sProp);
		
		LinearLayout v = (LinearLayout) parent.findViewWithTag(sTag.toString());
		if ( v==null ) {
			v = (LinearLayout) LinearLayout.inflate(context, id, null);
			v.setTag(sTag.toString());
		}
		return v;
	}
	
    /**
     * Returns the input unchanged when it is no known macro, and null for null input or when any
     * step throws. Each named macro is accepted bare or wrapped in "##".
     */
    private String EvaluateMacro(String sMacro, String format, String[] parameters) {
    	String sreturn = sMacro;
    	
    	if ( sMacro==null ) return null;
    	try {
            if ( sMacro.equals("FIRSTMONTHDAY") || sMacro.equals("##FIRSTMONTHDAY##") ) {
            	Calendar cal = Calendar.getInstance();
                // Only the day changes and the time of day stays as it is, but only the date part
                // is formatted.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                
    			sreturn = Utils.getDateFormatLocale(_parent, cal.getTime());
    			
    		} else if ( sMacro.equals("FIRSTYEARDAY") || sMacro.equals("##FIRSTYEARDAY##") ) {
            	Calendar cal = Calendar.getInstance();
    			
                cal.set(Calendar.DAY_OF_YEAR, 1);

    			sreturn = Utils.getDateFormatLocale(_parent, cal.getTime());
    			
            } else if ( sMacro.equals("LASTMONTHDAY") || sMacro.equals("##LASTMONTHDAY##") ) {
            	Calendar cal = Calendar.getInstance();
    			
                // getActualMaximum gives the real last day of the current month, from 28 to 31.
                cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));

                sreturn = Utils.getDateFormatLocale(_parent, cal.getTime());
                
    		} else if ( sMacro.equals("TODAY") || sMacro.equals("##TODAY##") ) {
                // Format "##FFVAL##" gives today at 00:00:00 and "##FTVAL##" gives today at
                // 23:59:59; a null or any other format gives the date alone.
                if ( format==null ) {
    				sreturn = Utils.getDateFormatLocale(_parent, Calendar.getInstance().getTime());
                	
                } else if ( format.equals("##FFVAL##") ) {
    				sreturn = Utils.getDateFormatLocale(_parent, Calendar.getInstance().getTime())+" 00:00:00";
                	
                } else if ( format.equals("##FTVAL##") ) {
    				sreturn = Utils.getDateFormatLocale(_parent, Calendar.getInstance().getTime())+" 23:59:59";
                } else {
    				sreturn = Utils.getDateFormatLocale(_parent, Calendar.getInstance().getTime());
                }
                
    		} else if ( sMacro.equals("NOW") || sMacro.equals("##NOW##") ) {
                sreturn = Utils.getDateTimeFormatLocale(_parent, Calendar.getInstance().getTime());
                
    		} else if ( sMacro.equals("DATEADD") || sMacro.equals("DATEDIFF") ) {
    			// Takes exactly two parameters; with any other count the macro name, such as
    			// "DATEADD", is returned as it stands.
    			if ( parameters.length==2 ) {
    				String param1;
    				String param2 = null;
    				
    				// Both parameters are expanded recursively, so the first may be a macro such
    				// as TODAY, while a plain number like "7" comes back unchanged and is then
    				// parsed.
    				param1 = EvaluateMacro(parameters[0], format, null);

    				param2 = EvaluateMacro(parameters[1], format, null);
    				SimpleDateFormat sdfSource;
    				
    				// The parse pattern depends on the separator in the first date. "05-03-2024"
    				// is parsed as dd-MM-yyyy, and anything else as dd/MM/yyyy.
    				if ( param1.indexOf("-")>=0 ) sdfSource = new SimpleDateFormat("dd-MM-yyyy");
    				else sdfSource = new SimpleDateFormat("dd/MM/yyyy");
    				
    				// The count is not trimmed, so " 7" makes parseInt throw and the whole macro
    				// returns null.
    				int nday = Integer.parseInt(param2);
    				
                	Calendar cal = Calendar.getInstance();
                	cal.setTime(sdfSource.parse(param1));

                	// DATEADD adds the days; DATEDIFF subtracts them and so also returns a date,
                	// not a count.
                	if ( sMacro.equals("DATEADD") ) cal.add(Calendar.DAY_OF_YEAR, nday);
                	else cal.add(Calendar.DAY_OF_YEAR, nday * -1);

    				sreturn = Utils.getDateFormatLocale(_parent, cal.getTime());
    			}
    			
    		} else if ( sMacro.indexOf("(")>=0 && sMacro.indexOf(")")>=0 ) {
    			int openIndex = sMacro.indexOf("(");
    			int closeIndex = sMacro.indexOf(")");
    			String sfunc;
    			if ( sMacro.startsWith("##") ) sfunc = sMacro.substring(2, openIndex);
    			else sfunc = sMacro.substring(0, openIndex);
    			
    			String[] sparams = sMacro.substring(openIndex+1, closeIndex).split(",");
				sreturn = EvaluateMacro(sfunc, format, sparams);
    		}
            
        } catch (Exception e) {
        	sreturn = null;
        }

    	return sreturn;
    }
    
	/**
	 * Expects the value to be a String. The current text is overwritten only when it is empty, so
	 * a reused view keeps what it already shows; on any exception the view found so far, possibly
	 * null, is returned.
	 */
	private View setDateItem(Context context, ViewGroup parent, String sProp, String sLabel, Integer nLabelWith, Object value) {
		LinearLayout v=null;
		
		try {
			Boolean bOnlyTime = false;
			StringBuilder sDate=null;
			
			if ( value!=null ) {
				String sTmp = (String) value;
                if ( sTmp.length()>0 ) {
                	try {
                		sDate = new StringBuilder(sTmp);
                	} catch (Exception e) {
                	}
                }
			}
			
			v = getItemLayout(context, parent, R.layout.filterdatetemplate, sProp);
			TextView label = (TextView)v.getChildAt(0);
			// A label width of 0 hides the label, and the same number also sets the text's minimum
			// width below.
			if ( nLabelWith==0 ) {
				label.setVisibility(View.GONE);
				
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

	        TextView txt = (TextView)v.getChildAt(1);
	        String sOldText = (String)txt.getText();
	        
	        if ( StringUtils.IsEmptyString(sOldText) ) { 
		        if ( sDate==null ) txt.setText(null);
		        else txt.setText(sDate.toString());
	        }
	        
	        txt.setTag(sProp);
	        txt.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

			Rect bounds = new Rect();
			TextPaint textPaint = txt.getPaint();
			// The minimum width is the width of "M" times the field's width setting, so a 20 px
			// "M" and the default width of 12 give 240 px.
			textPaint.getTextBounds("M", 0, 1, bounds);
	        txt.setMinWidth( (bounds.right-bounds.left)*nLabelWith );

			if ( bOnlyTime ) txt.setVisibility(View.GONE);
			
			// The third child is the picker icon. It is tagged with the property name and sends
			// its clicks to onClick.
			ImageView img = (ImageView) v.getChildAt(2);
			img.setTag(sProp);
			img.setOnClickListener(this);
			img.setVisibility(View.VISIBLE);
			if ( bOnlyTime ) img.setVisibility(View.GONE);
	        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * bValue starts false, and a Long value sets it to true when it is nonzero. Any cast failure
	 * is caught and the view found so far is returned.
	 */
	private View setCheckBoxItem(Context context, ViewGroup parent, String sProp, String sLabel, Integer nLabelWith, Object value) {
		LinearLayout v=null;
		
		try {
			Boolean bValue=false;
			
			if ( value instanceof Double || value instanceof Float ) Boolean.valueOf(Double.doubleToRawLongBits((Double)value)!=0);
			else bValue = (Long)value!=0;
			
			v = getItemLayout(context, parent, R.layout.filtercheckboxtemplate, sProp);
			
			CheckBox chk = (CheckBox)v.getChildAt(0);
	        chk.setText(sLabel);
	        chk.setChecked(bValue);
	        chk.setTag(sProp);
	        chk.setOnCheckedChangeListener(this);

			Rect bounds = new Rect();
			TextPaint textPaint = chk.getPaint();
			textPaint.getTextBounds("M", 0, 1, bounds);
	        chk.setMinWidth( (bounds.right-bounds.left)*nLabelWith );
			
	        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * The current text is replaced only when empty, and a text watcher is given the initial value.
	 * When both delete and undo buttons exist, an empty value shows undo and any other value shows
	 * delete.
	 */
	private View setEditItem(Context context, ViewGroup parent, String sProp, String sLabel, Integer nLabelWith, Object value) {
		LinearLayout v=null;
		
		try {
			v = getItemLayout(context, parent, R.layout.filterviewitems, sProp);

			TextView label = (TextView)v.getChildAt(0);
			if ( nLabelWith==0 ) {
				label.setVisibility(View.GONE);
				
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			EditText txt = (EditText)v.getChildAt(1);
	        
			String sValue = null;
			if ( value!=null ) sValue = String.valueOf(value);

	        String sOldText = Utils.getValueFromView(txt);
	        if ( StringUtils.IsEmptyString(sOldText) ) { 
		        txt.setText(sValue);
	        }

	        txt.setTag(sProp);
	        txt.setFocusable(true);
	        txt.addTextChangedListener(new EditViewTextWatcher(null, txt, sValue, null));
	        txt.setGravity(Gravity.LEFT);
	        

			Rect bounds = new Rect();
			TextPaint textPaint = txt.getPaint();
			textPaint.getTextBounds("M", 0, 1, bounds);
	        txt.setMinWidth( (bounds.right-bounds.left)*nLabelWith );
	        
	        
	        ImageButton imgDel = (ImageButton)v.findViewById(R.id.editdelete);
	        ImageButton imgUndo = (ImageButton)v.findViewById(R.id.editundo);
	        
	        if ( imgDel!=null && imgUndo!=null ) {
			    imgDel.setTag(sProp);
			    imgUndo.setTag(sProp);
				if ( StringUtils.IsEmptyString(sValue) ) {
					imgDel.setVisibility(View.GONE);
					imgUndo.setVisibility(View.VISIBLE);
						
				} else {
					imgDel.setVisibility(View.VISIBLE);
					imgUndo.setVisibility(View.GONE);
				}
	
				imgDel.setOnClickListener(this);
				imgUndo.setOnClickListener(this);
	        }
	        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * The text box is disabled, so it can only be filled through the picker. The button is tagged
	 * with the dropcoll name, and onClick reads the property from the text view's tag.
	 */
	private View setEditInlineItem(Context context, ViewGroup parent, String sProp, String sLabel, Integer nLabelWith, Object value, String sDropColl) {
		LinearLayout v=null;
		
		try {
			v = getItemLayout(context, parent, R.layout.filtercombotemplate, sProp);

			TextView label = (TextView)Utils.getViewFirstID(v, R.id.editcombolabel);
			if ( nLabelWith==0 ) {
				label.setVisibility(View.GONE);
				
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			EditText txt = (EditText)Utils.getViewFirstID(v, R.id.editcombotext);
			
			String sValue = null;
			if ( value!=null ) sValue = String.valueOf(value);

	        String sOldText = Utils.getValueFromView(txt);
	        if ( StringUtils.IsEmptyString(sOldText) ) txt.setText(sValue);

	        txt.setEnabled(false);
	        txt.setFocusableInTouchMode(true);
	        txt.setTag(sProp);
	        txt.setFocusable(true);
			
	        ImageView img = (ImageView)Utils.getViewFirstID(v, R.id.editcombobutton);
	        
			if ( img!=null ) {
				img.setTag(sDropColl);
				img.setVisibility(View.VISIBLE);
				
				img.setOnClickListener(this);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Requires a non-empty "name" attribute and returns null otherwise. The label is the node
	 * text, else the field's "title" property, else the name. The checks run in a fixed order:
	 * type "NC" first, then a non-empty "dropcoll", then a type starting with "D", and an edit box
	 * otherwise. Any exception gives null, and the view receives id lastid.
	 */
	private View AddNewNodeToFilter(Context context, RelativeLayout rl, XoneDataCollection collData, XmlNode nd, int lastid) {
        View v=null;
        String fldname;
        String name;
        String value;
		String optname;
		
		if ( collData==null || nd==null ) return null;
		
		try {
			name = nd.getAttrValue("name");
	        if ( StringUtils.IsEmptyString(name) ) return null;
	        
	        fldname = nd.getAttrValue("fldname");
	        nd.getAttrValue("oper");
	        // Ancho por defecto: 12
	        Integer nWidth = 12;
	        String sWidth = nd.getAttrValue("width");
	        if ( !StringUtils.IsEmptyString(sWidth) ) {
	        	try {
	        		// A width that is not a number keeps the default of 12.
	        		nWidth = Integer.valueOf(sWidth.trim());
	        	} catch (NumberFormatException e) {
	        	}
	        }
	        optname = nd.getText();
			if ( StringUtils.IsEmptyString(optname) ) optname = collData.FieldPropertyValue(fldname, "title");

			if ( StringUtils.IsEmptyString(optname) ) optname = name;
	    
	        value = nd.getAttrValue("value");
	        // The default value is expanded with no format, so TODAY yields the plain date.
	        value = EvaluateMacro(value, null, null);
	        
			String sType = collData.FieldPropertyValue(fldname, "type");
			// A field with no type is treated as "T", which gets the edit box.
			if ( StringUtils.IsEmptyString(sType) ) sType = "T";
			
			if ( sType=="NC" ) v = setCheckBoxItem(context, rl,	name, optname, nWidth, value);

            else if ( !TextUtils.isEmpty(nd.getAttrValue("dropcoll")) ) 
            	v = setEditInlineItem(context, rl,	name, optname, nWidth, value, nd.getAttrValue("dropcoll"));

            else if ( sType.startsWith("D") ) v = setDateItem(context, rl,	name, optname, nWidth, value);
            
			else v = setEditItem(context, rl,							name, optname, nWidth, value);	// Por defecto serán T
			if ( v!=null ) v.setId(lastid);
			
		} catch (Exception e) {
	        v = null;
		}
        
        return v;
	}

	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	
	/**
	 * Dispatches on the clicked view's id. The related text view is found with
	 * Utils.getViewFirstID, starting from the clicked view, and a missing tag ends the handling.
	 */
	public void onClick(View v) {
		// Every exception raised while handling a click is ignored.
		try {
			switch ( v.getId() ) {
				case R.id.editcombobutton: {
					View vtxt = Utils.getViewFirstID(v, R.id.editcombotext);
					String sProp = (String)vtxt.getTag();
					if ( StringUtils.IsEmptyString(sProp) ) break;
					
					// The property and text view are stored on the parent before dialog 2002 is
					// shown; the date button below does the same before dialog 2000.
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);
					
					_parent.showDialog(2002);
					
					break;
				}
				
				case R.id.editdatebutton: {
					View vtxt = Utils.getViewFirstID(v, R.id.editdatetext);
					String sProp = (String)vtxt.getTag();
					if ( StringUtils.IsEmptyString(sProp) ) break;
					
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);
					
					_parent.showDialog(2000);
					
					break;
				}
					
				case R.id.editdelete: {
					View vtxt = Utils.getViewFirstID(v, R.id.edittext);
					if ( vtxt==null ) break;
					
					String sProp = (String)vtxt.getTag();
					if ( StringUtils.IsEmptyString(sProp) ) break;
					
					String sValue = null;
					
					((EditText)vtxt).setText(sValue);

			        ImageButton btUndo = (ImageButton)Utils.getViewFirstID(v, R.id.editundo);
			        btUndo.setBackgroundResource(R.drawable.undo_icon);

			        v.setVisibility(View.GONE);
			        btUndo.setVisibility(View.VISIBLE);
			        
					break;
				}
				
				case R.id.editundo: {
					View vtxt = Utils.getViewFirstID(v, R.id.edittext);
					if ( vtxt==null ) break;
					
					break;
				}
				
			}
		} catch (Exception e) {
		}
	}
	
}
