/*
 * Stand-in for the phone's storage as StatFs reports it (a device): Robolectric's own StatFs stand-in, which answers
 * the figures registered for a path, plus, for a path that has none, the figures of the disk it is on.
 */
package device;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

@Implements(StatFs.class)
public class ShadowStorage extends ShadowStatFs {

    @Implementation
    @Override
    protected void restat(String path) {
        super.restat(path);
        if (getBlockCountLong() == 0) {
            File disk = new File(path);
            registerStats(path, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
            super.restat(path);
        }
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
