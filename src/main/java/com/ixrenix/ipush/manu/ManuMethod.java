/*
 * Names the two actions ManuRegistReceiver reads from an intent's "method" extra.
 */
package com.ixrenix.ipush.manu;

/**
 * 厂商方法
 */
public enum  ManuMethod {
    regist,clickReport;
}
