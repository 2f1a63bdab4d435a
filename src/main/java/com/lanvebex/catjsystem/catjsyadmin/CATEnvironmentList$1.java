package com.lanvebex.catjsystem.catjsyadmin;

/**
 * Has no fields or methods, so it carries no behaviour of its own.
 */
class CATEnvironmentList$1
{
}
