package com.lanvebex.catjsystem;

/**
 * Protocol, host and port of a URL such as "http://host:8080/path"; without a port, the
 * protocol's default (80 for http, 443 for https, else -1).
 */
public class CATParsedURL {
    public CATParsedURL(String url) {
        int i = url.indexOf("://");
        _protocol = i < 0 ? "" : url.substring(0, i).toLowerCase();
        String rest = url.substring(i < 0 ? 0 : i + 3);
        int end = rest.indexOf('/');
        if (end >= 0) {
            rest = rest.substring(0, end);
        }
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            _host = rest.substring(0, colon);
            _port = Integer.parseInt(rest.substring(colon + 1));
        } else {
            _host = rest;
            _port = _protocol.equals("http") ? 80 : _protocol.equals("https") ? 443 : -1;
        }
    }

    public String getProtocol() {
        return _protocol;
    }

    public String getHost() {
        return _host;
    }

    public int getPort() {
        return _port;
    }

    private String _protocol;
    private String _host;
    private int    _port;
}
