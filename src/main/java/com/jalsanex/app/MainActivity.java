package com.jalsanex.app;

/**
 * The launcher: it opens the blocked numbers screen.
 */
public class MainActivity extends BlockedActivity
{
}
