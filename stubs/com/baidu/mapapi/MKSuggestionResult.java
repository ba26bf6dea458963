// Stand-in for the Baidu map SDK's MKSuggestionResult: the answer to a suggestion search (never requested here).
package com.baidu.mapapi;

public class MKSuggestionResult {
}
