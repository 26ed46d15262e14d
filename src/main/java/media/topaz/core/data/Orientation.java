/*
 * Screen orientation values: horizontal, vertical and reversed vertical.
 */
package media.topaz.core.data;

public enum Orientation
{
	horizontal,
	vertical,
	reverseVertical
}
