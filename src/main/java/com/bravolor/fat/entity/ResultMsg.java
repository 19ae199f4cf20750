package com.bravolor.fat.entity;

/**
 * 设置设备参数的应答
 */
public class ResultMsg extends DeviceMsg {
}
