/*
 * Plain data holder pairing a codec name with the types it supports.
 */
package media.topaz.core.data;

public class CodecDescription
{
	public String name;
	
	public String[] supportedTypes;
}
