/*
 * Holds the attributes of one cookie, each written by its own setter, which stores its argument as
 * given with no check or conversion; the class declares no getters for these fields.
 */
package com.lanvebex.catjsystem;

/**
 * A cookie of an HTTP request or response, kept in the session property "CATCookies".
 */
public class CATCookie {
    public void setComment(String comment) {
        _comment = comment;
    }

    public void setCommentURL(String commentURL) {
        _commentURL = commentURL;
    }

    public void setDiscard(boolean discard) {
        _discard = discard;
    }

    public void setDomain(String domain) {
        _domain = domain;
    }

    /**
     * This flag is set on its own; setting it changes no other field.
     */
    public void setIsNewCookie(boolean isNewCookie) {
        _isNewCookie = isNewCookie;
    }

    /**
     * Any int is kept as given, including zero or a negative value, since nothing here checks the
     * range.
     */
    public void setMax_age(int max_age) {
        _max_age = max_age;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setPath(String path) {
        _path = path;
    }

    public void setSecure(boolean secure) {
        _secure = secure;
    }

    public void setValue(String value) {
        _value = value;
    }

    public void setVersion(int version) {
        _version = version;
    }

    private String  _comment;
    private String  _commentURL;
    private boolean _discard;
    private String  _domain;
    private boolean _isNewCookie;
    private int     _max_age;
    private String  _name;
    private String  _path;
    private boolean _secure;
    private String  _value;
    private int     _version;
}
