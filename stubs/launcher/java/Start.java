// The start: the host's part only. It starts the TV service stand-in, points the app at it, launches the
// manifest's launcher activity under Robolectric (which stands in for the device), lets the channel list
// load, prints what the screen shows and saves a screenshot. Run it with the README's start command.

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.nornenix.kmp.R;
import com.nornenix.kmp.api.APILinks;
import com.nornenix.kmp.api.model.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import tvservice.TvService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void start() throws Exception
    {
        TvService service = TvService.start();
        APILinks.API_BASEURL_FILMON_KMP = service.getBaseUrl();
        // the host's media player: every stream "plays" for an hour
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));

        Context context = RuntimeEnvironment.getApplication();
        // the device is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity = Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher)
                .setup().get();

        // let the list load: the service answers on other threads, results come back on the main looper
        View loading = activity.findViewById(R.id.activity_main_loading);
        for (int i = 0; i < 200 && loading != null && loading.isShown(); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }

        View root = activity.getWindow().getDecorView();
        print(root, "");

        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        service.stop();
    }

    // prints the texts that are shown, and each group of the channel list with its channels
    private static void print(View view, String indent)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof ExpandableListView)
        {
            ExpandableListAdapter adapter = ((ExpandableListView) view).getExpandableListAdapter();
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
            {
                System.out.println(indent + "[" + ((Group) adapter.getGroup(g)).getTitle() + "]");
                for (int c = 0; c < adapter.getChildrenCount(g); c++)
                {
                    System.out.println(indent + "    " + adapter.getChild(g, c));
                }
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        else if (view.getContentDescription() != null)
        {
            System.out.println(indent + "(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
