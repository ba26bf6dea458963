// Stand-in for Umeng's ExchangeDataService: the source of exchange ads, which has none.
package com.umeng.xp.controller;

public class ExchangeDataService {
}
