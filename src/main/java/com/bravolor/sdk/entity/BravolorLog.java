package com.bravolor.sdk.entity;

/**
 * A user log entry, sent to the server as JSON. No fat code fills one.
 */
public class BravolorLog {
}
