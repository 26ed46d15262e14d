/*
 * Thrown by ServerApiThreadSafe when the server answers with any status other than 200.
 */
package media.topaz.core.core;

import java.io.IOException;

public class ServerErrorException extends IOException {
}
