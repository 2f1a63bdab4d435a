package com.lanvebex.catjsystem.catjsyxmlparser;

/**
 * Base of the parsers that build an application's objects from its XML documents.
 */
public class Schema
{
}
