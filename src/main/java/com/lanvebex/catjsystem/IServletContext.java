package com.lanvebex.catjsystem;

/**
 * The context of the container that hosts the servlets (CATServletManager._ctx).
 */
public interface IServletContext {
}
