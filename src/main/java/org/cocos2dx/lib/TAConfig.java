/*
 * Holds three package-visible static settings: a tag name, a number and a path.
 */
package org.cocos2dx.lib;

public class TAConfig 
{
	static String tagname = "happyyoyo";
	static int filenum = 23116;
	static String filepath = "Damma";

}
