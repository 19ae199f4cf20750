package com.bravolor.sdk.entity;

/**
 * A media file of a device, synced to the server as JSON. No fat code fills one.
 */
public class DeviceMedia {
}
