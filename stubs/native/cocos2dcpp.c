/*
 * Stand-in for the cocos2d-x game's native library (libcocos2dcpp.so): the C++ engine and
 * scenes are not rebuilt here. Damma only loads the library; the values the game exchanges
 * with Java live in the Java stand-in org.cocos2dx.lib.Cocos2dxGLSurfaceView.
 */
int cocos2dcpp_stand_in = 1;
