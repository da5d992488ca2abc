package com.welnerex.family;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here, as the launcher does it: opens each launcher
 * screen, prints the texts it shows and saves a screenshot of it under target/. Surefire runs it
 * only when asked:  mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        try (Host host = new Host()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            for (ResolveInfo launcher : host.app.getPackageManager().queryIntentActivities(main, 0)) {
                Intent launch = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
                Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
                        .asSubclass(Activity.class), launch).setup().get();
                RecyclerView list = screen.findViewById(R.id.recycler);
                host.services.waitFor(() -> list.getChildCount() > 0);
                System.out.println(screen.getTitle() + ": " + Screenshots.texts(screen.getWindow().getDecorView()));
                File shot = new File("target/" + launcher.activityInfo.name.substring(launcher.activityInfo.name.lastIndexOf('.') + 1) + ".png");
                Screenshots.save(screen, shot);
                System.out.println("screenshot: " + shot);
            }
        }
    }
}
