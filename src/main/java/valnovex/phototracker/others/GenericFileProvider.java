/*
 * Empty FileProvider subclass; all file-sharing behavior comes from the AndroidX base class.
 */
package valnovex.phototracker.others;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
