/*
 * Builds a wizard screen from a menu parent item: a 48 dp header with a fading caption and
 * previous/next buttons, above a horizontal scroll view with one page per child. Each page is a
 * list in mode 1 and an icon grid in any other mode. The inner handler goes to the scroll view and
 * to every page. It moves the selection on 302 and 303, refreshing caption and buttons, and
 * forwards 300 messages from page taps to the main handler. The header is found again by a tag
 * built from the parent's name.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvera.android.framework.MenuParentItem;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneHorizontalScrollView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.Vector;

public class verticalWizardView extends mainWizardView implements ViewSwitcher.ViewFactory{

	private xoneApp _app;
	private int _currentSelect;
	/**
	 * Per instance, so the messages forwarded as 300 go to the main handler given to this
	 * instance.
	 */
	private Handler _mainHandler;
	private int _oldSelect;
	private XoneHorizontalScrollView _scroll;
	private String _Name;
	
	/**
	 * Función auxiliar que recibe los eventos de los controles de la clase actual
	 */
	final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				switch(msg.arg1){
				case 302://la tecla seleccionada ha sido el anterior
					// Previous steps back one page, clamped at 0, so at the first page the header
					// is only redrawn.
					_oldSelect = _currentSelect;
					_currentSelect--;
					if (_currentSelect < 0) 
						_currentSelect = 0;
					changeTabText();
					break;
				case 303://la tecla seleccionada ha sido el siguiente
					// Next steps forward and undoes the step if it passed the end. With three
					// children, 2 becomes 3 and is set back to 2.
					_oldSelect = _currentSelect;
					_currentSelect++;
					if (_currentSelect >= verticalWizardView.super.getMenuList().getMenuList().size()) 
						_currentSelect--;
					changeTabText();
					break;
				case 300://Pasar la colección de datos al handler principal
						// The incoming message targets this handler, so a new one is obtained from
						// the main handler. The collname, mode and mask values are copied into a
						// fresh bundle.
						Message msgMain = _mainHandler.obtainMessage();
						Bundle b = new Bundle();
						String dt = msg.getData().getString("collname");
						msgMain.arg1 = 300;
						b.putString("collname", dt);
						b.putInt("mode", msg.getData().getInt("mode"));
						b.putInt("mask", msg.getData().getInt("mask"));
						msgMain.setData(b);
						_mainHandler.sendMessage(msgMain);
					break;
				}
			}catch(Exception e){
			}
		}
	};
	
	/**
	 * Cambiar el texto de la cabecera
	 */
	private void changeTabText(){
		// _currentSelect must be a valid child index, since get throws for any other value.
		MenuParentItem item = verticalWizardView.super.getMenuList().getMenuList().get(_currentSelect);
		if (item != null){
			// The header is located by the tag set in createTopOrientedRelativeLayout, so nothing
			// changes until that layout exists.
			ViewGroup v = (ViewGroup)findViewWithTag("##TABHEADER##" + _Name);
			if (v != null){
				TextSwitcher txt = (TextSwitcher)v.findViewById(R.id.menustexttab);
				if (txt != null){
					txt.setText(item.getParentMenu().getCaption());
					setVisibility();
				}	
			}
		}	
	}
	
	public int getCurrentSelect(){
		return _currentSelect;
	}
	
	
	public void setCurrentSelect(int currentSelect, int width) {
		_currentSelect = currentSelect;
		// Only stores the index and scrolls; the header caption and buttons are not refreshed
		// here.
		_scroll.moveTo(currentSelect, width);
	}

	/**
	 * Cambiar la visibilidad de las teclas
	 */
	private void setVisibility(){
		ViewGroup v = (ViewGroup)findViewWithTag("##TABHEADER##" + _Name);
		if (v == null) return;
		
		ImageButton bt = (ImageButton)v.findViewById(R.id.menusprevtab);
		if (bt != null){
			// The previous button hides on the first page and the next button on the last; with
			// three children, index 2 hides next. The next button is updated only when the
			// previous one is found.
			if (_currentSelect == 0)
				bt.setVisibility(View.GONE);
			else
				bt.setVisibility(View.VISIBLE);
			
			bt = (ImageButton)v.findViewById(R.id.menusnexttab);
			if (bt != null){
				if (_currentSelect >= (super.getMenuList().getMenuList().size() - 1))
					bt.setVisibility(View.GONE);
				else
					bt.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * Formatear la cabecera
	 */
	private void applyFormatToView(Context context, xoneApp app, View ly){
		try{
			Vector<Integer> list = new Vector<Integer>();
			
			String sValue = null;
			String[] sColors = null;
			// With sValue null, the gradient colors come from the company color string, split on
			// commas.
			if (TextUtils.isEmpty(sValue)){
				sColors = app.getStringCompanyColor().split(",");
			}else{
				sColors = sValue.split(",");
			}
			
			int borderColor = app.getCompanyColor();
			int i;
			// A color that fails to parse ends the loop and appends white, keeping the colors
			// parsed before it. An empty string gives just white.
			try{
				for (i = 0; i < sColors.length; i++){
					list.add(Color.parseColor(sColors[i]));
				}
			}catch(Exception ex){
				list.add(Color.WHITE);
			}
			
			if (list.size() == 0)
				list.add(Color.WHITE);
			
			// A gradient needs at least two colors, so a single color is doubled into a flat fill.
			if (list.size() == 1)
				list.add(list.get(0));
			
			int[] nColors = new int[list.size()];
			for (i = 0; i < list.size(); i++){
				nColors[i] = list.get(i);
			}
			
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
			shape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4});//esquinas
			shape.setCornerRadius(4);
			shape.setShape(GradientDrawable.RECTANGLE);
			// Every corner gets a 4 pixel radius and a 2 pixel border in the company color.
			shape.setStroke(2, borderColor);
			
			ly.setBackgroundDrawable(shape);
						
		}catch(Exception ex){
		}
	}
	
	/**
	 * Crear el control visual
	 */
	private void createTopOrientedRelativeLayout(xoneApp app, int mode, int width){
		MenuParentItem list = super.getMenuList();
		View v;
		
		// With a null parent item nothing is built and _scroll stays null.
		if (list != null){
			ArrayList<MenuParentItem> childs = list.getMenuList();
			_Name = list.getParentMenu().getName();
			
			setOrientation(LinearLayout.VERTICAL);
			
			v = View.inflate(getContext(), R.layout.menus_verticaltabitem, null);
			v.setTag("##TABHEADER##" + _Name);
			LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.convertFromDIPtoPixel(getContext(),48));
			addView(v, ly);
			applyFormatToView(getParentContext(), app, v);
			
			TextSwitcher txt = (TextSwitcher)v.findViewById(R.id.menustexttab);
			if (txt != null){
				// The factory must be set before any text, because the switcher asks makeView for
				// its two child views at this call.
				txt.setFactory(this);
				
				Animation in = AnimationUtils.loadAnimation(this.getContext(),android.R.anim.fade_in);
			    Animation out = AnimationUtils.loadAnimation(this.getContext(),android.R.anim.fade_out);
			     
			    txt.setInAnimation(in);
			    txt.setOutAnimation(out);			     
			}
			
			_scroll = new XoneHorizontalScrollView(getContext(), handler);
			_scroll.setTag("##TABCONTENT##" + _Name);
			_scroll.setBackgroundResource(R.drawable.menus_defaultbackground);
			addView(_scroll, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			// Each page gets this view's handler, so its taps arrive here as 300 and are forwarded
			// to the main handler.
			for(MenuParentItem item : childs){
				if (mode == 1)//Modo "Lista"
					_scroll.addTabItem(new verticalListView(getContext(), item, handler, app));
				else //Modo "Icono"
					_scroll.addTabItem(new MenuGridView(getContext(), item, handler, app));
			}

			_oldSelect = _currentSelect;
			// Only a non-negative selection moves the scroll view to that page before the caption
			// is set.
			if (_currentSelect >= 0)
				_scroll.moveTo(_currentSelect, width);
			changeTabText();			
		}
	}
	
	/**
	 * Constructor principal
	 */
	public verticalWizardView(Context context, MenuParentItem list, xoneApp app, Handler mainHandler, int mode, int selected, int width) {
		super(context, list);
		
		// _app must be set before the layout is built, because makeView reads it while the header
		// switcher is set up. _currentSelect is read by the first scroll and caption update.
		_app = app;
		_mainHandler = mainHandler;
		_currentSelect = selected;
		
		createTopOrientedRelativeLayout(app, mode, width);
	}

	/**
	 * Procedimiento interno para el ViewFactory: (para dar formato al textbox que muestra el nombre de la pagina)
	 */
	@Override
	public View makeView() {
	    // Each caption view uses centered 34 sp text in the app's default text color, with a
	    // slight shadow.
	    TextView t = new TextView(getContext());
	    t.setGravity(Gravity.CENTER);
	    t.setTextSize(34);
	    t.setTextColor(_app.getDefaultforecolor());
	    t.setShadowLayer(1.4f, 1.4f, 1.2f, Color.parseColor("#ff730000"));
	    return t;		
	}
	
}
