package org.britelin.epubreader.widget;

import android.appwidget.AppWidgetProvider;

/** Home-screen widget: shows the last-read book and opens it. */
public class LastReadBookWidgetProvider extends AppWidgetProvider {
}
