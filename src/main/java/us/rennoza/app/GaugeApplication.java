/*
 * At process start, hands the app's resources and application context to static fields of ThemeArt
 * and NeedleStyle so that later drawing code can read them.
 */
package us.rennoza.app;

import android.app.Application;

public class GaugeApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    ThemeArt.resources = getResources();
    NeedleStyle.context = getApplicationContext();
  }
}
