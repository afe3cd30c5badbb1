package com.veldador.chexinmeng.base;

/**
 * The view model of screens that need no data of their own.
 */
public class NormalViewModel extends BaseViewModel {
}
