// Stand-in for the Yuncai shield SDK, a network service that can't be had here.
// Once started it gives each target port back as it is: traffic goes straight to the target, unshielded.
// It neither reads nor judges the license text.
package cn.ay.clinkapi;

public class Api {
    private volatile boolean started;

    public void dunSetAutoChangePort(int enabled) {
    }

    public int start(String license) {
        started = true;
        return 150;
    }

    public int dunGetCurrentTCPPort(String host, int port) {
        return started ? port : 0;
    }
}
