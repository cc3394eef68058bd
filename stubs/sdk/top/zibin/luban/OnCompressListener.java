// Stand-in for the Luban image library: written for this project, not the vendor's code.
package top.zibin.luban;

import java.io.File;

/**
 * Told how a compression ended.
 */
public interface OnCompressListener {

    /**
     * Luban's listener also has onStart, which this one lacks.
     */
    void onSuccess(File file);

    void onError(Throwable e);
}
