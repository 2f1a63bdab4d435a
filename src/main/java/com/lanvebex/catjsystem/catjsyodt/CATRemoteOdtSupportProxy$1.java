package com.lanvebex.catjsystem.catjsyodt;

class CATRemoteOdtSupportProxy$1 {}
