/*
 * Holds one mount entry with plain getters and setters. mountPoint starts out non-null, while
 * device starts out null and rw starts out false until they are set.
 */
package tuba.tools.shell;

/**
 * A mount as RootHelper reads it from mount's output: device, mount point and whether it is
 * read-write.
 */
public class FileMountInfo {

    private String device;
    private String mountPoint = "";
    private boolean rw;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public boolean isRw() {
        return rw;
    }

    public void setRw(boolean rw) {
        this.rw = rw;
    }
}
