package mesi.macroshooting;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NVApplication extends Application {

    /**
     * Set only in onCreate and null before it. Static callers such as FileManager must run after
     * the Application is created.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // Every screen shows its thumbnails through ImageLoader, which refuses to work before init.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {

        return context;
    }
}
