package com.bravolor.sdk.common;

import com.bravolor.sdk.entity.RespMsg;

/**
 * Result of a cloud request: onSuccess whenever the server answered (whatever its errorcode),
 * onFailure when the request did not get an answer.
 */
public interface RequestResultInterface {

    void onSuccess(RespMsg respMsg);

    void onFailure(String msg);
}
