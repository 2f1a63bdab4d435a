package com.lanvebex.catjsystem.catjsyadmin;

class CATODTController$1
{
}
