// Stand-in for the Baidu map SDK's MKPoiResult: the answer to a POI search (never requested here).
package com.baidu.mapapi;

public class MKPoiResult {
}
