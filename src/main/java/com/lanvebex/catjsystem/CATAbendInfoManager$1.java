package com.lanvebex.catjsystem;

/**
 * Declares no fields or methods, so it holds no state and adds no behavior.
 */
class CATAbendInfoManager$1 {}
