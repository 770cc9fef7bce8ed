// Stand-in for the SmartFox 2X client's connection settings. The stand-in client reaches the zone
// in this process and opens no socket, so no address here is called.
package sfs2x.client.util;

public class ConfigData {
    public String host;
    public int port;
    public int httpPort;
    public int httpsPort;
    public String zone;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
