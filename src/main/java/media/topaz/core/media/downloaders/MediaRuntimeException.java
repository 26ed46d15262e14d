/*
 * Unchecked error raised when the server does not give a download's size.
 */
package media.topaz.core.media.downloaders;

class MediaRuntimeException extends RuntimeException{
    MediaRuntimeException(String message){
        super(message);
    }
}
