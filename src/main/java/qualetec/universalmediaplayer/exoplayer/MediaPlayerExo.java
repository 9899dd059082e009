package qualetec.universalmediaplayer.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.unity3d.player.UnityPlayer;

import qualetec.universalmediaplayer.core.MediaPlayerBase;

/**
 * Wraps a SimpleExoPlayer for Unity and reports state changes through OnEventListener. Volume and
 * rate set before playback are stored and applied once the player first becomes ready.
 */
public class MediaPlayerExo implements MediaPlayerBase, Player.EventListener, MetadataOutput, VideoListener 
{
	private SimpleExoPlayer mMediaPlayer;
	private Activity mActivity;
	private DefaultTrackSelector mTrackSelector;
	private DefaultBandwidthMeter mBandMeter;
	private DataSource.Factory mDataSourceFactory;
	private MediaSource mMedia;
	private OnEventListener mOnEventListener;
	private String mUserAgent;
	private float mPlaybackRate = 1.0f;
	private float mVolume = 1.0f;
	private Surface mSurface;
	private boolean mIsReady;
	private int mWidth;
	private int mHeight;	
	private long mTmpPosition;
	private String[] mMediaOptions;

	//Data class
	private class TrackInfo
	{
		private int mRendererIndex;
		private TrackGroupArray mTrackGroups;
		
		public TrackInfo(int rendererIndex, TrackGroupArray trackGroups)
		{
			mRendererIndex = rendererIndex;
			mTrackGroups = trackGroups;
		}

		public int GetRendererIndex()
		{
			return mRendererIndex;
		}

		public TrackGroupArray GetTrackGroups()
		{
			return mTrackGroups;
		}

		public TrackGroup GetDefaultTrackGroup()
		{
			return mTrackGroups.length > 0 ? mTrackGroups.get(0) : null;
		}
	}	
	
	//Constructor
	public MediaPlayerExo() 
	{
		mActivity = UnityPlayer.currentActivity;
		String name = getApplicationName(mActivity);
		mUserAgent = Util.getUserAgent(mActivity, name);
		// One bandwidth meter is shared by adaptive track selection and the data sources, so
		// measured throughput drives the choice of adaptive tracks.
		mBandMeter = new DefaultBandwidthMeter();
		ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
		mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		mDataSourceFactory = buildDataSourceFactory(mUserAgent, mBandMeter);
	}	
	
	//Get application name
	private String getApplicationName(Context context) 
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		
		// A labelRes of 0 means the label has no string resource, so the raw nonLocalizedLabel is
		// used.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	//Build data source factory
	private DataSource.Factory buildDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) 
	{
		return new DefaultDataSourceFactory(mActivity, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));		
	}	
	
	//Create media source for the content type of the uri
	private MediaSource buildMediaSource(Uri mediaUri) 
	{
		// The type is inferred from the URI. DASH and SmoothStreaming also get a second, separate
		// data source factory for their manifests.
		int type = Util.inferContentType(mediaUri);

		switch (type) 
		{
			case C.TYPE_DASH:
				return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mDataSourceFactory), 
							buildDataSourceFactory(mUserAgent, mBandMeter)).createMediaSource(mediaUri);
			case C.TYPE_SS:
				return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mDataSourceFactory),
							buildDataSourceFactory(mUserAgent, mBandMeter)).createMediaSource(mediaUri);
			case C.TYPE_HLS:
				return new HlsMediaSource.Factory(mDataSourceFactory).createMediaSource(mediaUri);
			case C.TYPE_OTHER:
				return new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(mediaUri);
			default:
				// Any type other than the four handled here throws rather than returning a null
				// source.
				throw new IllegalStateException(this.getClass().toString() + "Can't create media source - unsupported type: " + type);
		}
	}

	//Get the first renderer with tracks of the given type
	private TrackInfo getTrackGroups(SimpleExoPlayer player, DefaultTrackSelector trackSelector, int type) 
	{
		// Returns the first renderer whose non-empty track groups match the given type. It returns
		// null before a track mapping exists, once stop has freed the player, or when no renderer
		// matches.
		MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

		if (trackInfo == null || player == null)
		{
			return null;
		}

		for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) 
		{
			TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

			if (trackGroups.length != 0) 
			{
				int trackType = player.getRendererType(rendererIndex);
				if (trackType == type) 
				{
					return new TrackInfo(rendererIndex, trackGroups);
				}
			}
		}
		
		return null;
	}	
	
	//Get player reference (cast ref)
	public Object getPlayer() 
	{
		// Returns this wrapper, not the underlying SimpleExoPlayer.
		return this;
	}	
	
	//Set additional options when create player
	public void setOptions(String[] options) 
	{
		mMediaOptions = options;
	}	
	
	//Set surface where video will render
	public void setVideoSurface(Surface surface) 
	{
		mSurface = surface;
	}
	
	//Set media (media link path address)
	public void setDataSource(Uri path) 
	{
		// Must be called before the first play, which prepares whatever source is stored here.
		mMedia = buildMediaSource(path);
	}
	
	//Call play command
	public boolean play() 
	{
		if (mMediaPlayer == null)
		{
			// The first call builds the player, attaches the listeners and the surface, and
			// prepares the source. Later calls only resume playback. Only the surface stored
			// before this first call reaches the player.
			mMediaPlayer = new SimpleExoPlayer.Builder(mActivity).setTrackSelector(mTrackSelector).setBandwidthMeter(mBandMeter).build();
			mMediaPlayer.addListener(this);
			mMediaPlayer.addMetadataOutput(this);
			mMediaPlayer.addVideoListener(this);
			mMediaPlayer.setVideoSurface(mSurface);						
		
			if (mOnEventListener != null)
			{
				mOnEventListener.onEventListener(PlayerStates.Opening, null);
			}

			// Play-when-ready is set before prepare, so playback starts as soon as the player
			// reaches the ready state.
			mMediaPlayer.setPlayWhenReady(true);
			mMediaPlayer.prepare(mMedia, false, false);
		}
		else
		{
			mMediaPlayer.setPlayWhenReady(true);
		}
		
		return true;
	}
	
	//Call pause command
	public void pause() 
	{
		if (mIsReady) 
		{
			mMediaPlayer.setPlayWhenReady(false);

			if (mOnEventListener != null)
			{
				mOnEventListener.onEventListener(PlayerStates.Paused, null);
			}
		}
	}
	
	//Call stop command
	public void stop() 
	{
		if (mMediaPlayer != null) 
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		mIsReady = false;
		
		if (mOnEventListener != null)
		{
			mOnEventListener.onEventListener(PlayerStates.Stopped, null);
		}
	}
	
	//Release exoplayer
	public void release() 
	{
		stop();
	}
	
	//Nothing to do for this player
	public void onInitFrame(SurfaceTexture surface) 
	{

	}	
	
	//Released state (always false for this player)
	public boolean isReleased() 
	{
		return false;
	}
	
	//On receive application update		
	public void onUpdate() 
	{
		// Reports position and time only after the playhead has moved more than 265 ms since the
		// last report. For example, a last report at 1000 and a current position of 1300 fires and
		// stores 1300.
		if (mIsReady && Math.abs(mMediaPlayer.getCurrentPosition() - mTmpPosition) > 265) 
		{
			if (mOnEventListener != null)
			{
				mOnEventListener.onEventListener(PlayerStates.PositionChanged, getPosition());
				mOnEventListener.onEventListener(PlayerStates.TimeChanged, getTime());
			}
			
			mTmpPosition = mMediaPlayer.getCurrentPosition();
		}
	}
	
	//Return duration (milliseconds)
	public long duration() 
	{
		// Returns 0 until the first ready state or the first rendered frame.
		return mIsReady ? mMediaPlayer.getDuration() : 0;
	}
	
	//Set  media player volume
	public void setVolume(int volume) 
	{
		// The volume is given on a 0–100 scale and stored as 0.0–1.0, so 50 becomes 0.5. It is
		// applied now only if ready, and otherwise on the first ready event.
		mVolume = volume / 100.0f;
		
		if (mIsReady)
		{
			mMediaPlayer.setVolume(mVolume);
		}
	}
	
	//Get media player volume
	public int getVolume() 
	{
		// Converts back to the 0–100 scale: 0.5 returns 50.
		return (int)(mVolume * 100);
	}
	
	//Get seekable state
	public boolean isSeekable() 
	{
		return false;
	}
	
	//Return a number of audio tracks
	public int getAudioTracksLength() 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;

		// Counts only the tracks in the first group of the first audio renderer.
		return group != null ? group.length : 0;
	}
	
	//Return audio id track
	public int getAudioTrackId(int track) 
	{
		return track;
	}
	
	//Return audio track name
	public String getAudioTrackName(int id) 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
		
		// The id indexes a format in that default group. An empty string is returned when no audio
		// group exists.
		return group != null ? ExpandedUtil.buildTrackName(group.getFormat(id)) : "";
	}
	
	//Return selected audio track
	public int getAudioTrack() 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;

		if (group != null) 
		{
			// A track chosen by setAudioTrack is returned first.
			DefaultTrackSelector.SelectionOverride selectionOverride = mTrackSelector.getParameters().getSelectionOverride(info.GetRendererIndex(), info.GetTrackGroups());

			if (selectionOverride != null)
			{
				return selectionOverride.tracks[0];
			}

			for (int trackIndex = 0; trackIndex < group.length; ++trackIndex) 
			{
				// Otherwise returns the first track whose flags include SELECTION_FLAG_DEFAULT. It
				// falls back to 0.
				if ((group.getFormat(trackIndex).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) 
				{
					return trackIndex;
				}
			}
		}
		
		return 0;
	}
	
	//Set audio track
	public void setAudioTrack(int id) 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_AUDIO);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
		// Ids at or beyond the group length are ignored. The override always targets group 0, the
		// same default group that the getters read.
		DefaultTrackSelector.SelectionOverride selectionOverride = (group != null && id < group.length) ? new DefaultTrackSelector.SelectionOverride(0, id) : null;
		
		if (selectionOverride != null)
		{
			mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setSelectionOverride(info.GetRendererIndex(), info.GetTrackGroups(), selectionOverride));
		}
	}
	
	//Return a number of subtitles
	public int getSpuTracksLength() 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;

		return group != null ? group.length : 0;
	}
	
	//Return subtitles id track
	public int getSpuTrackId(int track) 
	{
		return track;
	}
	
	//Return subtitle track name
	public String getSpuTrackName(int id) 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
		
		return group != null ? ExpandedUtil.buildTrackName(group.getFormat(id)) : "";
	}
	
	//Return selected subtitle track
	public int getSpuTrack() 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;

		if (group != null) 
		{
			// A track chosen by setSpuTrack is returned first.
			DefaultTrackSelector.SelectionOverride selectionOverride = mTrackSelector.getParameters().getSelectionOverride(info.GetRendererIndex(), info.GetTrackGroups());

			if (selectionOverride != null)
			{
				return selectionOverride.tracks[0];
			}

			for (int trackIndex = 0; trackIndex < group.length; ++trackIndex) 
			{
				if ((group.getFormat(trackIndex).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) 
				{
					// Like the audio getter, this returns the track index.
					return trackIndex;
				}
			}
		}
		
		return 0;
	}
	
	//Set subtitle track
	public void setSpuTrack(int id) 
	{
		TrackInfo info = getTrackGroups(mMediaPlayer, mTrackSelector, C.TRACK_TYPE_TEXT);
		TrackGroup group = info != null ? info.GetDefaultTrackGroup() : null;
		// Same rule as the audio setter: ids out of range are ignored and group 0 is overridden.
		DefaultTrackSelector.SelectionOverride selectionOverride = (group != null && id < group.length) ? new DefaultTrackSelector.SelectionOverride(0, id) : null;
		
		if (selectionOverride != null)
		{
			mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setSelectionOverride(info.GetRendererIndex(), info.GetTrackGroups(), selectionOverride));
		}
	}
	
	//Set subtitle file path
	public boolean setSubtitleFile(String path) 
	{
		return false;
	}
	
	//Set media time (milliseconds)
	public void setTime(long time) 
	{
		if (mIsReady)
		{
			mMediaPlayer.seekTo(time);
		}
	}
	
	//Get media time (milliseconds)
	public long getTime() 
	{
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}
	
	//Set media position (float value: 0 - 1)
	public void setPosition(float position) 
	{
		if (mIsReady && mMediaPlayer.getDuration() != C.TIME_UNSET) 
		{				
			// Maps a 0–1 fraction onto the duration: 0.25 of 200000 ms seeks to 50000 ms.
			float newPosition = position * mMediaPlayer.getDuration();
			mMediaPlayer.seekTo((int)newPosition);
		}
	}
	
	//Return position
	public float getPosition() 
	{
		// A fraction of the duration, or 0 before the player is ready or while the duration is
		// unknown.
		return mIsReady && mMediaPlayer.getDuration() != C.TIME_UNSET ? (float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() : 0;
	}
	
	//Set playback rate
	public void setPlaybackRate(float speed) 
	{
		mPlaybackRate = speed;
		
		if (mIsReady)
		{
			// Only the speed changes. Pitch stays at 1.0.
			mMediaPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate, 1.0f));
		}
	}
	
	//Return playback rate
	public float getPlaybackRate() 
	{
		return mPlaybackRate;
	}
	
	//Get video width
	public int getVideoWidth() 
	{
		return mWidth;
	}
	
	//Get video height
	public int getVideoHeight() 
	{
		return mHeight;
	}
	
	//Return play state
	public boolean isPlaying() 
	{
		return mIsReady ? mMediaPlayer.getPlayWhenReady() : false;
	}
	
	//Get to know the player is "ready to play"
	public boolean isReady() 
	{
		return mIsReady;
	}
	
	//Set on media player event listener
	public void setOnEventListener(OnEventListener listener) 
	{
		mOnEventListener = listener;
	}	

	//On loading data changed
	@Override
	public void onLoadingChanged(boolean isLoading) 
	{
		
	}
	
	//On player state changed
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) 
	{
		if (playbackState == Player.STATE_ENDED)
		{
			if (mOnEventListener != null)
			{
				mOnEventListener.onEventListener(PlayerStates.EndReached, null);
			}
		}
		else if (playbackState == Player.STATE_BUFFERING)
		{
			if (mOnEventListener != null)
			{
				// Sends the buffered percentage as a float alongside the buffering state.
				mOnEventListener.onEventListener(PlayerStates.Buffering, (float)mMediaPlayer.getBufferedPercentage());
			}
		}
		else if (playbackState == Player.STATE_READY)
		{
			//First ready call
			if (!mIsReady)
			{
				//Apply stored options
				mMediaPlayer.setVolume(mVolume);
				// This runs only on the first ready event. Options stored before readiness are
				// applied here, and the position baseline used by onUpdate is set.
				mMediaPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate, 1.0f));
				mTmpPosition = mMediaPlayer.getCurrentPosition();
			}

			// Stays true until stop. Pause, seek, volume and rate calls before this point either
			// do nothing or are only stored.
			mIsReady = true;
		}
	}
	
	//On repeat mode changed
	@Override
	public void onRepeatModeChanged(int repeatMode) 
	{
		
	}
	
	//On seek processed
	@Override
	public void onSeekProcessed() 
	{

	}	
	
	//On shuffle mode enabled changed
	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) 
	{
		
	}
	
	//On player error
	@Override
	public void onPlayerError(ExoPlaybackException error) 
	{
		if (mOnEventListener != null)
		{
			mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
		}
	}
	
	//On position discontinuity
	@Override
	public void onPositionDiscontinuity(int reason) 
	{
		
	}
	
	//On play-back parameters changed
	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) 
	{
		
	}

	//On metadata handler
	@Override
	public void onMetadata(Metadata metadata) 
	{
		
	}

	//On timeline changed
	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest, int reason) 
	{
		
	}

	//On tracks changed
	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) 
	{
		
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) 
	{
		// Stored for getVideoWidth and getVideoHeight. Both read 0 until the first size report.
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void onRenderedFirstFrame()
	{
		//First ready call
		if (!mIsReady)
		{
			//Apply stored options
			mMediaPlayer.setVolume(mVolume);
			// Mirrors the first-ready handling in onPlayerStateChanged. Whichever event comes
			// first applies the stored volume and rate, and does so once.
			mMediaPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate, 1.0f));
			mTmpPosition = mMediaPlayer.getCurrentPosition();
		}

		mIsReady = true;
	}
}
