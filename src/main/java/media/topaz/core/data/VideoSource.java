package media.topaz.core.data;

/**
 * Source file for rendering.
 */
public class VideoSource
{
	/**
	 * AUTO unless the source is marked as HLS.
	 */
	public VideoSourceType type = VideoSourceType.AUTO;
	
	/**
	 * Path to the media file (final local file or virtual URL).
	 */
	public String videoFilePath;

	/**
	 * Path to the separate audio file (final local file or virtual URL).
	 */
	public String audioFilePath;
}
