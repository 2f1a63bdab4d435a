package com.lanvebex.catjsystem.catjsypo;

import com.lanvebex.catjsystem.CATSecurityID;

/**
 * A P&O group.
 */
public interface CATIGroup extends CATSecurityID
{
}
