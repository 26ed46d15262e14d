package media.topaz.core.data;

/**
 * How a source is treated for rendering. AUTO leaves it to detection.
 */
public enum VideoSourceType
{
	/**
	 * Detected automatically.
	 */
	AUTO,
	
	/**
	 * HLS file.
	 */
	HLS
}
