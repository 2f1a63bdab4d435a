package com.lanvebex.catjsystem.catjsyadmin.licence;

/**
 * Empty class with no members, fields or behavior.
 */
class CATJadLicenseGroup$1 
{
}
