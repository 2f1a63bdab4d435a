package com.lanvebex.catjsystem.catjsyadmin;

class CATODTPortalController$1
{
}
