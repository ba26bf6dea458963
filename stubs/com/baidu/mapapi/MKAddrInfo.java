// Stand-in for the Baidu map SDK's MKAddrInfo: the answer to an address search.
package com.baidu.mapapi;

public class MKAddrInfo {
	public String strAddr;
}
