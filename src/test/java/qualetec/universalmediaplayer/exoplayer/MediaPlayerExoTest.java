/*
 * Robolectric tests for MediaPlayerExo, each driving a fresh player built through
 * UnityHostExample. The listener appends every state and its argument to two parallel lists, and
 * the helpers step host frames until a condition holds or 3000 frames pass. Assertions then read
 * those lists, the player's getters, and private fields of the player fetched by name through
 * reflection. A helper that reaches its bound returns quietly, so a stalled player shows up as a
 * failed assertion afterwards rather than as a timeout.
 */
package qualetec.universalmediaplayer.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static qualetec.universalmediaplayer.core.MediaPlayerBase.PlayerStates.*;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.BinaryFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import qualetec.universalmediaplayer.core.MediaPlayerBase.PlayerStates;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerExoTest
{
	/**
	 * The path is relative to the working directory; the tests expect this file to last 2046 ms,
	 * with one audio track, one subtitle track and 96x64 video.
	 */
	private static final String MKV = "src/test/resources/sample.mkv";

	/**
	 * Index-aligned with args until a test filters or clears states, which leaves args untouched.
	 */
	private final List<PlayerStates> states = new ArrayList<>();
	private final List<Object> args = new ArrayList<>();
	private MediaPlayerExo player;

	@Before
	public void setUp()
	{
		player = UnityHostExample.createPlayer((state, arg) -> { states.add(state); args.add(arg); });
	}

	private void open(String media) throws InterruptedException
	{
		player.setDataSource(UnityHostExample.uri(media));
		player.play();
		frames(player::isReady);
	}

	private void frames(BooleanSupplier until) throws InterruptedException
	{
		UnityHostExample.frames(player, 3000, until);
	}

	private void toEnd() throws InterruptedException
	{
		// Either terminal state ends the wait, so a test that hits an error does not spin to the
		// full bound.
		frames(() -> states.contains(EndReached) || states.contains(EncounteredError));
	}

	//Whether the track selector holds an override for the renderer of the type
	private boolean overridden(int type)
	{
		// Reads the private field by name, so renaming it in MediaPlayerExo breaks this helper at
		// run time, not at compile time.
		DefaultTrackSelector selector = ReflectionHelpers.getField(player, "mTrackSelector");
		MappedTrackInfo info = selector.getCurrentMappedTrackInfo();
		for (int renderer = 0; renderer < info.getRendererCount(); renderer++)
		{
			if (info.getRendererType(renderer) == type && selector.getParameters().hasSelectionOverride(renderer, info.getTrackGroups(renderer)))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void opensFileAndPlaysToEnd() throws Exception
	{
		open(MKV);
		assertEquals(1f, ReflectionHelpers.<SimpleExoPlayer>getField(player, "mMediaPlayer").getVolume(), 0f);
		toEnd();
		// Index 1 is the Buffering event, which follows Opening, so its argument is the buffered
		// percent as a Float.
		assertTrue(args.get(1) instanceof Float);
		// The number of progress events varies with timing, so they are dropped before the state
		// sequence is compared.
		states.removeIf(state -> state == PositionChanged || state == TimeChanged);
		assertEquals(Arrays.asList(Opening, Buffering, EndReached), states);
	}

	@Test
	public void rejectsUnsupportedUriAndReportsMissingFile() throws Exception
	{
		// An rtsp URI is expected to be rejected at once with an exception. A missing file is
		// accepted and only reported later through the listener.
		assertThrows(IllegalStateException.class, () -> player.setDataSource(UnityHostExample.uri("rtsp://localhost/live")));
		open("src/test/resources/missing.mp4");
		toEnd();
		assertEquals(EncounteredError, states.get(states.size() - 1));
	}

	@Test
	public void playsHlsPlaylist() throws Exception
	{
		open("src/test/resources/sample.m3u8");
		toEnd();
		assertEquals(EndReached, states.get(states.size() - 1));
		assertEquals(1000, player.duration());
	}

	@Test
	public void reportsPositionAndTimeAfterMovesOver265ms() throws Exception
	{
		open(MKV);
		toEnd();
		long last = 0;
		float position = 0;
		for (int i = 0; i < states.size(); i++)
		{
			if (states.get(i) == TimeChanged)
			{
				// Each TimeChanged must come more than 265 ms after the previous one, directly
				// after a PositionChanged whose position grew. The last one must pass 1500 within
				// the file's 2046 ms.
				assertTrue((Long)args.get(i) - last > 265);
				last = (Long)args.get(i);
				assertEquals(PositionChanged, states.get(i - 1));
				assertTrue((Float)args.get(i - 1) > position);
				position = (Float)args.get(i - 1);
			}
		}
		assertTrue(last > 1500);
	}

	@Test
	public void pausesAndResumesOnlyWhenReady() throws Exception
	{
		player.setDataSource(UnityHostExample.uri(MKV));
		player.play();
		player.pause();
		// A pause and a seek made before the player is ready are expected to be ignored: no Paused
		// event follows, playback runs, and the time stays near the start instead of 1500.
		player.setTime(1500);
		assertEquals(0, player.duration());
		frames(player::isReady);
		assertFalse(states.contains(Paused));
		assertTrue(player.isPlaying());
		assertTrue(player.getTime() < 500);

		player.pause();
		assertEquals(Paused, states.get(states.size() - 1));
		assertFalse(player.isPlaying());
		player.play();
		assertTrue(player.isPlaying());
	}

	@Test
	public void seeksByTimeAndPosition() throws Exception
	{
		open(MKV);
		assertEquals(2046, player.duration());
		player.setTime(1500);
		// With a condition that is already true, the loop body never runs, so the time is read
		// without stepping any frame.
		frames(() -> true);
		assertEquals(1500, player.getTime(), 50);
		player.setPosition(0.25f);
		assertEquals(0.25f, player.getPosition(), 0.025f);
	}

	@Test
	public void appliesStoredVolumeAndRateWhenReady() throws Exception
	{
		// These are set before any media is opened. The player is expected to keep them and apply
		// them once ready, with 40 mapping to an ExoPlayer volume of 0.4.
		player.setVolume(40);
		player.setPlaybackRate(1.5f);
		open(MKV);
		SimpleExoPlayer exoPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
		assertEquals(0.4f, exoPlayer.getVolume(), 0.001f);
		assertEquals(1.5f, exoPlayer.getPlaybackParameters().speed, 0.001f);
	}

	@Test
	public void listsAndSelectsAudioAndSubtitleTracks() throws Exception
	{
		open(MKV);
		assertEquals(1, player.getAudioTracksLength());
		assertEquals(0, player.getAudioTrack());
		assertTrue(player.getAudioTrackName(player.getAudioTrack()).startsWith("en"));
		// With one audio track, index 1 is out of range and must leave no override; selecting
		// index 0 then sets one.
		player.setAudioTrack(1);
		assertFalse(overridden(C.TRACK_TYPE_AUDIO));
		player.setAudioTrack(0);
		assertTrue(overridden(C.TRACK_TYPE_AUDIO));

		assertEquals(1, player.getSpuTracksLength());
		assertEquals(0, player.getSpuTrack());
		assertTrue(player.getSpuTrackName(player.getSpuTrack()).startsWith("en"));
		player.setSpuTrack(1);
		assertFalse(overridden(C.TRACK_TYPE_TEXT));
		player.setSpuTrack(0);
		assertTrue(overridden(C.TRACK_TYPE_TEXT));
	}

	@Test
	public void readsVideoSizeFromFile() throws Exception
	{
		open(MKV);
		// The video size may arrive after the ready state, so the test waits for a non-zero width.
		frames(() -> player.getVideoWidth() > 0);
		assertEquals(96, player.getVideoWidth());
		assertEquals(64, player.getVideoHeight());
	}

	@Test
	public void stopsAndFreesPlayerBeforeAndAfterReady() throws Exception
	{
		open(MKV);
		player.stop();
		assertEquals(Stopped, states.get(states.size() - 1));
		// Stopping a ready player is expected to reset readiness, the time and the track lists.
		assertFalse(player.isReady());
		assertEquals(0, player.getTime());
		assertEquals(0, player.getAudioTracksLength());

		states.clear();
		player.play();
		player.stop();
		// The condition never holds, so all 3000 frames run; this shows that nothing follows
		// Stopped when stop comes before ready.
		frames(() -> false);
		assertEquals(Arrays.asList(Opening, Buffering, Stopped), states);
		assertFalse(player.isPlaying());
	}

	@Test
	public void decodesId3FramesOnProjectsId3Frame() throws Exception
	{
		byte[] tag = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 13, 'X', 'Y', 'Z', 'W', 0, 0, 0, 3, 0, 0, 1, 2, 3};
		// The test expects the decoder to return the frame as a BinaryFrame whose toString is its
		// frame id, and expects the BinaryFrame constructor to reject a null id.
		Metadata metadata = new Id3Decoder().decode(tag, tag.length);
		assertEquals("XYZW", metadata.get(0).toString());
		assertTrue(metadata.get(0) instanceof BinaryFrame);
		assertThrows(NullPointerException.class, () -> new BinaryFrame(null, new byte[0]));
	}
}
