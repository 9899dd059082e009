/*
 * Holds no logic: a player pushes each state change through the one callback, and the listener
 * must cast arg according to the state, since arg is typed Object and is null for most states.
 */
package qualetec.universalmediaplayer.core;

/**
 * Base of the plug-in's media players: the states a player reports and the listener that Unity
 * registers to receive them.
 */
public interface MediaPlayerBase
{
	//Player states sent to the listener
	enum PlayerStates
	{
		Opening,
		Buffering,
		Paused,
		Stopped,
		EndReached,
		EncounteredError,
		PositionChanged,
		TimeChanged
	}

	//Event listener: arg is the buffered percent (Buffering), the position (PositionChanged),
	//the time in ms (TimeChanged), else null
	interface OnEventListener
	{
		void onEventListener(PlayerStates state, Object arg);
	}
}
