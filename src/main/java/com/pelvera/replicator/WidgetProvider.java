/*
 * Draws the replication status widget from one layout: a title, a detail text and an icon chosen
 * from a status code. onUpdate reads the title, data and status stored in the private shared
 * preferences, falling back to defaults for missing keys, and redraws each widget ID with them.
 * The static updateAppWidget overloads let other code push fresh values directly, either to one
 * widget ID or to every widget of a provider component, the second also showing TX and RX
 * counters.
 */
package com.pelvera.replicator;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider
{

	@Override
	public void onUpdate(	Context context, 
							AppWidgetManager appWidgetManager,
							int[] appWidgetIds)
	{
		// Cogemos el número de instancias del widget
		final int N = appWidgetIds.length;
		
		// Vamos a recuperar las propiedades para el mensaje
		SharedPreferences prefs = context.getSharedPreferences("com.pelvera.replicator.shared", Context.MODE_PRIVATE);
				
		String sTitle = prefs.getString("title", "Xone Replica");
		String sData = prefs.getString("data", "Esperando...");
		// A status that matches none of the three RplUtils codes checked in updateAppWidget falls
		// through to the last branch and shows the repeat icon.
		Integer nStatus = prefs.getInt("status", 0);
		
		
		// Lanzamos una instancia del widget para cada widget
		for (int i = 0; i < N; i++)
		{
			int appWidgetID = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetID, sTitle, sData, nStatus);
		}
	}

	/**
	 * Redraws one widget instance; the tx and rx views are not set here, so they show whatever
	 * text the layout itself defines.
	 */
	public static void updateAppWidget(	Context context,
										AppWidgetManager appWidgetManager,
										int appWidgetID,
										String sTitle,
										String sData,
										Integer nStatus)
	{
		
		// Cogemos la vista con el layout
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widgetlayout);
		

		views.setTextViewText(R.id.TextView01, sTitle);
		views.setTextViewText(R.id.TextView02, sData);
		
		if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAOK))
			views.setImageViewResource(R.id.img, R.drawable.play);
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAERROR))
			views.setImageViewResource(R.id.img, R.drawable.stop);
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAPAUSE))
			views.setImageViewResource(R.id.img, R.drawable.pause);
		else
			views.setImageViewResource(R.id.img, R.drawable.repeat);


		// Actualizamos la vista "remota"
		appWidgetManager.updateAppWidget(appWidgetID, views);
	}

	/**
	 * Targets every widget of the given provider component at once and also fills the TX and RX
	 * counters; nTx and nRx must be non-null because toString is called on them.
	 */
	public static void updateAppWidget(	Context context,
										AppWidgetManager appWidgetManager,
										ComponentName appWidgetName,
										String sTitle,
										String sData,
										Integer nStatus,
										Integer nTx,
										Integer nRx)
	{
		
		// Cogemos la vista con el layout
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widgetlayout);
		

		views.setTextViewText(R.id.TextView01, sTitle);
		views.setTextViewText(R.id.TextView02, sData);
		views.setTextViewText(R.id.tx, "TX: " + nTx.toString());
		views.setTextViewText(R.id.rx, "RX: " + nRx.toString());
		
		
		if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAOK))
			views.setImageViewResource(R.id.img, R.drawable.play);
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAERROR))
			views.setImageViewResource(R.id.img, R.drawable.stop);
		else if (nStatus.equals(RplUtils.SHARED_STATUS_REPLICAPAUSE))
			views.setImageViewResource(R.id.img, R.drawable.pause);
		else
			views.setImageViewResource(R.id.img, R.drawable.repeat);


		// Actualizamos la vista "remota"
		appWidgetManager.updateAppWidget(appWidgetName, views);
	}

	private String createTelUrl(String number)
	{
	    if (TextUtils.isEmpty(number))
	        return null;

	    StringBuilder buf = new StringBuilder("tel:");
	    buf.append(number);
	    return buf.toString();
	}

}
