// Stand-in for the Baidu map SDK's BMapManager: the map engine handle; the plain stand-in map needs no engine.
package com.baidu.mapapi;

public class BMapManager {
}
