package com.tordetec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.belriza.sdk.VoxelSDK;
import com.tordetec.nativeExtensions.appsponsorsdk.TordeTec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays AIR's part under Robolectric: loads the extension as AIR does and calls the functions named
 * on the command line, each followed by its string arguments. With "--voxel APP_ID" first, it
 * initializes the Voxel SDK as the app's main activity would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	public static void main(String[] args) {
		// The sandbox loads its own copy of this class, so the arguments go through a property.
		System.setProperty("example.args", String.join("\n", args));
		Result result = new JUnitCore().run(ExampleHost.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit code 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The limit -1 keeps trailing empty arguments. With no arguments at all, the list holds
		// one empty string, which is then taken as a function name.
		List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("example.args").split("\n", -1)));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The size check makes sure an app id follows the flag before it is read.
		if (args.size() > 1 && args.get(0).equals("--voxel")) {
			VoxelSDK.initialize(activity, args.get(1), null);
			args = args.subList(2, args.size());
			// Lets the SDK's startup work run before the extension is loaded.
			runEventLoop();
		}

		FREExtension extension = new TordeTec();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.attachHost(activity, (code, level) -> System.out.println("status event: " + level));
		Map<String, FREFunction> functions = context.getFunctions();

		// The index only advances in the body. Each name takes the strings after it, up to the
		// next known function name, so a known name can never be passed as an argument.
		for (int i = 0; i < args.size();) {
			String name = args.get(i++);
			List<FREObject> callArgs = new ArrayList<>();
			List<String> shown = new ArrayList<>();
			while (i < args.size() && !functions.containsKey(args.get(i))) {
				shown.add('"' + args.get(i) + '"');
				callArgs.add(FREObject.newObject(args.get(i++)));
			}
			FREFunction function = functions.get(name);
			// An unknown name has still used up its arguments, so the loop goes on with the next
			// name.
			if (function == null) {
				System.out.println("no function " + name);
				continue;
			}
			FREObject result = function.call(context, callArgs.toArray(new FREObject[0]));
			System.out.println(name + "(" + String.join(", ", shown) + ") returned " + result);
			// Lets what the call posted, and any activities it started, run before the next call.
			runEventLoop();
		}
		extension.dispose();
	}

	/**
	 * Runs the main looper in step with the clock, starting the activities that it asks for, until
	 * nothing has been scheduled for a second, or for at most 30 seconds.
	 */
	private static void runEventLoop() throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 30000;
		int quietSteps = 0;
		// Twenty quiet steps of 50 ms make the one quiet second.
		while (quietSteps < 20 && System.currentTimeMillis() < deadline) {
			looper.idleFor(Duration.ofMillis(50));
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// An intent with no component, such as a store link, is only printed, not started.
				if (intent.getComponent() == null) {
					System.out.println("opens " + intent.getData());
					continue;
				}
				System.out.println("starts " + intent.getComponent().getClassName() + " " + intent.getExtras());
				// The named class must be an Activity on the classpath; otherwise the exception
				// fails the test.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Robolectric.buildActivity(type, intent).setup();
			}
			quietSteps = looper.getNextScheduledTaskTime().isZero() ? quietSteps + 1 : 0;
			// Real time passes too, so background tasks can post their results to the looper.
			Thread.sleep(50);
		}
	}
}
