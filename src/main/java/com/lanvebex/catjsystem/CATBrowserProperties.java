package com.lanvebex.catjsystem;

/**
 * Properties of the browser named by a User-Agent header.
 */
public class CATBrowserProperties {
    public static CATBrowserProperties get(String userAgent) {
        return new CATBrowserProperties(userAgent);
    }

    private CATBrowserProperties(String userAgent) {
        _userAgent = userAgent;
    }

    private String _userAgent;
}
