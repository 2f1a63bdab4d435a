package com.lanvebex.catjsystem.catjsyadmin;

/**
 * Declares no members. Nothing shown refers to it.
 */
class CATACLEditor$1
{
}
