package media.topaz.core.data;

/**
 * What the player supports.
 */
public class PlayerCapabilities
{
	/**
	 * Codecs the player supports, each with its media types.
	 */
	public CodecDescription[] codecs;
}
