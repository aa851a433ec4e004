// Plays Android's part for the plugin under Robolectric, for the tests and the example: the game's
// activity, the bind to Bazaar, the IabActivity that the plugin starts and the purchase screen.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixreto.bazaar.iab.ServiceBillingBazaar;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AndroidHost {

    public static BazaarApp bazaar;

    /** Gives the game's activity; Bazaar's service is there to bind only when installed. */
    public static Activity start(boolean installed) {
        bazaar = new BazaarApp();
        if (installed) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.farsitel.bazaar", "BillingService"), bazaar);
        }
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes the game's call, runs the IabActivity it starts and Bazaar's purchase screen, and gives the
     * next message on getPurchaseResult or getInventoryResult, or null after five seconds.
     */
    public static String call(Runnable gameCall) throws InterruptedException {
        int seen = UnityPlayer.messages.size();
        gameCall.run();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            Activity activity = Robolectric.buildActivity(ServiceBillingBazaar.IabActivity.class, started).setup().get();
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
                Intent answer = bazaar.screenAnswer();
                // Bazaar's purchase screen never runs here: screenAnswer is handed back at once as
                // the activity result, RESULT_OK only when its RESPONSE_CODE is 0, whereas Android
                // would start that screen.
                shadowOf(activity).receiveResult(screen.intent, answer.getIntExtra("RESPONSE_CODE", 1) == 0
                        ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
            }
        }
        for (int i = 0; i < 100; i++) {
            idle();
            for (String[] message : UnityPlayer.messages.subList(seen, UnityPlayer.messages.size())) {
                if (message[1].endsWith("Result")) {
                    return message[2];
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
