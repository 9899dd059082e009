/*
 * Turns an ExoPlayer Format into a one-line label by passing each known field, with its unit
 * suffix, to a helper that joins the non-empty parts with commas.
 */
package qualetec.universalmediaplayer.exoplayer;

import com.google.android.exoplayer2.Format;

/**
 * Helpers for ExoPlayer tracks.
 */
public class ExpandedUtil
{
	//Build a readable track name from its format: language, label, size, channels, sample rate, bitrate
	public static String buildTrackName(Format format)
	{
		StringBuilder name = new StringBuilder();
		append(name, format.language, "");
		append(name, format.label, "");
		// Size is shown only when both width and height are set, as "96x64" with no unit.
		append(name, format.width != Format.NO_VALUE && format.height != Format.NO_VALUE ? format.width + "x" + format.height : null, "");
		append(name, format.channelCount != Format.NO_VALUE ? String.valueOf(format.channelCount) : null, "ch");
		append(name, format.sampleRate != Format.NO_VALUE ? String.valueOf(format.sampleRate) : null, "Hz");
		append(name, format.bitrate != Format.NO_VALUE ? String.valueOf(format.bitrate) : null, "bps");

		// A format with every field unset or empty gives "unknown" rather than an empty string;
		// for example, language "en", 2 channels and 48000 Hz give "en, 2ch, 48000Hz".
		return name.length() == 0 ? "unknown" : name.toString();
	}

	//Append a part and its unit, comma separated, when the part is known
	private static void append(StringBuilder name, String part, String unit)
	{
		if (part != null && !part.isEmpty())
		{
			name.append(name.length() == 0 ? "" : ", ").append(part).append(unit);
		}
	}
}
