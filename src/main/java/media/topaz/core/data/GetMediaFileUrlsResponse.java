/*
 * Plain data holder for a media URL and an audio URL.
 */
package media.topaz.core.data;

public class GetMediaFileUrlsResponse
{
	public String url;
	public String audioUrl;
}
