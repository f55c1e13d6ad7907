package org.melsavo.android.massengeschmack;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melsavo.android.massengeschmack.standin.ApiServer;
import org.melsavo.android.massengeschmack.standin.Renderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as its host, Robolectric, does here. It starts the stand-in API server and
 * a stand-in renderer, stores the stand-in account as a user enters it in Settings, binds the UPnP
 * service as the phone would, launches MainActivity, lets it load, saves the window as a PNG and
 * stops. Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer api = new ApiServer(0, new File(ApiServer.DATA_FILE)).start();
        Renderer renderer = new Renderer("Stand-in renderer", 0, 0).start();
        System.setProperty(ControlPoint.SEARCH_ADDRESS_PROPERTY, renderer.ssdpAddress());
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        ServiceController<AndroidUpnpServiceImpl> upnp = AppTestSupport.bindUpnpService();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppTestSupport.waitFor("the clips, their images and the renderer", () -> {
            GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            return grid.getChildCount() > 0
                    && ((ImageButton) grid.getChildAt(0).findViewById(R.id.previewImageButton)).getDrawable() != null
                    && activity.getDlnaSubsystem().getDlnaDevicesAdapter().getCount() == 2;
        });

        // let the images fade in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/start/main-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen saved as " + png);

        controller.pause().stop().destroy();
        upnp.destroy();
        renderer.stop();
        api.stop();
    }
}
