/*
 * Each player is built only after the simulated environment is ready: the label, the current
 * activity and the decoders are installed first, then the surface and the listener are attached.
 * frames plays Unity's update loop, running the main looper and calling onUpdate once per step.
 * The run test plays in phases, each bounded by 3000 frames. main passes the media to it through a
 * system property and turns the JUnit result into the exit code.
 */
package qualetec.universalmediaplayer.exoplayer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.util.MimeTypes;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import qualetec.universalmediaplayer.core.MediaPlayerBase;

/**
 * Does Unity's part for the plug-in, with Robolectric standing in for Android: gives the app its
 * label, sets UnityPlayer.currentActivity, registers pass-through H.264 and AAC decoders (the
 * device's part), hands a surface and steps frames. The tests reuse that part. Its main plays the
 * media given as a path or URI and prints what the player reports.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	//Unity's part: the player for the current activity, rendering to a surface
	static MediaPlayerExo createPlayer(MediaPlayerBase.OnEventListener listener)
	{
		RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "UnityHost";
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The video decoder advertises H.264 at 1920x1080 in flexible YUV; the audio decoder
		// advertises AAC at 48 kHz stereo, with no color formats.
		addDecoder(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080), new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
		addDecoder(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 48000, 2), new int[0]);

		MediaPlayerExo player = new MediaPlayerExo();
		player.setVideoSurface(new Surface(new SurfaceTexture(0)));
		player.setOnEventListener(listener);
		return player;
	}

	//The device's part: a decoder that passes its input through
	private static void addDecoder(MediaFormat format, int[] colorFormats)
	{
		// An H.264 format, for example, gives "passthrough.video/avc", so each MIME type gets its
		// own codec name.
		String name = "passthrough." + format.getString(MediaFormat.KEY_MIME);
		// Input and output buffers hold 100000 bytes each, and the callback copies input to
		// output, so nothing is really decoded.
		ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
				.setColorFormats(colorFormats).build()).build());
	}

	//A path or a URI
	static Uri uri(String media)
	{
		return media.contains("://") ? Uri.parse(media) : Uri.fromFile(new File(media));
	}

	//Unity's frames until the condition holds or the bound is reached
	static void frames(MediaPlayerExo player, int bound, BooleanSupplier until) throws InterruptedException
	{
		// The condition is checked before each step, so a condition that already holds runs no
		// step, and reaching the bound raises no error. Each step sleeps 2 ms of real time, so
		// work on other threads can advance, then idles the main looper by 10 ms of simulated
		// time.
		for (int i = 0; i < bound && !until.getAsBoolean(); i++)
		{
			Thread.sleep(2);
			ShadowLooper.idleMainLooper(10, MILLISECONDS);
			player.onUpdate();
		}
	}

	@Test
	public void run() throws Exception
	{
		// A one-element array lets the lambda set the flag, since a captured local must be
		// effectively final.
		boolean[] ended = new boolean[1];
		MediaPlayerExo player = createPlayer((state, arg) ->
		{
			System.out.println(state + (arg != null ? " " + arg : ""));
			// The |= keeps the flag set once either terminal state has been seen.
			ended[0] |= state == MediaPlayerBase.PlayerStates.EndReached || state == MediaPlayerBase.PlayerStates.EncounteredError;
		});
		player.setDataSource(uri(System.getProperty("media")));
		player.play();
		frames(player, 3000, () -> ended[0] || player.isReady());

		// If the player never became ready, only stop runs.
		if (player.isReady())
		{
			System.out.println("duration " + player.duration() + " ms");
			frames(player, 3000, () -> ended[0] || player.getVideoWidth() > 0);
			System.out.println("video " + player.getVideoWidth() + " x " + player.getVideoHeight());
			System.out.println("audio tracks " + player.getAudioTracksLength() + ", selected " + player.getAudioTrack());
			for (int i = 0; i < player.getAudioTracksLength(); i++)
			{
				System.out.println("  " + player.getAudioTrackId(i) + ": " + player.getAudioTrackName(i));
			}
			System.out.println("subtitle tracks " + player.getSpuTracksLength() + ", selected " + player.getSpuTrack());
			for (int i = 0; i < player.getSpuTracksLength(); i++)
			{
				System.out.println("  " + player.getSpuTrackId(i) + ": " + player.getSpuTrackName(i));
			}
			frames(player, 3000, () -> ended[0]);
		}

		player.stop();
	}

	//Plays the media given as a path or URI
	public static void main(String[] args)
	{
		System.setProperty("media", args[0]);
		Result result = JUnitCore.runClasses(UnityHostExample.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// Exits with 0 only when the run test passed; otherwise it exits with 1 after printing
		// each failure's trace.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
