// Stand-in for the Baidu map SDK's MKBusLineResult: the answer to a bus line search (never requested here).
package com.baidu.mapapi;

public class MKBusLineResult {
}
