/*
 * Holds the record of one queued media file: its source URLs, local copies, size, download
 * progress, owning bank, status and message text. A non-null local audio URL marks a split
 * video-plus-audio file. From that, the class derives the physical file ids by appending a
 * PhysicalFileKind suffix to the media id. equals and hashCode compare only the id, source URL,
 * local URL, message and status, so their results change as the record's state changes.
 */
package media.topaz.core.data;

import android.support.annotation.Nullable;

public class MediaFile
{
	public static final String
		VIRTUAL_URL = "https://api.streamhost.example/virtual/";
	
	/**
	 * ID as passed in from the channel.
	 */
	private String id;
	
	/**
	 * URL of the media file.
	 */
	private String sourceUrl;
	
	/**
	 * URL of the audio-only file for video-only sources.
	 */
	private String sourceAudioUrl;
	
	/**
	 * URL of the local copy of the file.
	 */
	private String localUrl = null;

	/**
	 * URL of the local copy of the audio-only file.
	 */
	private String localAudioUrl = null;

	/**
	 * Size of the file (if downloaded).
	 */
	private Long size = null;

	/**
	 * The number of bytes downloaded of the file (if downloading).
	 */
	private Long downloadProgress = null;

	/**
	 * ID of the bank this instance belongs to.
	 */
	private String idBank;
	
	private FileStatus status;
	
	public MediaFile(String id, String sourceUrl, String sourceAudioUrl, String error, FileStatus status)
	{
		this.id = id;
		this.sourceUrl = sourceUrl;
		this.sourceAudioUrl = sourceAudioUrl;
		this.errorMessage = error;
		this.status = status;
	}

	public String getId()
	{
		return id;
	}

	public String getSourceUrl()
	{
		return sourceUrl;
	}

	public String getSourceAudioUrl() {
		return sourceAudioUrl;
	}

	/**
	 * Splitting is judged from the local audio URL, not the source one, so the result stays false
	 * until setLocalUrls gives a non-null audio URL.
	 */
	public boolean hasSeparateAudio() {
		return localAudioUrl != null;
	}

	public void setLocalUrls(String localUrl, String localAudioUrl) {
		this.localUrl = localUrl;
		this.localAudioUrl = localAudioUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getLocalAudioUrl() {
		return localAudioUrl;
	}

	/**
	 * For id "42", a split file gives "42v" and a single file gives "42", because the SINGLE
	 * suffix is empty.
	 */
	public String getMainPhysicalFileId() {
		return hasSeparateAudio() ? id + PhysicalFileKind.getSuffix(PhysicalFileKind.VIDEO) : id + PhysicalFileKind.getSuffix(PhysicalFileKind.SINGLE);
	}
	/**
	 * Returns null for a single file, which has no audio physical file.
	 */
	public String getAudioFileId() {
		return hasSeparateAudio() ? id + PhysicalFileKind.getSuffix(PhysicalFileKind.AUDIO) : null;
	}
	
	/**
	 * Error or other message status text.
	 */
	@Nullable
	private String errorMessage;
	
	@Nullable
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public FileStatus getStatus()
	{
		return status;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setStatus(FileStatus status) {
		this.status = status;
	}

	public String getIdBank() {
		return idBank;
	}

	public void setIdBank(String idBank) {
		this.idBank = idBank;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDownloadProgress(long downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MediaFile mediaFile = (MediaFile) o;

		// id and sourceUrl are dereferenced without null checks, so both must be non-null or this
		// throws NullPointerException.
		if (!id.equals(mediaFile.id)) return false;
		if (!sourceUrl.equals(mediaFile.sourceUrl)) return false;
		if (localUrl != null ? !localUrl.equals(mediaFile.localUrl) : mediaFile.localUrl != null) return false;
		if (errorMessage != null ? !errorMessage.equals(mediaFile.errorMessage) : mediaFile.errorMessage != null) return false;
		return status == mediaFile.status;

	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal records hash alike. id, sourceUrl and status
		// must be non-null here.
		int result = id.hashCode();
		result = 31 * result + sourceUrl.hashCode();
		result = 31 * result + (localUrl != null ? localUrl.hashCode() : 0);
		result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
		result = 31 * result + status.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "MediaFile{" +
				"id='" + id + '\'' +
				", sourceUrl='" + sourceUrl + '\'' +
				", localUrl='" + localUrl + '\'' +
				", errorMessage='" + errorMessage + '\'' +
				", idBank='" + idBank + '\'' +
				", size=" + size +
				", status=" + status +
				'}';
	}
}
