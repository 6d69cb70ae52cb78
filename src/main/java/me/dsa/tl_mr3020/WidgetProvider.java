/*
 * Answers a widget update by starting RouterService with the update-widget action: one start per
 * update, whatever the number of widget ids passed.
 */
package me.dsa.tl_mr3020;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent i = new Intent(context, RouterService.class);
        i.setAction(RouterService.ACTION_UPDATE_WIDGET);
        context.startService(i);
    }
}
